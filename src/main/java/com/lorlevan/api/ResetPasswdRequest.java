/*
 * Resets a password. A phone number, a verification code and the new password are posted as form
 * fields to the Api.aspx ResetPwd method, and the reply is parsed into a ResetPasswdResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResetPasswdRequest extends RequestBase {
	
	private String mReceiveNum = null;
	private String mVerifyCode = null;
	private String mNewPasswd = null;
	
	public ResetPasswdRequest(String receive_num, String verify_code, String new_passwd) {
		super(6);
		mReceiveNum = receive_num;
		mVerifyCode = verify_code;
		mNewPasswd = new_passwd;
	}
	
	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = toHttpParam();		
		// Like the password change, this uses the API_VERSION path with a method query parameter.
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=ResetPwd";	

		JsonObject result = postRequest(api_url, data);
		ResetPasswdResponse resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new ResetPasswdResponse();
			// A null result covers both a missing reply and one the response rejects.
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
			obj.addProperty("receiveNum", mReceiveNum);		
			obj.addProperty("code", mVerifyCode);
			obj.addProperty("npwd", mNewPasswd);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The keys are receiveNum, code and npwd; receiveNum is the same key PhoneCodeRequest uses
		// for the receiving phone.
		params.add(new BasicNameValuePair("receiveNum", mReceiveNum));		
		params.add(new BasicNameValuePair("code", mVerifyCode));
		params.add(new BasicNameValuePair("npwd", mNewPasswd));
		return params;
	}
}
