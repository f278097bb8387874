/*
 * Requests an SMS verification code. The user id, a numeric type and the receiving phone number
 * are posted as form fields to the V2 smscodesend endpoint, and the reply is parsed into a
 * PhoneCodeResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PhoneCodeRequest extends RequestBase {
	
	private String mUserId = null;
	private String mRecvPhone = null;
	private int mType = 0;
	
	public PhoneCodeRequest(String user_id, int type, String recv_phone) {
		super(1);
		// A null user_id is replaced with a fixed literal, so the userId field is always sent with
		// a value.
		if(user_id!=null)
			mUserId = user_id;
		else
			mUserId = "123";
		mType = type;
		mRecvPhone = recv_phone;
	}
	
	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = toHttpParam();		
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/smscodesend";

		JsonObject result = postRequest(api_url, data);
		PhoneCodeResponse resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new PhoneCodeResponse();
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject() {
		JsonObject obj = new JsonObject();
		if( obj != null ) {
			obj.addProperty("userId", mUserId);
			obj.addProperty("type", mType);		
			obj.addProperty("receiveNum", mRecvPhone);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserId));
		// The int type is sent as its decimal text; for example, 2 becomes "2".
		params.add(new BasicNameValuePair("type", ""+mType));
		params.add(new BasicNameValuePair("receiveNum", mRecvPhone));		
		return params;
	}
	
	

	/**
	 * Returns the receiving number exactly as it was passed to the constructor.
	 */
	public String getPhoneNumber() {
		return mRecvPhone;
	}
}
