/*
 * Submits user feedback. The user id, title and text are posted as form parameters to the V2
 * Feedback endpoint, and the reply is parsed by HelpFeedbackResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HelpFeedbackRequest extends RequestBase {
	
	private String mUserID = null;
	private String title = null;
	private String text = null;
	
	public HelpFeedbackRequest(String user_id, String requet_title, String request_text) {
		super(40);
		mUserID = user_id;
		title = requet_title;
		text = request_text;
		
	}
	
	@Override
	public ResponseBase sendRequest() {
		List<NameValuePair> data = toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/Feedback";	

		JsonObject result = postRequest(api_url, data);
		HelpFeedbackResponse resp = null;
		if(result==null)
			resp = null;
		else {
			resp = new HelpFeedbackResponse();
			if(!resp.fromJSONObject(result)) {
				resp = null;
			}
		}
		return resp;
	}
	
	@Override
	public JsonObject toJSONObject() {
		// Builds a new object rather than extending the base one, so only the three feedback
		// fields appear in it.
		JsonObject obj = new JsonObject();
		if( obj != null ) {
			obj.addProperty("id", mUserID);
			obj.addProperty("title", title);
			obj.addProperty("text", text);			
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The user id is sent under the key id, not userId as in several other requests; title and
		// text follow under their own keys.
		params.add(new BasicNameValuePair("id", mUserID));		
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("text", text));		
		return params;
	}
}
