/*
 * Sends a user id, real name and id number as form parameters to the v2 /user/updateid endpoint
 * and parses the reply into an UpdateIdCardResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateIdCardRequest extends RequestBase {
	private String mUserId = null;
	private String mRealName = null;
	private String mIdNum = null;

	public UpdateIdCardRequest(String user_id, String real_name, String id_num) {
		super(33);
		mUserId = user_id;
		mRealName = real_name;
		mIdNum = id_num;
	}

	@Override
	public ResponseBase sendRequest() {
		UpdateIdCardResponse resp = null;
		List<NameValuePair> data = toHttpParam();
		String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/updateid";
		JsonObject result = postRequest(api_url, data);

		// Null means no reply or an unparsable one. A non-null response may still report failure
		// through getIsSuccess.
		if (result == null) {
			resp = null;
		} else {
			resp = new UpdateIdCardResponse();
			if (resp.fromJSONObject(result) == false) {
				resp = null;
			}
		}
		return resp;
	}

	@Override
	public JsonObject toJSONObject() {
		JsonObject obj = new JsonObject();
		if (obj != null) {
			obj.addProperty("userId", mUserId);
			obj.addProperty("name", mRealName);
			obj.addProperty("idNum", mIdNum);
		}

		return obj;
	}

	/**
	 * The real name goes out under "name" and the id number under "idNum", matching toJSONObject.
	 * The parameter order is userId, name, idNum.
	 */
	@Override
	public List<NameValuePair> toHttpParam() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", mUserId));
		params.add(new BasicNameValuePair("name", mRealName));
		params.add(new BasicNameValuePair("idNum", mIdNum));

		return params;
	}
}
