/*
 * Looks up a user by card number. The constructor's value, kept in mUserId, is sent as CardNum:
 * sendRequest posts it as a form parameter to the GetUserByCardNum endpoint. It returns the parsed
 * GetUserByCardNumResponse, or null when no reply comes or parsing fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetUserByCardNumRequest extends RequestBase {
	private String mUserId = null;
	
	public GetUserByCardNumRequest(String user_id) {
		super(14);
		mUserId = user_id;
	}

	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = this.toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetUserByCardNum";
		JsonObject result = this.postRequest(api_url, data);
		GetUserByCardNumResponse resp = new GetUserByCardNumResponse();
		if(result == null) {
			resp = null;
		} else if(!resp.fromJSONObject(result)) {
			resp = null;
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject() {
		// JSON version of CardNum, added to the base body; sendRequest uses the form parameters
		// instead.
		JsonObject obj = super.toJSONObject();
		if(obj != null) {
			obj.addProperty("CardNum", mUserId);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("CardNum", mUserId));
		return params;
	}
}
