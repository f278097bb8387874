/*
 * Requests one user's visitor list. It posts a JSON body to the V2 VisitorsByUserId endpoint and
 * parses the reply into a GetVisitorsByUserIdResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

public class GetVisitorsByUserIdRequest extends RequestBase {
	
	private String mUserId = null;
	
	public GetVisitorsByUserIdRequest(String user_id) {
		super(2);
		mUserId = user_id;
	}
	
	@Override
	public ResponseBase sendRequest() {
		// Unlike the form-encoded requests, this one sends the JSON from toJSONObject, which adds
		// userID to whatever the base object already holds.
		JsonObject data = toJSONObject();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/VisitorsByUserId";
		
		JsonObject result = postRequest(api_url, data);
		GetVisitorsByUserIdResponse resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new GetVisitorsByUserIdResponse();
			// A reply the response cannot parse is returned as null, the same as no reply at all.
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
			obj.addProperty("userID", mUserId);
		}
		return obj;
	}
}
