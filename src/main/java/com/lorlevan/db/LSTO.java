/*
 * Persists the app's device-local settings in Android SharedPreferences. These cover user session
 * fields, key-list switches, server request timestamps, the lock pattern, guide state, per-lock
 * sync times, push registration data and a stored key string. Callers must run Init with a Context
 * before GetInstance, which returns null until then. Every getter and setter opens its named
 * preference file from that static Context on each call, so the instance itself holds no state.
 * Getters build a fresh STOData holder and fill each field from one key with a fixed fallback;
 * setters copy the holder's fields back and commit them together. Per-user, per-version and
 * per-lock values share a file by joining the id onto a fixed key name.
 */
package com.lorlevan.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lorlevan.db.STOData.EncrptKey;
import com.lorlevan.db.STOData.GuideMaskInfo;
import com.lorlevan.db.STOData.JPushAliasandTagsInfo;
import com.lorlevan.db.STOData.JPushMsgNum;
import com.lorlevan.db.STOData.JPushRegId;
import com.lorlevan.db.STOData.LastServerRequest;
import com.lorlevan.db.STOData.LockPatternInfo;
import com.lorlevan.db.STOData.RtcSyncInfo;
import com.lorlevan.db.STOData.UserInfo;

public class LSTO {
	/**
	 * Created lazily by GetInstance and has no fields of its own, so one instance serves every
	 * caller.
	 */
	private static LSTO stoInstance=null;
	/**
	 * Set only through Init; every method reads its preference files through this Context.
	 */
	private static Context mContext=null;
	
	public static void Init(Context context) {
		// Replaces any earlier Context; an instance already handed out uses the new one from its
		// next call.
		mContext = context;
	}
	
	public static LSTO GetInstance() {
		// Without a Context the cached instance is dropped and null is returned, so callers must
		// run Init first or check for null.
		if(mContext == null) {
			stoInstance=null;
		}
		else if(stoInstance == null) {
			stoInstance = new LSTO();
		}
		return stoInstance;
	}
	
	/**
	 * Private so GetInstance is the only way to obtain an instance.
	 */
	private LSTO() {}
	
	/**
	 *      Start    -------------------------------------------------------------------------app core data API
	 */
	public UserInfo getUserInfo() {
		UserInfo userInfo = new UserInfo();
		// Mode 0 is Context.MODE_PRIVATE. Each absent key yields the default given here, so a
		// fresh install reads as logged out, with a null id, an empty name, time 0 and type 0
		// (USER_TYPE_REGISTER).
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		userInfo.userLoginState=share.getBoolean(KEY_USERINFO_LOGIN_STATE, false);
		userInfo.loginOtherDevice=share.getBoolean(KEY_USERINFO_LOGIN_OTHER_DEVICE, false);
		// UserId falls back to null but UserName falls back to "", so the two need different empty
		// checks.
		userInfo.UserId=share.getString(KEY_USERINFO_USERID, null);
		userInfo.UserName=share.getString(KEY_USERINFO_USERNAME, "");
		userInfo.LastLoginTime=share.getLong(KEY_USERINFO_LASTLOGIN_TIME, 0);
		userInfo.lastPhoneImei = share.getString(KEY_USERINFO_LASTLOGIN_PHONEIMEI, null);
		userInfo.YooseeYid = share.getString(KEY_USERINFO_YOOSEE_YID, null);
		userInfo.YooseeRcode1 = share.getString(KEY_USERINFO_YOOSEE_RCODE1, null);
		userInfo.YooseeRcode2 =share.getString(KEY_USERINFO_YOOSEE_RCODE2, null);
		userInfo.mUserType = share.getInt(KEY_USERINFO_USER_TYPE, 0);
		userInfo.extrainfoRealName = share.getString(KEY_USERINFO_REALNAME, null);
		userInfo.extrainfoIdNum = share.getString(KEY_USERINFO_IDCARDNUM, null);
		userInfo.extrainfoEmail = share.getString(KEY_USERINFO_BINDED_EMAIL, null);
		userInfo.extrainfoPhone = share.getString(KEY_USERINFO_BINDED_PHONE, null);
		return userInfo;
	}
	
	public void setUserInfo(UserInfo userInfo) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putBoolean(KEY_USERINFO_LOGIN_STATE, userInfo.userLoginState);
		editor.putBoolean(KEY_USERINFO_LOGIN_OTHER_DEVICE, userInfo.loginOtherDevice);
		// Android treats putString with a null value as a remove, so a null field is erased and
		// reads back as its getter default. For example, a null UserName comes back as "" rather
		// than null.
		editor.putString(KEY_USERINFO_USERID, userInfo.UserId);
		editor.putString(KEY_USERINFO_USERNAME, userInfo.UserName);
		editor.putLong(KEY_USERINFO_LASTLOGIN_TIME, userInfo.LastLoginTime);
		editor.putString(KEY_USERINFO_LASTLOGIN_PHONEIMEI, userInfo.lastPhoneImei);
		editor.putString(KEY_USERINFO_YOOSEE_YID, userInfo.YooseeYid);
		editor.putString(KEY_USERINFO_YOOSEE_RCODE1, userInfo.YooseeRcode1);
		editor.putString(KEY_USERINFO_YOOSEE_RCODE2, userInfo.YooseeRcode2);
		editor.putInt(KEY_USERINFO_USER_TYPE, userInfo.mUserType);
		editor.putString(KEY_USERINFO_REALNAME, userInfo.extrainfoRealName);
		editor.putString(KEY_USERINFO_IDCARDNUM, userInfo.extrainfoIdNum);
		editor.putString(KEY_USERINFO_BINDED_EMAIL, userInfo.extrainfoEmail);
		editor.putString(KEY_USERINFO_BINDED_PHONE, userInfo.extrainfoPhone);
		// commit writes all fourteen values as one edit and returns only after writing, so a
		// following getUserInfo sees them.
		editor.commit();
	}
	
	public String getDefaultLoginMode() {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// Reads "off" until setDefaultLoginMode has run once; no method here writes "off" back, so
		// this switch only moves one way.
		return share.getString(KEY_DEFAULT_LOGIN_MODE, "off");
	}
	
	public void setDefaultLoginMode() {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putString(KEY_DEFAULT_LOGIN_MODE, "on");
		editor.commit();
	}
	
	public String getUserKeyFast(String keyID) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		// A marked id is stored as both key and value, so a non-null result means keyID is in the
		// fast list and null means it is not.
		return share.getString(keyID, null);
	}

	public void setUserKeyFast(String keyID) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		Editor editor = share.edit();
		editor.putString(keyID, keyID);
		editor.commit();
	}
	
	public void setUserKeyUnfast(String keyID) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		Editor editor = share.edit();
		// Removing an id that was never marked leaves the file unchanged.
		editor.remove(keyID);
		editor.commit();
	}
	
	public void setUserKeyFastSwitch(String flag) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		Editor editor = share.edit();
		// The three switch flags live in the same file as the fast key ids, so a key id equal to
		// "switch_select", "security_select" or "auto_select" would share an entry with a flag.
		editor.putString(KEY_SWITCH_SELECT, flag);
		editor.commit();
	}
	
	public String getUserKeyFastSwitch() {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		// Returns "off" when the flag was never stored.
		return share.getString(KEY_SWITCH_SELECT, "off");
	}
	
	public void setUserKeyFastSecurity(String flag) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		Editor editor = share.edit();
		editor.putString(KEY_SECURITY_SELECT, flag);
		editor.commit();
	}
	
	public String getUserKeyFastSecurity() {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		return share.getString(KEY_SECURITY_SELECT, "off");
	}
	
	public void setUserKeyAutoOpenlock(String flag) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		Editor editor = share.edit();
		editor.putString(KEY_AUTO_SELECT, flag);
		editor.commit();
	}
	
	public String getUserKeyAutoOpenLock() {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYFAST, 0);
		// Unlike the other two flags this one falls back to null, so a caller comparing against
		// "off" must handle null on its own.
		return share.getString(KEY_AUTO_SELECT, null);
	}
	
	public String getUserKeysHide(String keyId) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYHIDE,0);
		// Uses the same marking scheme as the fast list but its own file, so a key's hidden and
		// fast marks are independent.
		return share.getString(keyId, null);
	}
	
	public void setUserKeysHide(String keyId) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYHIDE,0);
		Editor editor = share.edit();
		editor.putString(keyId, keyId);
		editor.commit();
	}
	
	public void setUserKeysUnHide(String keyID) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_KEYHIDE, 0);
		Editor editor = share.edit();
		editor.remove(keyID);
		editor.commit();
	}
	
	public String getUserCurrrntCommunityUUID() {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// Returns null until setCurrrntCommunityUUID stores an id; storing null there clears it
		// again.
		return share.getString(KEY_COMMUNITY_UID, null);
	}
	
	public void setCurrrntCommunityUUID(String communityUid) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putString(KEY_COMMUNITY_UID, communityUid);
		editor.commit();
	}
	
	public LastServerRequest getLastServerRequestTime(String user_id) {
		LastServerRequest lastServerRequest = new LastServerRequest();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// The user id goes first here. For example, user "42" reads
		// "42last_server_request_citylist". A null id becomes the text "null" through string
		// concatenation, so all null-id calls share one set of entries. Each time falls back to 0.
		lastServerRequest.request_for_citylist = share.getLong(user_id+KEY_REQUEST_FOR_CITYLIST, 0);
		lastServerRequest.request_for_communitylist = share.getLong(user_id+KEY_REQUEST_FOR_COMMUNITYLIST, 0);
		lastServerRequest.request_for_unitlist = share.getLong(user_id+KEY_REQUEST_FOR_UNITLIST, 0);
		lastServerRequest.request_for_authorized_keys = share.getLong(user_id+KEY_REQUEST_FOR_AUTHORIZED_KEYS, 0);
		return lastServerRequest;
	}
	
	public void setLastServerRequestTime(String user_id, LastServerRequest lastServerRequest) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		// Keys must be built exactly as in getLastServerRequestTime, id first, or the stored times
		// would not be found.
		editor.putLong(user_id+KEY_REQUEST_FOR_CITYLIST, lastServerRequest.request_for_citylist);
		editor.putLong(user_id+KEY_REQUEST_FOR_COMMUNITYLIST, lastServerRequest.request_for_communitylist);
		editor.putLong(user_id+KEY_REQUEST_FOR_UNITLIST, lastServerRequest.request_for_unitlist);
		editor.putLong(user_id+KEY_REQUEST_FOR_AUTHORIZED_KEYS, lastServerRequest.request_for_authorized_keys);
		editor.commit();
	}
	
	public LockPatternInfo getLockPatternInfo(String user_id) {
		LockPatternInfo lockpatternInfo = new LockPatternInfo();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// Here the id goes after the name, so user "42" uses "lock_pattern_enable42" and
		// "lock_pattern42". A missing entry yields a disabled, empty pattern.
		lockpatternInfo.enablePattern=share.getBoolean(KEY_LOCK_PATTERN_ENABLE+user_id, false);
		lockpatternInfo.lockPattern=share.getString(KEY_LOCL_PATTERN+user_id, "");
		return lockpatternInfo;
	}
	
	public void setLockPatternInfo(String user_id, LockPatternInfo lockpatternInfo) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putBoolean(KEY_LOCK_PATTERN_ENABLE+user_id, lockpatternInfo.enablePattern);
		editor.putString(KEY_LOCL_PATTERN+user_id, lockpatternInfo.lockPattern);
		editor.commit();
	}
	
	public GuideMaskInfo getGuideMaskInfo(int currentVersion) {
		GuideMaskInfo data = new GuideMaskInfo();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// The int is appended as decimal text, so version 5 uses "guidemask_has_show_guide5"; any
		// other number starts again from false.
		data.hsShowGuide = share.getBoolean(KEY_GUIDEMASK_HAS_SHOW_GUIDE+currentVersion, false);
		return data;
	}
	
	public void setGuideMaskInfo(int currentVersion, GuideMaskInfo data) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putBoolean(KEY_GUIDEMASK_HAS_SHOW_GUIDE+currentVersion, data.hsShowGuide);
		editor.commit();
	}
	
	public RtcSyncInfo getRtcSyncInfo(String lockAddr) {
		RtcSyncInfo data = new RtcSyncInfo();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// One timestamp per lock address, stored under "last_sync_time" followed by the address; 0
		// when that lock has none.
		data.syncedTime = share.getLong(KEY_LAST_SYNC_TIME+lockAddr, 0);
		return data;
	}
	
	public void setRtcSyncInfo(String lockAddr, RtcSyncInfo data) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putLong(KEY_LAST_SYNC_TIME+lockAddr, data.syncedTime);
		editor.commit();	
	}
	
	public JPushAliasandTagsInfo getTagsandAlias(String userId) {
		JPushAliasandTagsInfo info = new JPushAliasandTagsInfo();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		info.hsTags = share.getBoolean(KEY_JPUSH_ALIASTAGS_HSTAGS+userId, false);
		info.hsAlias = share.getBoolean(KEY_JPUSH_ALIASTAGS_HSALIAS+userId, false);
		info.alias = share.getString(KEY_JPUSH_ALIASTAGS_ALIAS+userId, null);
		// On Android the set returned by getStringSet must not be changed in place. A missing
		// entry yields null here, just as a missing alias does.
		info.tags = share.getStringSet(KEY_JPUSH_ALIASTAGS_TAGS+userId, null);
		return info;
	}
	
	public void setAliasandTagsInfo(String userId, JPushAliasandTagsInfo data) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putBoolean(KEY_JPUSH_ALIASTAGS_HSTAGS+userId, data.hsTags);
		editor.putBoolean(KEY_JPUSH_ALIASTAGS_HSALIAS+userId, data.hsAlias);
		editor.putString(KEY_JPUSH_ALIASTAGS_ALIAS+userId, data.alias);
		// A null alias or tag set removes its entry, so the getter returns null for it afterwards.
		editor.putStringSet(KEY_JPUSH_ALIASTAGS_TAGS+userId, data.tags);
		editor.commit();
	}
	
	public JPushMsgNum getJPushMsgNum(String userId) {
		JPushMsgNum msgNum = new JPushMsgNum();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// Per-user counter that falls back to 0; nothing here increments it, so callers supply the
		// new count to setJPushMsgNum.
		msgNum.unreadNum = share.getInt(KEY_JPUSH_MSGNUM_UNREADNUM+userId, 0);
		return msgNum;
	}
	
	public void setJPushMsgNum(String userId, JPushMsgNum data) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putInt(KEY_JPUSH_MSGNUM_UNREADNUM+userId, data.unreadNum);
		editor.commit();
	}
	
	public JPushRegId getJPushRegId() {
		JPushRegId regId = new JPushRegId();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// A single device-wide value, not keyed by user.
		regId.jpush_regid = share.getString(KEY_JPUSH_REGISTRATION_ID, null);
		return regId;
	}
	
	public void setJPushRegId(JPushRegId data) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putString(KEY_JPUSH_REGISTRATION_ID, data.jpush_regid);
		editor.commit();
	}
	
	public EncrptKey getEncrptyKey(String userId) {
		EncrptKey encryptKey = new EncrptKey();
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		// Per-user string, null when nothing has been stored for that id.
		encryptKey.mKeyRemoteSend = share.getString(KEY_ENCRYPTKEY_MKEY_REMOTESEND+userId,null);
		return encryptKey;
	}

	public void setEncryptKey(String userId, EncrptKey data) {
		SharedPreferences share = mContext.getSharedPreferences(STORE_CONTENT, 0);
		Editor editor = share.edit();
		editor.putString(KEY_ENCRYPTKEY_MKEY_REMOTESEND+userId,data.mKeyRemoteSend);
		editor.commit();
	}
	
	/**
	 *      End    -------------------------------------------------------------------------app core data API
	 */
	
	/**
	 *      Start    -------------------------------------------------------------------------app key name
	 */
	private static final String  STORE_CONTENT = "app_local_file";//app sharedPreference 
	/**
	 * Each store constant names a separate preference file. Changing one of these names, or any
	 * key name below, leaves values saved under the old name unreachable, since getters look only
	 * under the current name.
	 */
	private static final String  STORE_KEYFAST = "user_key_fast";//app fast keys
	private static final String  STORE_KEYHIDE = "user_key_hide";
	/**
	 *      		 ------------user info store
	 */
	private static final String KEY_USERINFO_LOGIN_STATE="userinfo_login_state";//user login state
	private static final String KEY_USERINFO_LOGIN_OTHER_DEVICE="userinfo_login_other_device";//user login other device
	private static final String KEY_USERINFO_USERID="userinfo_userid";//user id
	private static final String KEY_USERINFO_USERNAME="userinfo_username";//user name
	private static final String KEY_USERINFO_LASTLOGIN_TIME="userinfo_lastlogin_time";
	private static final String KEY_USERINFO_LASTLOGIN_PHONEIMEI = "userinfo_lastlogin_phoneimei";
	private static final String KEY_USERINFO_YOOSEE_YID = "userinfo_yoosee_yid";
	private static final String KEY_USERINFO_YOOSEE_RCODE1="userinfo_yoosee_rcode1";
	private static final String KEY_USERINFO_YOOSEE_RCODE2="userinfo_yoosee_rcode2";
	private static final String KEY_USERINFO_USER_TYPE="userinfo_user_type";//user subscriber type, 0 default. 
	private static final String KEY_USERINFO_REALNAME="userinfo_realname";//user locked real name. 
	private static final String KEY_USERINFO_IDCARDNUM="userinfo_idcardnum";//user locked idCardNum
	private static final String KEY_USERINFO_BINDED_EMAIL="userinfo_binded_email";//use binded email
	private static final String KEY_USERINFO_BINDED_PHONE="userinfo_binded_phone";
	/**
	 *      		 ------------ end user info store
	 */
	private static final String KEY_DEFAULT_LOGIN_MODE="defaultLoginMode_2.2";
	/**
	 * These three flag names share the fast-key file with the marked key ids.
	 */
	private static final String KEY_SWITCH_SELECT="switch_select";
	private static final String KEY_SECURITY_SELECT="security_select";
	private static final String KEY_AUTO_SELECT="auto_select";
	private static final String KEY_COMMUNITY_UID="communityUid";//current in use  community uid
	/**
	 * The four request keys are joined after the user id, while the per-user keys further down
	 * take the id after the name.
	 */
	private static final String KEY_REQUEST_FOR_CITYLIST="last_server_request_citylist";//used for server request control
	private static final String KEY_REQUEST_FOR_COMMUNITYLIST="last_server_request_communitylist";
	private static final String KEY_REQUEST_FOR_UNITLIST="last_server_request_unitlist";
	private static final String KEY_REQUEST_FOR_AUTHORIZED_KEYS="last_server_request_authorized_keys";
	private static final String KEY_LOCK_PATTERN_ENABLE="lock_pattern_enable";
	private static final String KEY_LOCL_PATTERN="lock_pattern";
	private static final String KEY_GUIDEMASK_HAS_SHOW_GUIDE="guidemask_has_show_guide";
	private static final String KEY_LAST_SYNC_TIME="last_sync_time";
	private static final String KEY_JPUSH_ALIASTAGS_HSTAGS="jpush_aliastags_hstags";
	private static final String KEY_JPUSH_ALIASTAGS_HSALIAS="jpush_aliastags_hsalias";
	private static final String KEY_JPUSH_ALIASTAGS_ALIAS="jpush_aliastags_alias";
	private static final String KEY_JPUSH_ALIASTAGS_TAGS="jpush_aliastags_tags";
	private static final String KEY_JPUSH_MSGNUM_UNREADNUM="jpush_msgnum_unreadnum";
	private static final String KEY_JPUSH_REGISTRATION_ID="jpush_registration_id";
	private static final String KEY_ENCRYPTKEY_MKEY_REMOTESEND="encryptkey_mkey_remotesend";
	/**
	 *      End    -------------------------------------------------------------------------app key name
	 */
}
