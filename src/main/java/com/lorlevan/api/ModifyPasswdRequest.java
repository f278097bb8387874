/*
 * Changes a user's password. The user id and the old and new passwords are posted as form fields
 * to the Api.aspx UpdatePwd method under the API_VERSION path, and the reply is parsed into a
 * ModifyPasswdResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifyPasswdRequest  extends RequestBase {
	
	private String mUserID = null;
	private String mOldPasswd = null;
	private String mNewPasswd = null;
	
	public ModifyPasswdRequest(String user_id, String old_passwd, String new_passwd) {
		super(5);
		mUserID = user_id;
		mOldPasswd = old_passwd;
		mNewPasswd = new_passwd;
	}
	
	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = toHttpParam();		
		// Uses API_VERSION with a method query parameter instead of the V2 path style.
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=UpdatePwd";	

		JsonObject result = postRequest(api_url, data);
		ModifyPasswdResponse resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new ModifyPasswdResponse();
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject() {
		JsonObject obj = super.toJSONObject();
		if( obj != null ) {
			obj.addProperty("userId", mUserID);		
			obj.addProperty("opwd", mOldPasswd);
			obj.addProperty("npwd", mNewPasswd);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserID));		
		// The old and new passwords go as opwd and npwd, passed on exactly as given with no checks
		// here.
		params.add(new BasicNameValuePair("opwd", mOldPasswd));
		params.add(new BasicNameValuePair("npwd", mNewPasswd));
		return params;
	}
}
