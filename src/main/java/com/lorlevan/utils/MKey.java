/*
 * A key record that adds an authorisation end value and an assigned flag to the id, key string and
 * comment held by SKey.
 */
package com.lorlevan.utils;

public class MKey extends SKey {
	public long          mAuthend;
	public boolean       mAssigned;
	
	/**
	 * Starts with end value 0 and not assigned.
	 */
	private MKey(int key_id, String key, String comment){
		super(key_id, key, comment);
	
		mAuthend = 0L;
		mAssigned = false;
	}
	
	public MKey(SKey skey, long authend, boolean assigned) {
		super(skey.mKeyId, skey.mKey, skey.mComment);
		mAuthend = authend;
		mAssigned = assigned;
	}
	
	public MKey(int key_id, String key, String comment, long authend, boolean assigned) {
		super(key_id, key, comment);
		
		mAuthend = authend;
		mAssigned = assigned;
	}
}
