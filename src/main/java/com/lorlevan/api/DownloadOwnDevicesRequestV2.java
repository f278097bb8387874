/*
 * Asks the V2 Devices endpoint for a user's devices by posting the user id as the single form
 * field userId. The reply is parsed into a DownloadOwnDevicesResponseV2, or null is returned when
 * no JSON comes back or it fails to parse. toJSONObject adds the same id to the base class's JSON
 * object, but sendRequest does not use it.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownloadOwnDevicesRequestV2 extends RequestBase {

	private String mUserId;
	
	public DownloadOwnDevicesRequestV2(String user_id)
	{
		super(17);
		mUserId = user_id;
	}
	
	@Override
	public ResponseBase sendRequest()
	{
		DownloadOwnDevicesResponseV2 resp = null;
		
		List<NameValuePair> data = toHttpParam();

		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/Devices";
		JsonObject result = this.postRequest( api_url, data );
		
		if( result == null ){
			resp = null;
		}
		else{
			resp = new DownloadOwnDevicesResponseV2();
			if( resp.fromJSONObject(result) == false ){
				resp = null;
			}
		}
		return resp;

	}
	
	@Override
	public JsonObject toJSONObject()
	{
		JsonObject obj = super.toJSONObject();
		if( obj != null  ){
			obj.addProperty("userId", mUserId);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam(){
		// Built without the base class's parameters, so the request carries only userId.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair userid = new BasicNameValuePair( "userId", mUserId );
		params.add(userid);
		return params;
	}
}
