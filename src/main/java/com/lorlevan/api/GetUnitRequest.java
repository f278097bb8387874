/*
 * Fetches the units of one building. sendRequest posts the building id as the form parameter bId
 * to the GetUnit endpoint. It returns a GetUnitResponse, or null when no reply arrives or parsing
 * fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetUnitRequest  extends RequestBase {
	private String mBuildingUUID = null;
	
	public GetUnitRequest(String building_uuid) {
		super(9);
		mBuildingUUID = building_uuid;
	}

	@Override
	public ResponseBase sendRequest() {
		// The request is sent as form parameters; toJSONObject is not used on this path.
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetUnit";
		JsonObject result = this.postRequest(api_url, data);
		GetUnitResponse resp = new GetUnitResponse();
		if(result == null) {
			resp = null;
		} else if(!resp.fromJSONObject(result)) {
			resp = null;
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject() {
		// JSON version of the same bId field, added on top of the base body when the base returns
		// an object.
		JsonObject obj = super.toJSONObject();
		if(obj != null) {
			obj.addProperty("bId", mBuildingUUID);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("bId", mBuildingUUID));
		return params;
	}
}
