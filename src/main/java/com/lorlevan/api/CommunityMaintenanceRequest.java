/*
 * Submits a maintenance request with an attached image. The user id, community id, request type,
 * title and comment go into a JSON object, and multipartRequest sends it together with the file at
 * the stored image path. The reply becomes a CommunityMaintenanceResponse, or null when no JSON
 * comes back or it fails to parse. toJSONObject builds a separate, smaller object on top of the
 * base class's JSON, and sendRequest does not use it.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

public class CommunityMaintenanceRequest extends RequestBase
{
	private String mUserID = null;
	private String mCommunityUUID = null;
	private int mRequestType = 0;
	private String mRequestTitle = null;
	private String mRequestComment = null;
	private String mImagePath = null;
	
	public CommunityMaintenanceRequest(String user_id, String community_uuid,int request_type,String request_title,String request_comment,String image_path)
	{
		super(35);
		mUserID = user_id;
		mCommunityUUID = community_uuid ;
		mRequestType = request_type;
		mRequestTitle = request_title;
		mRequestComment = request_comment;
		mImagePath = image_path;
	}

	@Override
	public ResponseBase sendRequest()
	{
		CommunityMaintenanceResponse resp = null;
		
		// The payload is assembled here directly rather than through toJSONObject, so a field
		// rename must be made in this method to reach the server.
		JsonObject data = new JsonObject();
		data.addProperty("userid", mUserID );
		data.addProperty("community_id", mCommunityUUID );
		data.addProperty("request_type", mRequestType );
		data.addProperty("request_title", mRequestTitle );
		data.addProperty("request_comment", mRequestComment );

		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/maintenance";
		// The MIME type is fixed to image/jpeg for every upload sent by this request.
		String mime_type = "image/jpeg";
		JsonObject result = this.multipartRequest(api_url, data, mImagePath, mime_type);
		
		if( result == null ){
			resp = null;
		}
		else{
			resp = new CommunityMaintenanceResponse();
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
			obj.addProperty("userid", mUserID );
			obj.addProperty("request_type", mRequestType );
			obj.addProperty("request_comment", mRequestComment );
		}
		return obj;
	}
}
