/*
 * Requests the lock keys held by one user. sendRequest posts a single userId pair to the
 * GetLockKey method and parses the reply with GetKeyResponse. It returns null when the post
 * returns nothing or that response's fromJSONObject returns false.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>Description: API 获取用户钥匙信息 的请求</p>
 *
 * @see {@link GetKeyResponse}
 */


public class GetKeyRequest extends RequestBase {

    public GetKeyRequest(String user_id) {
        super(11);
        mUserID = user_id;
    }

    /**
     * The constructor's assignment runs after this null initializer, so the id passed in is kept.
     */
    private String mUserID = null;

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.RequestBase#sendRequest()
     */
    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetLockKey";
        JsonObject result = this.postRequest(api_url, data);
        GetKeyResponse resp;

        if (result == null)
            resp = null;
        else {
            resp = new GetKeyResponse();
            if (!resp.fromJSONObject(result)) {
                resp = null;
            }
        }

        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        // Adds to the base object the same userId key that toHttpParam sends. A null base object
        // is passed through unchanged.
        JsonObject obj = super.toJSONObject();
        if (obj != null) {
            // add userid field
            obj.addProperty("userId", mUserID);
        }
        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", mUserID));
        return params;
    }

}
