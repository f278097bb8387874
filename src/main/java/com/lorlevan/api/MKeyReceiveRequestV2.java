/*
 * Asks the server for the keys waiting for a user. The user id is posted as the UserId form field
 * to the V2 mkey/receive endpoint, and the reply is parsed into an MKeyReceiveResponseV2.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MKeyReceiveRequestV2 extends RequestBase {

	private String mUserID = null;

	public MKeyReceiveRequestV2(String user_id) {
		super(30);
		mUserID = user_id;
	}

	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = toHttpParam();
                String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/mkey/receive";
		JsonObject result = postRequest(api_url, data);
		MKeyReceiveResponseV2 resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new MKeyReceiveResponseV2();
			// When the response rejects the reply, including when its parsing throws, null is
			// returned as if no reply had come.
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
			obj.addProperty("UserId", mUserID);
		}
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("UserId", mUserID));
		return params;
	}
}
