/*
 * Packs a user id, mobile id, phone number and entered code into a request and posts them to the
 * v2 phone-code endpoint. sendRequest builds form parameters through toHttpParam and posts them to
 * a URL built on ServerParameter.API_BASE. It wraps any JSON reply in a VerifyPhoneCodeResponseV2.
 * toJSONObject carries the same four keys, but sendRequest does not use it.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class VerifyPhoneCodeRequestV2  extends RequestBase{
	private String mUserId 		= null;
	private String mMobileId	= null;
	private String mPhoneNum	= null;
	private String mPhoneCode	= null;

	public VerifyPhoneCodeRequestV2(String userid, String mobileId, String phoneNum, String phoneCode) {
		super(28);
		mUserId 	= userid;
		mMobileId 	= mobileId;
		mPhoneNum 	= phoneNum;
		mPhoneCode	= phoneCode;
	}					
	
	@Override
	public ResponseBase sendRequest() {
		ResponseBase resp		= null;
		
		List<NameValuePair> data = toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/PhoneCode";
		JsonObject result = postRequest(api_url, data);
		if (result != null) {
			resp = new VerifyPhoneCodeResponseV2();
			// A null JSON reply and a failed fromJSONObject both leave resp null, so callers get
			// null in either case and cannot tell them apart.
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
			obj.addProperty("userId", mUserId);
			obj.addProperty("mobileId", mMobileId);
			obj.addProperty("phoneNum", mPhoneNum);
			obj.addProperty("code", mPhoneCode);
		}
		
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam() {
		 List<NameValuePair> params = new ArrayList<NameValuePair>();
		 
		 params.add(new BasicNameValuePair("userId", mUserId));
		 params.add(new BasicNameValuePair("mobileId", mMobileId));
		 params.add(new BasicNameValuePair("phoneNum", mPhoneNum));
		 params.add(new BasicNameValuePair("code", mPhoneCode));
		 
		 return params;
	}
}
