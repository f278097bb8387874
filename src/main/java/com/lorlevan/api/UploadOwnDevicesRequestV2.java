/*
 * Collects every lock and camera a user owns, with each lock's fingerprints, passwords, shared
 * keys and logs, and posts them to the server's V2 UpdateDevices endpoint. The constructor only
 * stores the lists and maps it is given, and nothing is read from them until sendRequest runs.
 * sendRequest calls toHttpParam, which builds three form fields: userId as given, and locks and
 * cameras as JSON array text. Every per-lock map is keyed by the address from M2MLock.getAddress,
 * and a lock with no entry in a list map simply leaves that array out. sendRequest posts the
 * toHttpParam output, not toJSONObject.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.MonitorBase;
import com.lorlevan.utils.PassWord;
import com.lorlevan.utils.SKey;
import com.lorlevan.utils.SLog;
import com.norrira.stcontrol.M2MLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UploadOwnDevicesRequestV2 extends RequestBase {
	// UserId
	private String mUserId;
	//Locks
	private List<M2MLock> mLockList = null;
	//Cams
	private List<MonitorBase> mMonitorList = null;
	
	// LockInfos
	private HashMap<String, String> mLockAuthendHashMap=null;
	/**
	 * Online state per lock address, read together with the authend map above for each lock. An
	 * address with no entry puts a JSON null under online or authend, because Gson's addProperty
	 * stores a null value as JsonNull.
	 */
	private HashMap<String, Integer> mLockOnlineHashMap=null;
	/**
	 * Fingerprint keys per lock address; the three maps below follow the same rule. An absent
	 * address leaves that array out of the lock entry. A present address must map to a non-null
	 * list, since the loops iterate it directly and a null list would throw NullPointerException.
	 */
	private HashMap<String, List<SKey>> mFingerPrintsHashMap=null;
	private HashMap<String, List<PassWord>> mPasswdsHashMap=null;
	private HashMap<String, List<MKeyShareRecord>> mMKeysShareRecordHashMap=null;
	private HashMap<String, List<SLog>> mLogsHashMap=null;

	/**
	 * Keeps references to the caller's lists and maps without copying, so changes made before
	 * sendRequest show up in the upload. locks_list, monitors_list and every map must be non-null,
	 * because toHttpParam iterates or queries each one without a null check.
	 */
	public UploadOwnDevicesRequestV2(
			String user_id,
			List<M2MLock> locks_list,
			HashMap<String, String> slockauthend_map,
			HashMap<String, Integer> slockonline_map,
			HashMap<String, List<SKey>> fingerprints_map,
			HashMap<String, List<PassWord>> passwords_map,
			HashMap<String, List<MKeyShareRecord>> mkeys_sharerecord_map,
			HashMap<String, List<SLog>> logs_map,
			List<MonitorBase> monitors_list) {
		// Passes 16 to RequestBase; the login, logout, online and register requests in this
		// package pass 4, 26, 27 and 3.
		super(16);
		
		this.mUserId = user_id;
		this.mLockList = locks_list;
		this.mMonitorList = monitors_list;
		
		this.mLockAuthendHashMap = slockauthend_map;
		this.mLockOnlineHashMap = slockonline_map;
		this.mFingerPrintsHashMap = fingerprints_map;
		this.mPasswdsHashMap = passwords_map;
		this.mMKeysShareRecordHashMap = mkeys_sharerecord_map;
		this.mLogsHashMap = logs_map;
	}
	
	/**
	 * Posts the toHttpParam fields to the V2 UpdateDevices URL and wraps the reply in an
	 * UploadOwnDevicesResponseV2. It returns null both when postRequest gives no JSON and when the
	 * reply fails to parse, so callers cannot tell those two cases apart.
	 */
	public ResponseBase sendRequest() {
		ResponseBase resp = null;
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/UpdateDevices";
		
		JsonObject result = this.postRequest(api_url, data);
		
		if(result == null) {
			resp = null;
		}
		else {
			resp = new UploadOwnDevicesResponseV2();
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}

		return resp;
	}

	/**
	 * Adds userId, a locks array and a cameras array to the base object. If the base returns null,
	 * this returns null and builds nothing. The per-lock fields match toHttpParam, except that
	 * time_stamp keeps its own type here.
	 */
	public JsonObject toJSONObject() {
		JsonObject obj = super.toJSONObject();
		
		if (obj != null) {
			JsonArray locks_list = new JsonArray();
			for (M2MLock m2mlock: mLockList) {
				JsonObject lockinfo = new JsonObject();
				
				String fasd = null;
				// Same fast flag rule as in toHttpParam.
				fasd = LSTO.GetInstance().getUserKeyFast(m2mlock.getAddress());
                if (fasd == null) {
                	lockinfo.addProperty("fast", "0");
                }
                else {
                	lockinfo.addProperty("fast", "1");
                }
                
                lockinfo.addProperty("lock_id", m2mlock.getAddress());
                lockinfo.addProperty("pin", m2mlock.getPIN());
                lockinfo.addProperty("ltk", m2mlock.getLtkHexString());
                lockinfo.addProperty("comment", CBL.Utf8Str2HexStr(m2mlock.getFriendlyName()));
                lockinfo.addProperty("authend", mLockAuthendHashMap.get(m2mlock.getAddress()));
                lockinfo.addProperty("online", mLockOnlineHashMap.get(m2mlock.getAddress()));
                
                ///< Finger list
                if(mFingerPrintsHashMap.containsKey(m2mlock.getAddress())) {
                	JsonArray fingerprints_list = new JsonArray();
                	List<SKey> lock_fingerlist = mFingerPrintsHashMap.get(m2mlock.getAddress());
                	
	                for(SKey finger : lock_fingerlist) {
	        			// Lock Fingerprint
	        			JsonObject fingerprint = new JsonObject();
	        			
	        			fingerprint.addProperty("id", finger.mKeyId);
	        			fingerprint.addProperty("comment", CBL.Utf8Str2HexStr(finger.mComment));
	
	        			fingerprints_list.add(fingerprint);
	        		}
	                lockinfo.add("fingerprints", fingerprints_list);
                }
                
                ///< Passwd list
                if(mPasswdsHashMap.containsKey(m2mlock.getAddress())) {
                	JsonArray passwords_list = new JsonArray();
                	List<PassWord> lock_passwdlist = mPasswdsHashMap.get(m2mlock.getAddress());
                	
	                for(PassWord password : lock_passwdlist) {
	        			// Lock Password
	        			JsonObject passwd = new JsonObject();
	        			
	        			passwd.addProperty("id", password.mPasswdId);
	        			passwd.addProperty("password", password.mPasswd);
	        			passwd.addProperty("comment", CBL.Utf8Str2HexStr(password.mComment));
	
	        			passwords_list.add(passwd);
	        		}
	                lockinfo.add("passwords", passwords_list);
	                
                 }
                
                ///< MKeys
                if(mMKeysShareRecordHashMap.containsKey(m2mlock.getAddress())) {
                	JsonArray mkeys_sharerecord_list = new JsonArray();
                	List<MKeyShareRecord> lock_mkey_sharerecord_list = mMKeysShareRecordHashMap.get(m2mlock.getAddress());
                	
	                for(MKeyShareRecord sharerecord : lock_mkey_sharerecord_list) {
	        			// mkey
	        			JsonObject json_sharerecord = new JsonObject();
	        			
	        			json_sharerecord.addProperty("id", sharerecord.mKeyId);
	        			json_sharerecord.addProperty("key", sharerecord.mKeyLTK);
	        			json_sharerecord.addProperty("comment", CBL.Utf8Str2HexStr(sharerecord.mKeyComment));
	        			json_sharerecord.addProperty("authend", String.valueOf(sharerecord.mKeyAuthend));
	        			json_sharerecord.addProperty("assigned", sharerecord.mKeyAssigned?1:0);
	        			json_sharerecord.addProperty("online", sharerecord.mKeyOnlineUse?1:0);
	        			json_sharerecord.addProperty("user_id", sharerecord.mKeyReceiverId);
	        			json_sharerecord.addProperty("start_time", String.valueOf(sharerecord.mKeyShareTime));
	        			
	        			mkeys_sharerecord_list.add(json_sharerecord);
	        		}
	                lockinfo.add("mkeys", mkeys_sharerecord_list);
	                
                }
                
                ///< Logs list
                if(mLogsHashMap.containsKey(m2mlock.getAddress())) {
                	JsonArray logs_list = new JsonArray();
                	List<SLog> lock_loglist = mLogsHashMap.get(m2mlock.getAddress());
                	
	                for(SLog slog : lock_loglist) {
	        			// Lock SLog
	        			JsonObject slog_obj = new JsonObject();
	        			
	        			slog_obj.addProperty("log_id", slog.mLogId);
	        			slog_obj.addProperty("key_id", slog.mkeyId);
	        			slog_obj.addProperty("cmd_type", slog.mCmdType);
	        			// time_stamp is added with its own type here, whereas toHttpParam converts
	        			// it with String.valueOf.
	        			slog_obj.addProperty("time_stamp", slog.mTimeStp);
	        			slog_obj.addProperty("key_desc", CBL.Utf8Str2HexStr(slog.mkeyDesc));
	        			slog_obj.addProperty("key_uuid", "");
	
	        			logs_list.add(slog_obj);
	        		}
	                lockinfo.add("logs", logs_list);
	                
                 }
                
                locks_list.add(lockinfo);
			}
			
			JsonArray cameras_list = new JsonArray();
			for(MonitorBase monitor: mMonitorList) {
				JsonObject monitorinfo = new JsonObject();
				
				// Camera entries here use the keys cid, pin and ltk, with the converted comment
				// under ltk; toHttpParam uses cid, pwd and comment.
				monitorinfo.addProperty("cid", monitor.mDeviceId);
				monitorinfo.addProperty("pin", monitor.mPasswd);
				monitorinfo.addProperty("ltk", CBL.Utf8Str2HexStr(monitor.mComment));
				
				cameras_list.add(monitorinfo);
			}
			
			obj.addProperty("userId", mUserId);
			obj.add("locks", locks_list);
			obj.add("cameras", cameras_list);
		}
		
		return obj;
	}

	/**
	 * Builds the three form fields that sendRequest posts. Each lock object always has fast,
	 * lock_id, pin, ltk, comment, authend and online. fingerprints, passwords, mkeys and logs
	 * appear only when the matching map contains the lock's address. Unlike toJSONObject and
	 * UserRegisterRequest, it does not start from the base class fields.
	 */
	public List<NameValuePair> toHttpParam() {		
		JsonArray locks_list = new JsonArray();
		// Locks are emitted in mLockList order; a lock listed twice produces two entries with the
		// same data.
		for (M2MLock m2mlock: mLockList) {
			JsonObject lockinfo = new JsonObject();
			
			String fasd = null;
			// fast is "1" whenever LSTO.getUserKeyFast returns any non-null value for this
			// address, and "0" when it returns null. The returned value itself is not sent.
			fasd = LSTO.GetInstance().getUserKeyFast(m2mlock.getAddress());
            if (fasd == null) {
            	lockinfo.addProperty("fast", "0");
            }
            else {
            	lockinfo.addProperty("fast", "1");
            }
            
            lockinfo.addProperty("lock_id", m2mlock.getAddress());
            lockinfo.addProperty("pin", m2mlock.getPIN());
            lockinfo.addProperty("ltk", m2mlock.getLtkHexString());
            lockinfo.addProperty("comment", CBL.Utf8Str2HexStr(m2mlock.getFriendlyName()));
            lockinfo.addProperty("authend", mLockAuthendHashMap.get(m2mlock.getAddress()));
            lockinfo.addProperty("online", mLockOnlineHashMap.get(m2mlock.getAddress()));
            
            ///< Finger list
            if(mFingerPrintsHashMap.containsKey(m2mlock.getAddress())) {
            	// A present address with an empty list still yields an empty fingerprints array,
            	// while an absent address omits the key entirely.
            	JsonArray fingerprints_list = new JsonArray();
            	List<SKey> lock_fingerlist = mFingerPrintsHashMap.get(m2mlock.getAddress());
            	
                for(SKey finger : lock_fingerlist) {
        			// Lock Fingerprint
        			JsonObject fingerprint = new JsonObject();
        			
        			fingerprint.addProperty("id", finger.mKeyId);
        			fingerprint.addProperty("comment", CBL.Utf8Str2HexStr(finger.mComment));

        			fingerprints_list.add(fingerprint);
        		}
                lockinfo.add("fingerprints", fingerprints_list);
            }
            
            ///< Passwd list
            if(mPasswdsHashMap.containsKey(m2mlock.getAddress())) {
            	JsonArray passwords_list = new JsonArray();
            	List<PassWord> lock_passwdlist = mPasswdsHashMap.get(m2mlock.getAddress());
            	
                for(PassWord password : lock_passwdlist) {
        			// Lock Password
        			JsonObject passwd = new JsonObject();
        			
        			passwd.addProperty("id", password.mPasswdId);
        			// The password value is placed as it is; only the comment goes through
        			// Utf8Str2HexStr.
        			passwd.addProperty("password", password.mPasswd);
        			passwd.addProperty("comment", CBL.Utf8Str2HexStr(password.mComment));

        			passwords_list.add(passwd);
        		}
                lockinfo.add("passwords", passwords_list);
                
             }
            
            ///< MKeys
            if(mMKeysShareRecordHashMap.containsKey(m2mlock.getAddress())) {
            	JsonArray mkeys_sharerecord_list = new JsonArray();
            	List<MKeyShareRecord> lock_sharerecord_list = mMKeysShareRecordHashMap.get(m2mlock.getAddress());
            	
                for(MKeyShareRecord sharerecord : lock_sharerecord_list) {
        			// mkey
        			JsonObject json_sharerecord = new JsonObject();
        			
        			json_sharerecord.addProperty("id", sharerecord.mKeyId);
        			json_sharerecord.addProperty("key", sharerecord.mKeyLTK);
        			json_sharerecord.addProperty("comment", CBL.Utf8Str2HexStr(sharerecord.mKeyComment));
        			json_sharerecord.addProperty("authend", String.valueOf(sharerecord.mKeyAuthend));
        			// The booleans assigned and online go out as the numbers 1 or 0, not as JSON
        			// true or false.
        			json_sharerecord.addProperty("assigned", sharerecord.mKeyAssigned?1:0);
        			json_sharerecord.addProperty("online", sharerecord.mKeyOnlineUse?1:0);
        			json_sharerecord.addProperty("user_id", sharerecord.mKeyReceiverId);
        			// authend and start_time go through String.valueOf, so a numeric value such as
        			// 42 is sent as the string "42".
        			json_sharerecord.addProperty("start_time", String.valueOf(sharerecord.mKeyShareTime));
        			
        			mkeys_sharerecord_list.add(json_sharerecord);
        		}
                lockinfo.add("mkeys", mkeys_sharerecord_list);
                
            }
            
            ///< Logs list
            if(mLogsHashMap.containsKey(m2mlock.getAddress())) {
            	JsonArray logs_list = new JsonArray();
            	List<SLog> loglist = mLogsHashMap.get(m2mlock.getAddress());
            	
                for(SLog log : loglist) {
        			// Lock SLog
        			JsonObject json_log = new JsonObject();
        			
        			json_log.addProperty("log_id", log.mLogId);
        			json_log.addProperty("key_id", log.mkeyId);
        			json_log.addProperty("key_desc", CBL.Utf8Str2HexStr(log.mkeyDesc));
        			json_log.addProperty("cmd_type", log.mCmdType);
        			// time_stamp is sent as a string here, e.g. 42 becomes "42".
        			json_log.addProperty("time_stamp", String.valueOf(log.mTimeStp));
        			json_log.addProperty("key_uuid", "");

        			logs_list.add(json_log);
        		}
                lockinfo.add("logs", logs_list);
                
             }
            
            locks_list.add(lockinfo);
		}
		
		
		JsonArray cameras_list = new JsonArray();
		// Each camera becomes an object with cid, pwd and comment, in mMonitorList order; an empty
		// list is sent as "[]".
		for(MonitorBase monitor: mMonitorList) {
			JsonObject monitorinfo = new JsonObject();
			
			monitorinfo.addProperty("cid", monitor.mDeviceId);
			monitorinfo.addProperty("pwd", monitor.mPasswd);
			monitorinfo.addProperty("comment", CBL.Utf8Str2HexStr(monitor.mComment));
			
			cameras_list.add(monitorinfo);
		}
		
		
		// The fields are added in the order userId, locks, cameras. A null mUserId is still added
		// as a pair with a null value.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserId));
		// JsonArray.toString gives compact JSON text; for example, one lock with no optional lists
		// becomes a single-element array holding only its seven fixed fields.
		params.add(new BasicNameValuePair("locks", locks_list.toString()));
		params.add(new BasicNameValuePair("cameras", cameras_list.toString()));

		return params;
	}
}
