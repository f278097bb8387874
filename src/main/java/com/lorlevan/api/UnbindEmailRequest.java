/*
 * Sends a user id and email as form parameters to the v2 /user/unbindemail endpoint and parses the
 * reply into an UnbindEmailResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnbindEmailRequest extends RequestBase {
	private String mUserId = null;
	private String mEmail = null;

	public UnbindEmailRequest(String user_id, String email) {
		super(32);

		mUserId = user_id;
		mEmail = email;
	}

	@Override
	public ResponseBase sendRequest() {
		UnbindEmailResponse resp = null;
		List<NameValuePair> data = toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/unbindemail";
		JsonObject result = postRequest(api_url, data);

		if (result == null) {
			resp = null;
		} else {
			resp = new UnbindEmailResponse();
			if (resp.fromJSONObject(result) == false) {
				resp = null;
			}
		}
		return resp;
	}

	/**
	 * Uses the same userId and email keys as toHttpParam, but sendRequest posts the form list, not
	 * this object.
	 */
	@Override
	public JsonObject toJSONObject() {
		JsonObject obj = new JsonObject();
		if (obj != null) {
			obj.addProperty("userId", mUserId);
			obj.addProperty("email", mEmail);
		}

		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserId));
		params.add(new BasicNameValuePair("email", mEmail));

		return params;
	}
}
