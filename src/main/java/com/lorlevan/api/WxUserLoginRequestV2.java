/*
 * Exchanges an app id and an authorization code for a login by posting them as authCode and appId
 * to the v2 wxlogin endpoint. Any JSON reply is parsed into a ThirdPartUserLoginResponseV2, and
 * null is returned when no reply arrives or parsing fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WxUserLoginRequestV2  extends RequestBase {

	private String mWxCode 		= null;
	private String mWxAppId 	= null;
	

	public WxUserLoginRequestV2(String wx_app_id, String wx_code) {
		super(38);
		
		// The constructor takes the app id first and the code second, the reverse of the field
		// order, so callers must pass arguments in that order.
		mWxCode 			= wx_code;
		mWxAppId			= wx_app_id;
	}					
	
	@Override
	public ResponseBase sendRequest() {
		ResponseBase resp 		= null;
		
		String api_url			= ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/wxlogin";
		
		List<NameValuePair> data = toHttpParam();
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
			obj.addProperty("authCode",	mWxCode);
			obj.addProperty("appId",	mWxAppId);
			
		}
		
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam() {
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 
		 params.add(new BasicNameValuePair("authCode", mWxCode));
		 params.add(new BasicNameValuePair("appId", mWxAppId));
		 
		 return params;
	}

}
