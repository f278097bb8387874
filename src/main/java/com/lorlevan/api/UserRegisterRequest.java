/*
 * Registration request that posts to the older API version's Api.aspx?method=Register URL rather
 * than a V2 path. toHttpParam appends user, code, mobileId and pwd after the base class fields,
 * where user is JSON text holding only PhoneNum. sendRequest parses the reply as a
 * UserRegisterResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserRegisterRequest extends RequestBase {
	private String mPhoneNum = null;
	private String mVerifyCode = null;
	private String mMobileId = null;
	private String mPassword = null;

	public UserRegisterRequest(
			String phone_number,
			String verify_code,
			String mobile_id,
			String passwd) {
		super(3);

		this.mPhoneNum = phone_number;
		this.mVerifyCode = verify_code;
		this.mMobileId = mobile_id;
		this.mPassword = passwd;
	}

	/**
	 * Returns null when no JSON comes back or the reply fails to parse.
	 */
	public ResponseBase sendRequest() {
		ResponseBase resp = null;
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=Register";
		JsonObject result = this.postRequest(api_url, data);
		
		if(result == null) {
			resp = null;
		}
		else {
			resp = new UserRegisterResponse();
			
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		
		return resp;
	}

	/**
	 * Mirrors toHttpParam, and returns null if the base does. user is stored as a string property
	 * holding JSON text, for example {"PhoneNum":"123"} for the number 123, not as a nested
	 * object.
	 */
	public JsonObject toJSONObject() {
		JsonObject obj = super.toJSONObject();
		if (obj != null) {
			JsonObject user = new JsonObject();
			user.addProperty("PhoneNum", mPhoneNum);
			
			obj.addProperty("user", user.toString());
			obj.addProperty("code", mVerifyCode);
			obj.addProperty("mobileId", mMobileId);
			obj.addProperty("pwd", mPassword);
		}

		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam() {
		// The base fields come first in the list, followed by the four registration fields.
		List<NameValuePair> data = super.toHttpParam();
		
		JsonObject user = new JsonObject();
		user.addProperty("PhoneNum", mPhoneNum);
		
		data.add(new BasicNameValuePair("user", user.toString()));
		data.add(new BasicNameValuePair("code", mVerifyCode));
		data.add(new BasicNameValuePair("mobileId", mMobileId));
		data.add(new BasicNameValuePair("pwd", mPassword));
		
		return data;
	}
}
