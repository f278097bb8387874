/*
 * Posts a user id and a house id as the form fields userId and hId to the CommunityValidate method
 * of the versioned API. The JSON reply is wrapped in a BindCommunityResponse, and the method
 * returns null when no reply arrives or the reply fails to parse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindCommunityRequest extends RequestBase
{
	private String mUserID = null;
	private String mHouseUUID = null;
	
	public BindCommunityRequest(String userid, String house_uuid)
	{
		super(10);
		mUserID = userid;
		mHouseUUID = house_uuid ;
	}

	@Override
	public ResponseBase sendRequest()
	{
		BindCommunityResponse resp = null;
		
		List<NameValuePair> data = toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=CommunityValidate";	
		JsonObject result = this.postRequest( api_url, data );
		
		if( result == null ){
			resp = null;
		}
		else{
			resp = new BindCommunityResponse();
			if( resp.fromJSONObject(result) == false ){
				resp = null;
			}
		}
		return resp;
	}

	@Override
	public List<NameValuePair> toHttpParam()
	{
		// The list is built from scratch without calling the base class's toHttpParam, so the
		// request carries exactly these two fields, in this order.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		NameValuePair userid = new BasicNameValuePair( "userId", mUserID );
		params.add(userid);
		
		NameValuePair hid = new BasicNameValuePair( "hId", mHouseUUID );
		params.add(hid);
		return params;
	}

}
