/*
 * Plain field holders passed to and from LSTO, each grouping the values that one getter fills and
 * one setter saves. It also defines the user-type codes stored in UserInfo. Where a field has an
 * initialiser, it matches the default LSTO reads for a missing key, so a new holder and a fresh
 * read agree. The last two classes are not read or written by LSTO.
 */
package com.lorlevan.db;

import java.util.Set;

public class STOData {
	/**
	 *      Start    --------------------------------------app user info (string management)
	 */
	//user sub type, 0 for normal, 1 for weixin, 2 for weibo
	public static final int USER_TYPE_REGISTER = 0;
	/**
	 * Stored through UserInfo.mUserType as a plain int; LSTO's fallback of 0 reads as
	 * USER_TYPE_REGISTER.
	 */
	public static final int USER_TYPE_WEIXIN = 1;
	public static final int USER_TYPE_WEIBO = 2;
	/**
	 *      End    ----------------------------------------app user info (string management)
	 */
	
	/**
	 *      Start    --------------------------------app core data store data structure
	 */
	public static class UserInfo {
		/**
		 * The false defaults match what getUserInfo returns when nothing is stored.
		 */
		public boolean userLoginState=false;
		public boolean loginOtherDevice=false;
		public String UserId;
		public String UserName;

		public long LastLoginTime;//login time for the user
		public String lastPhoneImei;
		
		public String YooseeYid;
		public String YooseeRcode1;
		public String YooseeRcode2;
		
		public int mUserType=USER_TYPE_REGISTER;
		
		public String extrainfoRealName;
		public String extrainfoIdNum;
		public String extrainfoEmail;
		public String extrainfoPhone;
	}
	
	public static class LastServerRequest {
		/**
		 * Each time is kept per user and reads back as 0 when never saved.
		 */
		public long request_for_citylist;
		public long request_for_communitylist;
		public long request_for_unitlist;
		public long request_for_authorized_keys;
	}
	
	public static class LockPatternInfo {
		public boolean enablePattern = false;
		/**
		 * Empty rather than null, matching getLockPatternInfo's fallback, so it can be compared
		 * without a null check.
		 */
		public String lockPattern = "";
	}
	
	public static class GuideMaskInfo {
		public boolean hsShowGuide=false;
	}
	
	public static class RtcSyncInfo {
		public long syncedTime=0;
	}
	
	public static class JPushAliasandTagsInfo {
		public boolean hsTags=false;
		public boolean hsAlias=false;
		public String alias;
		/**
		 * May be null. A set obtained through LSTO should be copied before it is changed, not
		 * edited in place.
		 */
		public Set<String> tags;
	}
	
	public static class JPushMsgNum {
		public int unreadNum;
	}
	
	public static class JPushRegId {
		public String jpush_regid;
	}
	
	public static class EncrptKey {
		public String mKeyRemoteSend;
	}
	/**
	 *      End    --------------------------------app core data store data structure
	 */

	public static class AdImginSqliteInfo {
		public String type;
		public int priority;
		public String imageid;
		public String weburl;
		public String imageurl;
		public byte[] imagecontent;
		public String imagetitle;
	}
	
	public static class JPushMessageInfo {
		public int notificationid;
		public int msgtype;
		public String msgid;
		public String title;
		public String messagealert;
		public String contenttype;
		public String richpushres;
		public String richpushpath;
		public byte[] extra;
		public int haveread;
	}
}
