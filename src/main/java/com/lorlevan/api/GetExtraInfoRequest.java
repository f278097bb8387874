/*
 * Requests a user's extra profile details by user id. sendRequest posts a single userId pair to
 * the V2 user/extrainfo path and returns a GetExtraInfoResponse. It returns null when the post
 * yields nothing or fromJSONObject returns false.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>Description: 获取用户额外信息</p>
 *
 * @see {@link GetExtraInfoResponse}
 */


public class GetExtraInfoRequest extends RequestBase {

    public GetExtraInfoRequest(String user_id) {

        super(34);
        // This runs after the field's null initializer, so the id passed in is what remains.
        mUserId = user_id;
    }

    // 用户id
    private String mUserId = null;

    /**
     * 发送获取用户额外信息的请求
     *
     * @see com.lorlevan.api.RequestBase#sendRequest()
     */
    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        // Uses the V2 path layout, not an Api.aspx method query.
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/extrainfo";
        JsonObject result = this.postRequest(api_url, data);
        GetExtraInfoResponse resp;

        if (result == null) resp = null;
        else {
            resp = new GetExtraInfoResponse();

            if (!resp.fromJSONObject(result)) resp = null;
        }

        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        // Starts from a new empty object instead of the base object, so the result holds only
        // userId.
        JsonObject obj = new JsonObject();

        if (obj != null) {
            obj.addProperty("userId", mUserId);
        }

        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", mUserId));
        return params;
    }
}
