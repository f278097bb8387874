/*
 * Sends a login request: it posts id, pwd and mobileId as form fields to the V2 /user/login
 * endpoint and parses the reply as a UserLoginResponseV2.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserLoginRequestV2 extends RequestBase {
	private String mUserName = null;
	private String mPassword = null;
	private String mMobileId = null;

	public UserLoginRequestV2(String username, String password, String mobileId) {
		super(4);

		this.mUserName = username;
		this.mPassword = password;
		this.mMobileId = mobileId;
	}

	/**
	 * Returns null when the post yields no JSON or the reply fails to parse. A non-null response
	 * can still carry getIsSuccess false, because UserLoginResponseV2 accepts failed logins.
	 */
	public ResponseBase sendRequest() {
		ResponseBase resp = null;
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/login";
		JsonObject result = this.postRequest(api_url, data);
		
		if(result == null) {
			resp = null;
		}
		else {
			resp = new UserLoginResponseV2();
			
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		
		return resp;
	}

	/**
	 * Builds a new object with the same three keys as toHttpParam, without any base class fields.
	 */
	public JsonObject toJSONObject() {
		JsonObject obj = new JsonObject();
		if (obj != null) {
			obj.addProperty("id", mUserName);
			obj.addProperty("pwd", mPassword);
			obj.addProperty("mobileId", mMobileId);
		}

		return obj;
	}

	/**
	 * The password is posted under pwd exactly as it was passed to the constructor.
	 */
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("id", mUserName));
		params.add(new BasicNameValuePair("pwd", mPassword));
		params.add(new BasicNameValuePair("mobileId", mMobileId));

		return params;
	}
}
