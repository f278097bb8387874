/*
 * Asks the server for a user's Yoosee parameters. The user id is posted as a form parameter to the
 * V2 yoosee endpoint, and the reply is parsed into a GetYooseeParameterResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetYooseeParameterRequest extends RequestBase {
	
	private String mUserId = null;
	
	public GetYooseeParameterRequest(String user_id) {
		super(36);
		mUserId = user_id;
	}
	
	@Override
	public ResponseBase sendRequest() {
		// Posts the form parameters from toHttpParam, not the JSON from toJSONObject; both use the
		// key userId.
		List<NameValuePair> data = toHttpParam();		
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/yoosee";

		JsonObject result = postRequest(api_url, data);
		GetYooseeParameterResponse resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new GetYooseeParameterResponse();
			// A reply the response rejects becomes null, the same as no reply at all.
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
			obj.addProperty("userId", mUserId);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserId));		
		return params;
	}
}
