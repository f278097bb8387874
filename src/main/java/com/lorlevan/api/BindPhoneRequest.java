/*
 * Sends a user id, a phone number and a verification code as form fields to the V2 bindphone
 * endpoint. The JSON reply is wrapped in a BindPhoneResponse, and the method returns null when
 * there is no reply or it fails to parse. Both encodings spell the user key as lowercase userid,
 * where the email binding uses userId. A key renamed in toJSONObject must also be renamed in
 * toHttpParam to keep the two encodings aligned.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindPhoneRequest extends RequestBase {

	private String mUserId = null;
	private String mPhone = null;
	private String mVerifyCode = null;

	public BindPhoneRequest(String user_id, String phone_num,String verify_code)
	{
		super(39);
		mUserId = user_id;
		mPhone = phone_num;
		mVerifyCode = verify_code;
	}
	@Override
	public ResponseBase sendRequest() {
		BindPhoneResponse resp = null;
		List<NameValuePair> data = toHttpParam();
		
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/bindphone";
		JsonObject result = this.postRequest( api_url, data );
		
		if( result == null ){
			resp = null;
		}
		else{
			resp = new BindPhoneResponse();
			if( resp.fromJSONObject(result) == false ){
				resp = null;
			}
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject(){
		JsonObject obj = new JsonObject();
		if( obj != null ){
			obj.addProperty("userid", mUserId );
			obj.addProperty("phone", mPhone );
			obj.addProperty("code", mVerifyCode );
		}
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam()
	{
		// Built without the base class's parameters, so the body holds only userid, phone and
		// code, in that order.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		NameValuePair userid = new BasicNameValuePair( "userid", mUserId );
		params.add(userid);
		NameValuePair phone = new BasicNameValuePair( "phone", mPhone );
		params.add(phone);
		NameValuePair code = new BasicNameValuePair( "code", mVerifyCode );
		params.add(code);
		return params;
	}
}
