/*
 * Fetches one property's details by id. sendRequest posts the id as the form parameter pId to the
 * GetPropertyById endpoint. It returns a GetPropertyInfoResponse, or null when no reply comes back
 * or the base parse rejects it.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetPropertyInfoRequest extends RequestBase {
	
	private String mPropertyUUID = null;
	public GetPropertyInfoRequest(String property_uuid) {
		super(21);
		mPropertyUUID = property_uuid;
	}

	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetPropertyById";
		JsonObject result = this.postRequest(api_url, data);
		// The response is created first and discarded on either failure, so callers get either
		// null or a parsed reply.
		GetPropertyInfoResponse resp = new GetPropertyInfoResponse();
		if(result == null) {
			resp = null;
		} else if(!resp.fromJSONObject(result)) {
			resp = null;
		}
		return resp;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("pId", mPropertyUUID));
		return params;
	}
}
