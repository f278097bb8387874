/*
 * Reports an ad click by posting the user id under the key id and the ad id under adId to the V2
 * AdClick endpoint, then parses the reply into a CilckAdResponse. toJSONObject and toHttpParam use
 * the same two keys, and sendRequest sends only the form fields. It returns null when no JSON
 * comes back or the reply fails to parse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CilckAdRequest extends RequestBase {

	private String mUserId = null;
	private String mAdId = null;

	public CilckAdRequest(String user_id, String ad_id)
	{
		super(39);
		mUserId = user_id;
		mAdId = ad_id;
	}
	@Override
	public ResponseBase sendRequest() {
		CilckAdResponse resp = null;
		List<NameValuePair> data = toHttpParam();
		
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/AdClick/";
		JsonObject result = this.postRequest( api_url, data );
		
		if( result == null ){
			resp = null;
		}
		else{
			resp = new CilckAdResponse();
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
			obj.addProperty("id", mUserId );
			obj.addProperty("adId", mAdId );
		}
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		NameValuePair userid = new BasicNameValuePair( "id", mUserId );
		params.add(userid);
		// The local named phone carries the ad id, sent under the key adId.
		NameValuePair phone = new BasicNameValuePair( "adId", mAdId );
		params.add(phone);
		return params;
	}
}
