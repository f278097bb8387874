/*
 * Asks the V2 /user/UserOnline endpoint about a user on a given mobile. It posts userId and
 * mobileId and parses the reply as a UserOnlineResponseV2.
 */
package com.lorlevan.api;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserOnlineRequestV2 extends RequestBase {
	private String mUserId = null;
	private String mMobileId = null;

	public UserOnlineRequestV2(Context context, String userId, String mobileId) {
		super(27);

		this.mUserId = userId;
		this.mMobileId = mobileId;
	}

	/**
	 * Returns null when the post yields no JSON or the reply fails to parse; otherwise it returns
	 * the parsed response.
	 */
	public ResponseBase sendRequest() {
		ResponseBase resp = null;
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/UserOnline";
		JsonObject result = this.postRequest(api_url, data);
		
		if(result == null) {
			resp = null;
		}
		else {
			resp = new UserOnlineResponseV2();
			
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		
		return resp;
	}

	public JsonObject toJSONObject() {
		JsonObject obj = new JsonObject();
		if (obj != null) {
			obj.addProperty("userId", mUserId);
			obj.addProperty("mobileId", mMobileId);
		}

		return obj;
	}

	/**
	 * Holds the same userId and mobileId pairs as toJSONObject; null values are still added as
	 * pairs.
	 */
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserId));
		params.add(new BasicNameValuePair("mobileId", mMobileId));

		return params;
	}
}
