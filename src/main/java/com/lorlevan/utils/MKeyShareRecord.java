/*
 * Flat record of one shared key, read through public fields: key id, key string, comment, assigned
 * flag, end value, online-use flag, receiver id and share time.
 */
package com.lorlevan.utils;

public class MKeyShareRecord {
	public int mKeyId;
	public String mKeyLTK;
	public String mKeyComment;
	public boolean mKeyAssigned;
	public long mKeyAuthend;
	public boolean mKeyOnlineUse;
	public String mKeyReceiverId;
	public long mKeyShareTime;
	public MKeyShareRecord(int key_id, String ltk, String comment, long authend, boolean assigned, boolean online_use, String receiver_phone, long share_time){
		mKeyId = key_id;
		mKeyLTK = ltk;
		mKeyComment = comment;
		mKeyAssigned = assigned;
		mKeyAuthend = authend;
		mKeyOnlineUse = online_use;
		mKeyReceiverId = receiver_phone;
		mKeyShareTime = share_time;
	}
	/**
	 * Takes id, key and comment from an SKey, with its mKey becoming mKeyLTK; the end value and
	 * assigned flag come from the arguments.
	 */
	public MKeyShareRecord(SKey skey, long authend, boolean assigned, boolean online_use, String receiver_phone, long share_time){
		mKeyId = skey.mKeyId;
		mKeyLTK = skey.mKey;
		mKeyComment = skey.mComment;
		mKeyAssigned = assigned;
		mKeyAuthend = authend;
		mKeyOnlineUse = online_use;
		mKeyReceiverId = receiver_phone;
		mKeyShareTime = share_time;
	}
	
	/**
	 * An MKey supplies its own end value and assigned flag, so only online use, receiver and share
	 * time are passed.
	 */
	public MKeyShareRecord(MKey mkey, boolean online_use, String receiver_phone, long share_time){
		mKeyId = mkey.mKeyId;
		mKeyLTK = mkey.mKey;
		mKeyComment = mkey.mComment;
		mKeyAssigned = mkey.mAssigned;
		mKeyAuthend = mkey.mAuthend;
		mKeyOnlineUse = online_use;
		mKeyReceiverId = receiver_phone;
		mKeyShareTime = share_time;
	}
}
