/*
 * Logs in through a third-party account by posting its uid, access token, refresh token and a
 * fixed os value to the v2 wblogin endpoint. sendRequest posts the form parameters from
 * toHttpParam. A JSON reply is parsed into a ThirdPartUserLoginResponseV2, the same response type
 * that WxUserLoginRequestV2 produces. Null comes back when no JSON arrives or parsing fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WbUserLoginRequestV2	 extends RequestBase {

	private String mWbUID 			= null;
	private String mAccessToken 	= null;
	private String mRefreshToken	= null;

	public WbUserLoginRequestV2(String uid, String access_token, String refresh_token) {
		super(37);
		
		mWbUID         		= uid;
		mAccessToken		= access_token;
		mRefreshToken		= refresh_token;
	}					
	
	@Override
	public ResponseBase sendRequest() {
		ResponseBase resp 		= null;
		
		List<NameValuePair> data = toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/wblogin";
		JsonObject result = postRequest(api_url, data);
	
		if (result != null) {
			resp = new ThirdPartUserLoginResponseV2();
			if (resp.fromJSONObject(result) == false) {
				resp = null;
			}
		}
		 
		return resp;
	}

	@Override
	public JsonObject toJSONObject() {	
		JsonObject obj = new JsonObject();
		
		if (obj != null) {
			obj.addProperty("uid", 			mWbUID);
			obj.addProperty("accessToken",	mAccessToken);
			obj.addProperty("refreshToken",	mRefreshToken);
			obj.addProperty("os",			"android");
		}
		
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam() {
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 
		 params.add(new BasicNameValuePair("uid", 			mWbUID));
		 params.add(new BasicNameValuePair("accessToken", 	mAccessToken));
		 params.add(new BasicNameValuePair("refreshToken",	mRefreshToken));
		 // The os pair is a constant added in both the JSON and the form versions, so it is always
		 // sent even though the constructor takes no platform value.
		 params.add(new BasicNameValuePair("os", 			"android"));
		 
		 return params;
	}

}
