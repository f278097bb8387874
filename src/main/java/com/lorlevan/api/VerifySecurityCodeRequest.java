/*
 * Sends a user id, an integer type and a security code as form parameters to the V1 Code_Validate
 * method. It turns the JSON reply into a VerifySecurityCodeResponse, or returns null when there is
 * no reply or parsing fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VerifySecurityCodeRequest  extends RequestBase{
	private String mUserId 		= null;
	private int    mType		= 1;
	private String mSecurityCode	  = null;

	public VerifySecurityCodeRequest(String userid, int type, String security_code) {
		super(15);
		mUserId 			= userid;
		mType 	    		= type;
		mSecurityCode		= security_code;
	}					
	
	@Override
	public ResponseBase sendRequest() {
		ResponseBase resp		= null;
		
		List<NameValuePair> data = toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=Code_Validate";
		JsonObject result = postRequest(api_url, data);
		if (result != null) {
			resp = new VerifySecurityCodeResponse();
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
			// The JSON form keys the user as userid, while toHttpParam, which sendRequest actually
			// posts, uses userId.
			obj.addProperty("userid", mUserId);
			obj.addProperty("type", 	mType);
			obj.addProperty("code", 	mSecurityCode);
		}
		
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam() {
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 
		 params.add(new BasicNameValuePair("userId", mUserId));
		 // Form values are strings, so the int is concatenated onto an empty string; for example,
		 // type 2 is sent as "2".
		 params.add(new BasicNameValuePair("type", "" + mType));
		 params.add(new BasicNameValuePair("code", mSecurityCode));
		 
		 return params;
	}
}
