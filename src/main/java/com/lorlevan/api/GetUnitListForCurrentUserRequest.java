/*
 * Requests the units linked to a user. sendRequest posts a JSON body holding userId to the v2
 * UnitListForCurrentUser endpoint. It returns the parsed GetUnitListForCurrentUserResponse, or
 * null when there is no reply or parsing fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

public class GetUnitListForCurrentUserRequest extends RequestBase {
	private String mUserId = null;
	
	public GetUnitListForCurrentUserRequest(String user_id) {
		super(2);
		mUserId = user_id;
	}

	@Override
	public ResponseBase sendRequest() {
		JsonObject data = this.toJSONObject();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2+"/user/UnitListForCurrentUser";
		JsonObject result = this.postRequest(api_url, data);
		GetUnitListForCurrentUserResponse resp = new GetUnitListForCurrentUserResponse();
		if(result == null) {
			resp = null;
		} else if(!resp.fromJSONObject(result)) {
			resp = null;
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject() {
		// Starts from a new empty object rather than the base class body, so userId is the only
		// field sent.
		JsonObject obj = new JsonObject();
		if(obj != null) {
			obj.addProperty("userId", mUserId);
		}
		return obj;
	}
}
