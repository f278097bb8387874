/*
 * Builds a request from a user id and a house id and posts them as form fields to the
 * ApplyForOwnerV2 method of the versioned API. It then turns the JSON reply into an
 * ApplyForOwnerResponse. toHttpParam extends the base class's parameter list, so any fields the
 * base adds go ahead of userId and hId.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApplyForOwnerRequest extends RequestBase
{
	private String mUserId = null;
	private String mHouseId = null;
	
	public ApplyForOwnerRequest(String userid,String houseid)
	{
		super(15);
		
		mUserId = userid;
		mHouseId = houseid;
	}
	
	@Override
	public ResponseBase sendRequest() 
	{
		ApplyForOwnerResponse resp = null;
		List<NameValuePair> data = toHttpParam();
		
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=ApplyForOwnerV2";
		JsonObject result = this.postRequest( api_url, data );
		
		// A null from postRequest and a false from fromJSONObject both end as a null return, so
		// callers must check for null and cannot tell the two cases apart.
		if( result == null ){
			resp = null;
		}
		else{
			resp = new ApplyForOwnerResponse();
			if( resp.fromJSONObject(result) == false ){
				resp = null;
			}
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject(){
		JsonObject obj = super.toJSONObject();
		if( obj != null ){
			obj.addProperty("userId", mUserId );
			obj.addProperty("hId", mHouseId );
		}
		return obj;
	}

	@Override
	public List<NameValuePair> toHttpParam()
	{
		List<NameValuePair> data = super.toHttpParam();
		data.add(new BasicNameValuePair("userId", mUserId));
		data.add(new BasicNameValuePair("hId", mHouseId));
		return data;
	}
}
