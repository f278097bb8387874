/*
 * Sends a logout request: it posts userId and mobileId as form fields to the V2 /user/LoginOut
 * endpoint and parses the reply as a UserLogoutResponseV2.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserLogoutRequestV2 extends RequestBase {
	private String mUserId = null;
	private String mMobileId = null;

	public UserLogoutRequestV2(String userId, String mobileId) {
		super(26);

		this.mUserId = userId;
		this.mMobileId = mobileId;
	}

	/**
	 * Null covers two cases, a missing JSON reply and one that fails to parse, and callers cannot
	 * tell them apart.
	 */
	public ResponseBase sendRequest() {
		ResponseBase resp = null;
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/LoginOut";
		JsonObject result = this.postRequest(api_url, data);
		
		if(result == null) {
			resp = null;
		}
		else {
			resp = new UserLogoutResponseV2();
			
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		
		return resp;
	}

	/**
	 * Builds a new object with the same two keys as toHttpParam, without any base class fields.
	 */
	public JsonObject toJSONObject() {
		JsonObject obj = new JsonObject();
		if (obj != null) {
			obj.addProperty("userId", mUserId);
			obj.addProperty("mobileId", mMobileId);
		}

		return obj;
	}

	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserId));
		params.add(new BasicNameValuePair("mobileId", mMobileId));

		return params;
	}
}
