/*
 * Sends a user id, an email address and a verification code to the V2 bindemail endpoint and turns
 * the JSON reply into a BindEmailResponse. toJSONObject and toHttpParam use the same three keys:
 * userId, email and code. sendRequest posts only the form-field version built by toHttpParam. A
 * missing reply and a reply the response cannot parse both give null.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindEmailRequest extends RequestBase {

	private String mUserId = null;
	private String mEmail = null;
	private String mVerifyCode = null;
	
	public BindEmailRequest(String user_id,String email,String verify_code)
	{
		super(31);
		mUserId = user_id;
		mEmail = email;
		mVerifyCode = verify_code;
	}
	
	@Override
	public ResponseBase sendRequest() 
	{
		BindEmailResponse resp = null;
		List<NameValuePair> data = toHttpParam();
		
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/bindemail";
		JsonObject result = this.postRequest( api_url, data );
		
		if( result == null ){
			resp = null;
		}
		else{
			resp = new BindEmailResponse();
			if( resp.fromJSONObject(result) == false ){
				resp = null;
			}
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject(){
		// The JSON form starts from a new empty object, so it includes nothing the base class's
		// toJSONObject would add.
		JsonObject obj = new JsonObject();
		if( obj != null ){
			obj.addProperty("userId", mUserId );
			obj.addProperty("email", mEmail );
			obj.addProperty("code", mVerifyCode );
		}
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		NameValuePair userid = new BasicNameValuePair( "userId", mUserId );
		params.add(userid);
		NameValuePair email = new BasicNameValuePair( "email", mEmail );
		params.add(email);
		NameValuePair code = new BasicNameValuePair( "code", mVerifyCode );
		params.add(code);
		return params;
	}
}
