/*
 * Asks the update server whether a newer build of a given package exists. sendRequest builds the
 * JSON body, sends it with a GET to a URL that embeds the package name, and wraps the reply in a
 * GetNewVersionResponse. It returns null if the body cannot be built, no reply comes back, or
 * parsing fails.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetNewVersionRequest extends RequestBase {
	
	private String mPkgName = null;
	public GetNewVersionRequest(String pakageName) {
		super(18);
		mPkgName = pakageName;
	}

	@Override
	public ResponseBase sendRequest() {
		JsonObject data = this.toJSONObject();
		if(data == null)
			return null;
		
		String api_url = ServerParameter.API_UPDATE_BASE + "/0.1/apps/android/" + mPkgName + "/update";
		JsonObject result = this.getRequest(api_url, data);
		if(result == null)
			return null;
		GetNewVersionResponse resp = new GetNewVersionResponse();
		if(!resp.fromJSONObject(result))
			return null;
			
		return resp;
	}

	@Override
	public JsonObject toJSONObject() {
		JsonObject obj = super.toJSONObject();
		if(obj != null) {
			// Adds the package name to whatever body the base class builds, and only when the base
			// returns an object.
			obj.addProperty("package", mPkgName);
		}
		return obj;
	}
	
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Form-parameter version of the same package field; sendRequest itself sends the JSON
		// body.
		params.add(new BasicNameValuePair("package", mPkgName));
		return params;
	}
}
