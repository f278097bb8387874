/*
 * Deletes visitors by posting a JSON body, with the user id under userID and the id list under
 * ids, to the V2 delVisitors endpoint. Unlike the form-field requests, it calls postRequest with a
 * JsonObject built by toJSONObject. It returns null when no reply arrives or parsing fails.
 */
package com.lorlevan.api;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.List;

public class DelVisitorsRequest extends RequestBase
{
	private String mUserId = null;
	private List<Integer> ids = null;
	
	public DelVisitorsRequest(String user_id,List<Integer> ids)
	{
		super(2);
		mUserId = user_id;
		this.ids = ids;
	}
	
	@Override
	public ResponseBase sendRequest()
	{
		DelVisitorsResponse resp = null;
		
		JsonObject data = toJSONObject();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/delVisitors";	
		JsonObject result = this.postRequest( api_url, data );
		
		if( result == null ){
			resp = null;
		}
		else{
			resp = new DelVisitorsResponse();
			if( resp.fromJSONObject(result) == false ){
				resp = null;
			}
		}
		return resp;
	}
	
	
	
	@Override
	public JsonObject toJSONObject(){
		JsonObject obj = new JsonObject();
		// Gson turns the Integer list into a JSON array, for example [3,7] for ids 3 and 7, and a
		// null list becomes JSON null.
		JsonElement data = new GsonBuilder().create().toJsonTree(this.ids);
		if( obj != null ){
			
			obj.addProperty("userID", mUserId );
			obj.add("ids", data);
		}
		return obj;
	}
}
