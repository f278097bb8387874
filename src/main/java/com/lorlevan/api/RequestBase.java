/*
 * Defines the common base for this API's request objects: constants for request kinds,
 * verification-code kinds and JSON key names, plus the HTTP plumbing that subclasses use to reach
 * the server. A subclass supplies sendRequest and typically builds its payload with toJSONObject
 * or toHttpParam, then calls postRequest, getRequest or multipartRequest. Each of those reads the
 * static SSL switch to pick HttpsURLConnection or HttpURLConnection. For URLs containing
 * ServerParameter.API_VERSION_V2 it adds HYSalt and HYHash headers. It returns the parsed JSON
 * object, or null on any failure.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlevan.bgtask.M2MTLSContext;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.utils.SecureMessage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subclasses inherit the shared static SSL switch and the per-instance salt field that the header
 * helpers write and read, so one instance should not run two requests at once.
 */
public abstract class RequestBase extends ApiBase{
	/**
	 * Request kinds are plain int codes: the constructor stores one and getRequestType returns it
	 * unchanged. The class itself never branches on them.
	 */
	public static final int REQ_TYPE_UNKNOWN = 0;	//Unknown request type.
	public static final int REQ_TYPE_PHONE_VERIFY = 1;	//Verify phone.
	public static final int REQ_TYPE_EMAIL_VERIFY = 2;	//Verify email.
	public static final int REQ_TYPE_USER_REG = 3;	//Register user.
	public static final int REQ_TYPE_USER_LOGIN = 4;	//Login service.
	public static final int REQ_TYPE_CHANGE_PASSWD = 5;	//Change password.
	public static final int REQ_TYPE_RESET_PASSWD = 6;	//Reset password.
	public static final int REQ_TYPE_GET_CITIES = 7;	//Get cities information.
	public static final int REQ_TYPE_GET_COMMUNITIES = 8;	//Get communities information.
	public static final int REQ_TYPE_GET_UNITS = 9;	//Get units information.
	public static final int REQ_TYPE_BIND_COMMUNITY = 10;	//Bind community.
	public static final int REQ_TYPE_GET_KEY = 11;	//Get key from server.
	public static final int REQ_TYPE_GET_PMINFO = 12;	//Get pm info from server.
	public static final int REQ_TYPE_REPORT_USAGE = 13;	//Report usage info to server.
	public static final int REQ_TYPE_GET_USER_BYCARD = 14;	//Get user info by IC card.
	public static final int REQ_TYPE_APPLY_FOR_OWNER = 15;	//Apply for owner.
	public static final int REQ_TYPE_VERIFY_SECURITY_CODE = 15;	//Verify security code.
	public static final int REQ_TYPE_UPLOAD_DEVICES = 16;	//Upload devices to server.
	public static final int REQ_TYPE_DOWNLOAD_DEVICES = 17;	//Download devices to client.
	public static final int REQ_TYPE_CHECK_NEW_VERSION = 18;	//Check new version.
	public static final int REQ_TYPE_GET_BUILDINGS = 19;	//Get buildings under community.
	public static final int REQ_TYPE_GET_HOUSES = 20;	//Get houses under building.
	public static final int REQ_TYPE_GET_PROPERTY_INFO = 21;	//Get property info.
	public static final int REQ_TYPE_GET_COMMUNITY_INFO = 22;	//Get community info.
	public static final int REQ_TYPE_GET_IMAGE_BY_URL = 23;	//Get image url data.
	public static final int REQ_TYPE_GET_AD_BY_TYPE = 24;	//Get advertisement.
	public static final int REQ_TYPE_USER_LOGOUT = 26;	//User logout from server.
	public static final int REQ_TYPE_USER_ONLINE = 27;	//User keep online.
	public static final int REQ_TYPE_VERIFY_PHONECODE = 28;	//Verify phone code with server
	public static final int REQ_TYPE_MKEY_SEND = 29;		//MKey send.
	public static final int REQ_TYPE_MKEY_RECEIVE = 30;	//MKey receive.
	public static final int REQ_TYPE_BIND_EMAIL = 31;	//Bind email.
	public static final int REQ_TYPE_UNBIND_EMAIL = 32;	//Unbind email.
	public static final int REQ_TYPE_UPDATE_ID = 33;	//Update id.
	public static final int REQ_TYPE_GET_EXTRA_INFO = 34;	//Get buildings extra info.
	public static final int REQ_TYPE_COMMUNITY_MAINTENANCE = 35;	//Get community maintenance info
	public static final int REQ_TYPE_GET_YOOSEE_PARAMETER = 36;	//Get yoosee parameter.
	public static final int REQ_TYPE_WEIBO_USER_REGISTER = 37;	//Weibo. Register thirdparty user. 
	public static final int REQ_TYPE_WECHAT_USER_REGISTER = 38;	//WeChat. Register thirdparty user. 
	public static final int REQ_TYPE_THIRDUSER_BINDPHONE = 39;	//Thirdparty user bind phone. 
	public static final int REQ_TYPE_HELPFEEDBACK = 40;	//Get helpfeedback from server. 

	
	public static final int CODE_TYPE_REGISTER = 1;	//Verification code for register.
	public static final int CODE_TYPE_RESETPW = 2;	//Verification code for reset password.
	public static final int CODE_TYPE_LOGINVERIFY = 3;	//Verification code for login verify.
	public static final int CODE_TYPE_UPDATE_EMAIL = 4;	//Verification code for email update.
	
	/**
	 * Key names for the device-upload JSON. Several constants in the following groups share the
	 * same literal (for example "comment", "id", "authend", "online"), because each names a field
	 * inside a different nested object. A rename must change only the constant for the object
	 * concerned.
	 */
	public static final String JSON_KEY_UPLOADDEVICES_CAMERAS = "cameras";	//Key of cameras json array.
	public static final String JSON_KEY_UPLOADDEVICES_LOCKS = "locks";	//Key of locks json array.
	public static final String JSON_KEY_UPLOADDEVICES_USERID = "userId";	//Key of user id.
	
	public static final String JSON_KEY_DOWNLOADLOCKS_LOCKS = "locks";	//Key of lock json array.
	public static final String JSON_KEY_DOWNLOADLOCKS_ID = "id";	//Key of id.
	public static final String JSON_KEY_DOWNLOADLOCKS_APPID = "app_id";	//Key of app id.
	public static final String JSON_KEY_DOWNLOADLOCKS_APPKEY = "app_key";	//Key of app key.
	
	public static final String JSON_KEY_UPLOADCAMERAS_CAMCID = "cid";	//Key of camera cid.
	public static final String JSON_KEY_UPLOADCAMERAS_CAMPWD = "pwd";	//Key of camera password.
	public static final String JSON_KEY_UPLOADCAMERAS_CAMCOMMENT = "comment";	//Key of camera comment.
	
	public static final String JSON_KEY_UPLOADLOCKS_LOCKID = "lock_id";	//Key of lock id.
	public static final String JSON_KEY_UPLOADLOCKS_LOCKLTK = "ltk";	//Key of lock LTK.
	public static final String JSON_KEY_UPLOADLOCKS_LOCKAUTHEND = "authend";	//Key of lock authend.
	public static final String JSON_KEY_UPLOADLOCKS_LOCKCOMMENT = "comment";	//Key of lock comment.
	public static final String JSON_KEY_UPLOADLOCKS_LOCKONLINE = "online";	//Key of lock online.
	public static final String JSON_KEY_UPLOADLOCKS_LOCKPIN = "pin";	//Key of lock PIN.
	public static final String JSON_KEY_UPLOADLOCKS_FAST = "fast";	//Key of lock fast state
	
	public static final String JSON_KEY_UPLOADLOCKS_MKEYS_SHARERECORD_LIST = "mkeys";	//Key of mkey share record list.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYID = "id";	//Key of mkey key id.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYRECEIVEID = "user_id";	//Key of mkey receive id.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYAUTHEND = "authend";	//Key of mkey authend.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYASSIGNED = "assigned";	//Key of mkey assigned.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYSHARETIME = "start_time";	//Key of mkey share time.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYLTK = "key";	//Key of mkey ltk.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYCOMMENT = "comment";	//Key of mkey comment.
	public static final String JSON_KEY_UPLOADLOCKS_MKEY_SHARERECORD_KEYONLINE = "online";	//Key of mkey online.

	public static final String JSON_KEY_UPLOADLOCKS_FINGERPRINTS_LIST = "fingerprints";	//Key of fingerprints array.
	public static final String JSON_KEY_UPLOADLOCKS_FINGERPRINT_ID = "id";	//Key of fingerprint id.
	public static final String JSON_KEY_UPLOADLOCKS_FINGERPRINT_COMMENT = "comment";	//Key of fingerprint comment.
	
	public static final String JSON_KEY_UPLOADLOCKS_LOGS_LIST = "logs";	//Key of logs array.
	public static final String JSON_KEY_UPLOADLOCKS_LOG_KEYID = "key_id";	//Key of log key id.
	public static final String JSON_KEY_UPLOADLOCKS_LOG_TIMESTAMP = "time_stamp";	//Key of log time stamp.
	public static final String JSON_KEY_UPLOADLOCKS_LOG_KEYDESC = "key_desc";	//Key of log key description.
	public static final String JSON_KEY_UPLOADLOCKS_LOG_CMDTYPLE = "cmd_type";	//Key of log command type.
	public static final String JSON_KEY_UPLOADLOCKS_LOG_KEYUUID = "key_uuid";	//Key of log key uuid.
	public static final String JSON_KEY_UPLOADLOCKS_LOG_ID = "log_id";	//Key of log id.

	public static final String JSON_KEY_UPLOADLOCKS_PASSWDS_LIST = "passwords";	//Key of passwords array.
	public static final String JSON_KEY_UPLOADLOCKS_PASSWD_ID = "id";	//Key of password id.
	public static final String JSON_KEY_UPLOADLOCKS_PASSWD_COMMENT = "comment";	//Key of password comment.
	public static final String JSON_KEY_UPLOADLOCKS_PASSWD_PASSWORD = "password";	//Key of password password.
	
	public static final String JSON_KEY_APPNEWVERSION_PKGNAME = "package";	//Key of package name.
	
	/**
	 * The usage-report keys use a different letter case from the other groups, and JSON keys are
	 * case-sensitive, so these strings must match the server exactly.
	 */
	public static final String JSON_KEY_USAGE_LIST = "odr";	//Key of usage array.
	public static final String JSON_KEY_USAGE_LOCKID = "LockNum";	//Key of usage lock id.
	public static final String JSON_KEY_USAGE_USERID = "UserId";	//Key of usage user id.
	public static final String JSON_KEY_USAGE_IMEI = "IMEI";	//Key of usage IMEI.
	public static final String JSON_KEY_USAGE_OPENTIME = "OpenDate";	//Key of usage open time.
	
	/**
	 * Set only by the constructor and never changed afterwards.
	 */
	private int mRequestType; // Request type.
	private String mClientTag;	//Client tag.
	private String mClientVersion;	//Client version.
	/**
	 * Written by getUTCTime and read by getHash. It carries the salt from the HYSalt header into
	 * the HYHash computation.
	 */
	private String mhttp_utctime;//http_utctime
	/**
	 * Static, so enableSSL on any instance or on the class switches the transport for every
	 * request made afterwards. Each request method reads it once on entry, so a change mid-call
	 * does not affect a request already running.
	 */
	private static boolean mSSLEnabled = false;	//SSL Enabled
	
	public RequestBase(int req_type){
		// The client tag and client version stay null until their setters are called.
		mRequestType = req_type;
	}
	
	//Whether request is sent in SSL
	public static void enableSSL(boolean enable) {
		// Only affects calls that start after this returns; it does not touch connections already
		// open.
		mSSLEnabled = enable;
	}
	
	//To send this request to route server.
	public abstract ResponseBase sendRequest();
	
	//Get request type.
	public int getRequestType(){
		return mRequestType;
	}
	
	//Get client tag.
	public String getClientTag(){
		return mClientTag;
	}
	
	//Set client tag.
	public void setClientTag(String client_tag){
		mClientTag = client_tag;
	}
	
	//Get client version.
	public String getClientVersion(){
		return mClientVersion;
	}
	
	//Set client version.
	public void setClientVersion(String client_version){
		mClientVersion = client_version;
	}
	/**
     * Get current UTC time
     *
     * @return
     *	return utc time string
     */
    private String getUTCTime()
    {
    	// The value is stored in the field as well as returned, because getHash takes its input
    	// from the field, not from a parameter. That is why every caller sets HYSalt before
    	// HYHash.
    	mhttp_utctime = null;		
    	// Integer division turns milliseconds into whole seconds, dropping the remainder. For
    	// example, 12345678 ms becomes 12345, which is sent as the text "12345".
    	long currentTime = System.currentTimeMillis() / 1000;	
    	mhttp_utctime = String.valueOf(currentTime);
    	return mhttp_utctime;
    } 
    
    /**
     * Get current hash-key
     *
     * @return
     *	return hash key string
     */
    private String getHash()
    {	
    	// Stays null, and is returned as null, when no salt has been stored yet or the derivation
    	// yields no bytes. A call before getUTCTime therefore gives null.
    	String http_hash = null;
    	if (null != mhttp_utctime && !mhttp_utctime.isEmpty()) {
    		// Derives bytes from the current salt string and a fixed second string via
    		// SecureMessage.DerivePBKDF2. The same salt always gives the same hash, so the header
    		// pair is only as fresh as the seconds value.
    		byte[] pbkdf_byte = SecureMessage.DerivePBKDF2(mhttp_utctime, 
			"HASH_SALT_PLACEHOLDER");
    		// An empty byte array is treated as failure and leaves the hash null instead of
    		// producing an empty hex string.
    		if (pbkdf_byte.length != 0) {
    			http_hash = SecureMessage.byteArrayToHexString(pbkdf_byte);
    		}
    	}
    	return http_hash;
    } 
    
    //Get request JSON object
    public JsonObject toJSONObject(){
		// Produces the five common keys, each holding an empty string. Subclasses can override
		// this or add their own properties to the returned object.
		JsonObject param = new JsonObject();
		//Json key ClientTag 
		param.addProperty("ClientTag", "");
		//Json key CVersion
		param.addProperty("CVersion", "");
		//Json key UserTag
		param.addProperty("UserTag", "");
		//Json key IMEI
		param.addProperty("IMEI", "");
		//Json key DNetWorkType
		param.addProperty("DNetWorkType", "");  
		return param;
    }
    
    //Get request http parameters.
    public List<NameValuePair> toHttpParam(){
		// The same five keys as toJSONObject, in the same order, as form-style name/value pairs
		// for the list overload of postRequest. ArrayList keeps that insertion order.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		//Json key ClientTag 
		params.add(new BasicNameValuePair("ClientTag", ""));
		//Json key CVersion
		params.add(new BasicNameValuePair("CVersion", ""));
		//Json key UserTag
		params.add(new BasicNameValuePair("UserTag", ""));
		//Json key IMEI
		params.add(new BasicNameValuePair("IMEI", ""));
		//Json key DNetWorkType
		params.add(new BasicNameValuePair("DNetWorkType", "")); 
		return params;
    }
    
    //Construct request object from JSON
 	public boolean fromJSONObject(JsonObject jsonobj){
 		// The base version never parses anything and always returns false, so a subclass must
 		// override it to report success.
 		return false;
 	}
 	
	// Send HTTP request, wait for response.
 			protected JsonObject postRequest(String api_url, List<NameValuePair> data){
 				// Returns null unless a connection was made, a body was read and it parsed as a
 				// JSON object. Every exception is printed and swallowed, so callers see failure
 				// only as null.
 				JsonObject result = null;
 				// The flag is read once here, so the whole request uses one transport.
 				if (mSSLEnabled) {
 					HttpsURLConnection https_client = null;
 					try {		
 						// Create HTTP client, send HTTP request and read HTTP response.
 						URL url = new URL(api_url);
 						// The cast only succeeds for an https URL; an http URL gives a
 						// ClassCastException, which is caught below and turns the result into
 						// null.
 						https_client = (HttpsURLConnection) url.openConnection();
 						https_client.setRequestMethod("POST");
 						// Only URLs containing the API_VERSION_V2 marker get the salt and hash
 						// headers. getUTCTime must run before getHash because the hash reads the
 						// salt that call stores.
 						if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 							https_client.setRequestProperty("HYSalt",getUTCTime());
 							https_client.setRequestProperty("HYHash", getHash());
 						}
 						// Connect and read each get 15000 ms, so a request can take up to about 30
 						// s before a SocketTimeoutException ends it with a null result.
 						https_client.setConnectTimeout(15000);
 						https_client.setReadTimeout(15000);
 						// Must be set before requestWrite so the connection accepts a request
 						// body. No Content-Type is set in this overload, unlike the JSON one.
 						https_client.setDoOutput(true);
 						// The body is written before responseRead, because reading the response
 						// completes the request and no more body can be sent after that.
 						requestWrite (https_client, data);
 						String resp = responseRead (https_client);		
                         if (resp != null) {
                          JsonParser jsonParser = new JsonParser();
        		          // The parse result is cast to JsonObject. A reply such as a bare JSON
        		          // array parses but fails the cast, and the ClassCastException is caught,
        		          // leaving result null.
        		          result = (JsonObject) jsonParser.parse(resp);
                        }	
 					} catch (MalformedURLException e) {
 						e.printStackTrace();
 					} catch (SocketTimeoutException e) {
 						e.printStackTrace();
 					}catch (IOException e) {
 						e.printStackTrace();
 					} catch (ClassCastException e) {
 						e.printStackTrace();
 					} catch (Exception e) {
 						e.printStackTrace();
 					} finally {
 						// Runs on success and on failure, so the connection is released even when
 						// the write, the read or the parse throws.
 						if (https_client != null) {
 							https_client.disconnect();
 						}
 					}
 				}else {
 					// Plain HttpURLConnection accepts both http and https URLs, and no custom
 					// socket factory is applied on this path.
 					HttpURLConnection https_client = null;
 					try {		
 						// Create HTTP client, send HTTP request and read HTTP response.
 						URL url = new URL(api_url);
 						https_client = (HttpURLConnection) url.openConnection();
 						https_client.setRequestMethod("POST");
 						// Same salt-then-hash order as the SSL branch, and for the same reason.
 						if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 							https_client.setRequestProperty("HYSalt",getUTCTime());
 							https_client.setRequestProperty("HYHash", getHash());
 						}
 						https_client.setConnectTimeout(15000);
 						https_client.setReadTimeout(15000);
 						https_client.setDoOutput(true);
 						requestWrite (https_client, data);
 						String resp = responseRead (https_client);		
                         if (resp != null) {
                          JsonParser jsonParser = new JsonParser();
        		          result = (JsonObject) jsonParser.parse(resp);
                        }	
 					} catch (MalformedURLException e) {
 						e.printStackTrace();
 					} catch (SocketTimeoutException e) {
 						e.printStackTrace();
 					}catch (IOException e) {
 						e.printStackTrace();
 					} catch (ClassCastException e) {
 						e.printStackTrace();
 					} catch (Exception e) {
 						e.printStackTrace();
 					}finally {
 						if (https_client != null) {
 							https_client.disconnect();
 						}
 					}
 				}		          			
 				return result;
 			}
 			
 			// Send HTTP request, wait for response.
 			protected JsonObject postRequest(String api_url, JsonObject data){
 				// Identical in flow to the list overload, except that it declares the body as
 				// UTF-8 JSON and passes the JsonObject to requestWrite.
 				JsonObject result = null;
 				if (mSSLEnabled) {
 					HttpsURLConnection https_client = null;
 					try {		
 						// Create HTTP client, send HTTP request and read HTTP response.
 						URL url = new URL(api_url);
 						https_client = (HttpsURLConnection) url.openConnection();
 						https_client.setRequestMethod("POST");
 						// The Content-Type header must be set before requestWrite opens the output
 						// stream; headers cannot be changed once the body starts.
 						https_client.setRequestProperty("Content-Type", "application/json;charset=utf-8");
 						// Headers are added only for V2 URLs, salt first so the hash can read it.
 						if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 							https_client.setRequestProperty("HYSalt",getUTCTime());
 							https_client.setRequestProperty("HYHash", getHash());
 						}
 						
 						https_client.setConnectTimeout(15000);
 						https_client.setReadTimeout(15000);
 						https_client.setDoOutput(true);
 						requestWrite (https_client, data);
 						String resp = responseRead (https_client);	
 						if (resp != null) {
 							JsonParser jsonParser = new JsonParser();
 							// A non-object JSON reply makes this cast throw, and the request
 							// reports null.
 							result = (JsonObject) jsonParser.parse(resp);
 						}		
 					} catch (MalformedURLException e) {
 						e.printStackTrace();
 					} catch (SocketTimeoutException e) {
 						e.printStackTrace();
 					}catch (IOException e) {
 						e.printStackTrace();
 					} catch (ClassCastException e) {
 						e.printStackTrace();
 					} catch (Exception e) {
 						e.printStackTrace();
 					}finally {
 						if (https_client != null) {
 							https_client.disconnect();
 						}
 					}
 				}else {
 					// Same JSON body and headers as the SSL branch, but over whichever connection
 					// type the URL yields.
 					HttpURLConnection https_client = null;
 					try {		
 						// Create HTTP client, send HTTP request and read HTTP response.
 						URL url = new URL(api_url);
 						https_client = (HttpURLConnection) url.openConnection();
 						https_client.setRequestMethod("POST");
 						https_client.setRequestProperty("Content-Type", "application/json;charset=utf-8");
 						if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 							https_client.setRequestProperty("HYSalt",getUTCTime());
 							https_client.setRequestProperty("HYHash", getHash());
 						}
 						https_client.setConnectTimeout(15000);
 						https_client.setReadTimeout(15000);
 						https_client.setDoOutput(true);
 						requestWrite (https_client, data);
 						String resp = responseRead (https_client);	
 						if (resp != null) {
 							JsonParser jsonParser = new JsonParser();
 							result = (JsonObject) jsonParser.parse(resp);
 						}		
 					} catch (MalformedURLException e) {
 						e.printStackTrace();
 					} catch (SocketTimeoutException e) {
 						e.printStackTrace();
 					}catch (IOException e) {
 						e.printStackTrace();
 					} catch (ClassCastException e) {
 						e.printStackTrace();
 					} catch (Exception e) {
 						e.printStackTrace();
 					}finally {
 						if (https_client != null) {
 							https_client.disconnect();
 						}
 					}
 				}
 				return result;
 			}
 			
 		// Send HTTP request, wait for response.
 			protected JsonObject getRequest(String api_url, JsonObject data){
 				// No body is written and setDoOutput is not called, so the connection is read
 				// straight away with responseRead. The result follows the same null-on-any-failure
 				// rule as postRequest.
 				JsonObject result = null;
 				if (mSSLEnabled) {
 					HttpsURLConnection https_client = null;
 					try {		
 						// Create HTTP client, send HTTP request and read HTTP response.
 						URL url = new URL(api_url);
 						https_client = (HttpsURLConnection) url.openConnection();
 						// On the SSL path the socket factory comes from M2MTLSContext, so the TLS
 						// setup used here is whatever that context supplies rather than the
 						// platform default.
 						https_client.setSSLSocketFactory(M2MTLSContext.getM2MTLSContext().getSocketFactory());
 						https_client.setRequestMethod("GET");
 						// V2 URLs get the salt and hash headers, in that order.
 						if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 							https_client.setRequestProperty("HYSalt",getUTCTime());
 							https_client.setRequestProperty("HYHash", getHash());
 						}
 						// The JSON Content-Type header is sent only on the SSL path; the plain
 						// branch below sends no Content-Type.
 						https_client.setRequestProperty("Content-Type", "application/json");				
 						https_client.setConnectTimeout(15000);
 						https_client.setReadTimeout(15000);
 						String resp = responseRead (https_client);	
 						if (resp != null) {
 							JsonParser jsonParser = new JsonParser();
 							result = (JsonObject) jsonParser.parse(resp);
 						}		
 					} catch (MalformedURLException e) {
 						e.printStackTrace();
 					} catch (SocketTimeoutException e) {
 						e.printStackTrace();
 					}catch (IOException e) {
 						e.printStackTrace();
 					} catch (ClassCastException e) {
 						e.printStackTrace();
 					} catch (Exception e) {
 						e.printStackTrace();
 					}finally {
 						if (https_client != null) {
 							https_client.disconnect();
 						}
 					}
 				}else {
 					HttpURLConnection https_client = null;
 					try {		
 						// Create HTTP client, send HTTP request and read HTTP response.
 						URL url = new URL(api_url);
 						https_client = (HttpURLConnection) url.openConnection();
 						// Plain GET with the platform's default socket handling; any failure
 						// leaves result null.
 						https_client.setRequestMethod("GET");
 						if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 							https_client.setRequestProperty("HYSalt",getUTCTime());
 							https_client.setRequestProperty("HYHash", getHash());
 						}
 						https_client.setConnectTimeout(15000);
 						https_client.setReadTimeout(15000);
 						String resp = responseRead (https_client);	
 						if (resp != null) {
 							JsonParser jsonParser = new JsonParser();
 							result = (JsonObject) jsonParser.parse(resp);
 						}		
 					} catch (MalformedURLException e) {
 						e.printStackTrace();
 					} catch (SocketTimeoutException e) {
 						e.printStackTrace();
 					}catch (IOException e) {
 						e.printStackTrace();
 					} catch (ClassCastException e) {
 						e.printStackTrace();
 					} catch (Exception e) {
 						e.printStackTrace();
 					}finally {
 						if (https_client != null) {
 							https_client.disconnect();
 						}
 					}
 				}			
 				return result;
 			}
 			
 	public JsonObject multipartRequest(String api_url, JsonObject data, String filepath,String fileMimeType){
 		// Sends one file and one JSON part in a single multipart POST. It returns the parsed reply
 		// object, or null if anything inside the try fails. filepath must not be null: split runs
 		// before the try, so a NullPointerException would reach the caller.
 		JsonObject result_multipart = null;
 		if (mSSLEnabled) {
 			String twoHyphens = "--";
 			// The boundary includes the current millisecond count. The same string must appear in
 			// the Content-Type header and in every part delimiter, which is why it is built once
 			// here.
 			String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
 			String lineEnd = "\r\n";
 			int maxBufferSize = 1024*1024;
 			// The filename sent is the last path segment. For example, "/sdcard/pic/a.jpg" splits
 			// into "", "sdcard", "pic", "a.jpg", giving "a.jpg". A trailing slash is dropped by
 			// split, so "/a/" gives "a".
 			String[] strarray = filepath.split("/");
 			int totocount = strarray.length;
 			try {
 				String PictureName = strarray[totocount-1];		
 				File sourceFile = new File(filepath);
 				// Opening the file before any network work means a missing file throws
 				// FileNotFoundException, caught below, before a connection is opened.
 				FileInputStream fileInputStream = new FileInputStream(sourceFile);
 				
 				URL url = new URL(api_url);
 				HttpsURLConnection httpsuRLConnection = (HttpsURLConnection)url.openConnection();
 				httpsuRLConnection.setDoInput(true);		
 				httpsuRLConnection.setDoOutput(true);
 				httpsuRLConnection.setUseCaches(false);										
 				// Like getRequest, the SSL path uses the M2MTLSContext socket factory.
 				httpsuRLConnection.setSSLSocketFactory(M2MTLSContext.getM2MTLSContext().getSocketFactory());
 				httpsuRLConnection.setRequestMethod("POST");
 				httpsuRLConnection.setRequestProperty("Connection", "Keep-Alive");
 				httpsuRLConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
 				// The server finds the parts by this boundary, so the header and the delimiters
 				// written below must use the same string.
 				httpsuRLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ boundary);
 				// V2 URLs get salt then hash, matching the other request methods.
 				if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 					httpsuRLConnection.setRequestProperty("HYSalt",getUTCTime());
 					httpsuRLConnection.setRequestProperty("HYHash", getHash());
 				}

 				// Obtaining the output stream starts the request, so every header has to be set
 				// above this line.
 				DataOutputStream outputStream = new DataOutputStream(httpsuRLConnection.getOutputStream());
 				//add picture info to http body
 				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
 				outputStream.writeBytes("Content-Disposition: form-data; name=\"" +"file"+"\"; filename=\""+ PictureName +"\""+lineEnd);
 				outputStream.writeBytes("Content-Type: " + fileMimeType +lineEnd);
 				outputStream.writeBytes("Content-Transfer-Encoding: binary" +lineEnd);
 				outputStream.writeBytes(lineEnd);
 				//add picture data content to http body
 				int bytesAvailable = fileInputStream.available();
 				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
 				byte[] buffer = new byte[bufferSize];
 				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
 				while(bytesRead >0){
 					outputStream.write(buffer, 0, bufferSize);
 					bytesAvailable = fileInputStream.available();
 					bufferSize = Math.min(bytesAvailable, maxBufferSize);
 					bytesRead = fileInputStream.read(buffer,0, bufferSize);
 				}
 				//add line separator to http body
 				outputStream.writeBytes(lineEnd);
 				//add multipart text
 				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
 				// Second part: field "data" holding the JSON text, with the same header and
 				// blank-line layout as the file part.
 				outputStream.writeBytes("Content-Disposition: form-data; name=\"" +"data"+"\"" +lineEnd);
 				outputStream.writeBytes("Content-Type: application/json" +lineEnd);
 				outputStream.writeBytes("Content-Transfer-Encoding: utf-8" +lineEnd);
 				outputStream.writeBytes(lineEnd);
 				// DataOutputStream.writeBytes keeps only the low 8 bits of each char, so the JSON
 				// goes through getBytes("UTF-8") to keep non-ASCII text intact.
 				outputStream.write(data.toString().getBytes("UTF-8"));
 				outputStream.writeBytes(lineEnd);
 				//add ending to http body
 				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
 				// getResponseCode finishes sending the request and waits for the status. A status
 				// other than 200 is only logged; the body is still read and parsed.
 				if(200 != httpsuRLConnection.getResponseCode()){				
 					Log.e("debug", "Failed to upload code:" + httpsuRLConnection.getResponseCode() + " " + httpsuRLConnection.getResponseMessage());
 				}
 				// The reply is parsed the same way as in postRequest; a non-object JSON reply
 				// fails the cast and leaves the result null.
 				String resp = responseRead(httpsuRLConnection);
 				if (resp != null) {
 					JsonParser jsonParser = new JsonParser();
 					result_multipart = (JsonObject)jsonParser.parse(resp);
 				}		
 			} catch (Exception e) {
 				// Any failure here, whether file, network, parse or cast, is printed and leaves
 				// result_multipart null.
 				e.printStackTrace();
 			}
 		}else {
 			// Builds the same multipart body as the SSL branch, but over the connection type the
 			// URL yields and without a custom socket factory.
 			String twoHyphens = "--";
 			String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
 			String lineEnd = "\r\n";
 			int maxBufferSize = 1024*1024;
 			String[] strarray = filepath.split("/");
 			int totocount = strarray.length;
 			try {
 				// Taking the last element always works once split has returned, because split
 				// returns at least one element for a non-null string. For example, "" yields a
 				// single empty name, and then opening the file fails.
 				String PictureName = strarray[totocount-1];		
 				File sourceFile = new File(filepath);
 				FileInputStream fileInputStream = new FileInputStream(sourceFile);
 				
 				URL url = new URL(api_url);
 				HttpURLConnection httpuRLConnection = (HttpURLConnection)url.openConnection();
 				httpuRLConnection.setDoInput(true);		
 				httpuRLConnection.setDoOutput(true);
 				httpuRLConnection.setUseCaches(false);										
 				httpuRLConnection.setRequestMethod("POST");
 				httpuRLConnection.setRequestProperty("Connection", "Keep-Alive");
 				httpuRLConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
 				httpuRLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ boundary);
 				if (api_url.contains(ServerParameter.API_VERSION_V2)) {
 					httpuRLConnection.setRequestProperty("HYSalt",getUTCTime());
 					httpuRLConnection.setRequestProperty("HYHash", getHash());
 				}

 				// Headers, including the boundary and the V2 pair, are all set before this call
 				// starts the request.
 				DataOutputStream outputStream = new DataOutputStream(httpuRLConnection.getOutputStream());
 				//add picture info to http body
 				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
 				outputStream.writeBytes("Content-Disposition: form-data; name=\"" +"file"+"\"; filename=\""+ PictureName +"\""+lineEnd);
 				outputStream.writeBytes("Content-Type: " + fileMimeType +lineEnd);
 				outputStream.writeBytes("Content-Transfer-Encoding: binary" +lineEnd);
 				outputStream.writeBytes(lineEnd);
 				//add picture data content to http body
 				int bytesAvailable = fileInputStream.available();
 				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
 				byte[] buffer = new byte[bufferSize];
 				int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
 				while(bytesRead >0){
 					outputStream.write(buffer, 0, bufferSize);
 					bytesAvailable = fileInputStream.available();
 					bufferSize = Math.min(bytesAvailable, maxBufferSize);
 					bytesRead = fileInputStream.read(buffer,0, bufferSize);
 				}
 				//add line separator to http body
 				outputStream.writeBytes(lineEnd);
 				//add multipart text
 				outputStream.writeBytes(twoHyphens + boundary + lineEnd);
 				outputStream.writeBytes("Content-Disposition: form-data; name=\"" +"data"+"\"" +lineEnd);
 				outputStream.writeBytes("Content-Type: application/json" +lineEnd);
 				outputStream.writeBytes("Content-Transfer-Encoding: utf-8" +lineEnd);
 				outputStream.writeBytes(lineEnd);
 				// UTF-8 bytes are written directly so non-ASCII JSON survives, as in the SSL
 				// branch.
 				outputStream.write(data.toString().getBytes("UTF-8"));
 				outputStream.writeBytes(lineEnd);
 				//add ending to http body
 				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
 				// A non-200 status is logged under the tag "debug", and the reply is still read.
 				if(200 != httpuRLConnection.getResponseCode()){				
 					Log.e("debug", "Failed to upload code:" + httpuRLConnection.getResponseCode() + " " + httpuRLConnection.getResponseMessage());
 				}
 				String resp = responseRead(httpuRLConnection);
 				if (resp != null) {
 					JsonParser jsonParser = new JsonParser();
 					result_multipart = (JsonObject)jsonParser.parse(resp);
 				}		
 			} catch (Exception e) {
 				e.printStackTrace();
 			}
 		}
 		
		// Null whenever an exception was caught or responseRead gave no text, so callers must
		// check for null before using the reply.
		return result_multipart;
 	}
}
