/*
 * Builds and sends the request asking the server to email a verification code. It posts user id,
 * type and receiving address as form fields and returns the parsed EmailCodeResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EmailCodeRequest extends RequestBase {
    private String mUserId = null;
    private String mRecvEmail = null;
    private int mType = 0;

    /**
     * Type 1 sends the receiving email as the user id, and types 2 and 4 use user_id as given,
     * even when null. Any other type uses user_id, or the text "empty" when it is null; for type 3
     * with a null user_id, mUserId becomes "empty".
     */
    public EmailCodeRequest(String user_id, int type, String recv_email) {
        super(2);
        if (1 == type)
            mUserId = recv_email;
        else if (4 == type)
            mUserId = user_id;
        else if (2 == type)
            mUserId = user_id;
        else if (user_id != null)
            mUserId = user_id;
        else
            mUserId = "empty";
        mType = type;
        mRecvEmail = recv_email;
    }

    public String getEmail() {
        return mRecvEmail;
    }

    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION_V2 + "/user/emailcodesend";
        EmailCodeResponse resp;

        // Null comes back when the post yields no JSON or the reply fails to parse.
        JsonObject result = postRequest(api_url, data);
        if (null == result)
            resp = null;
        else {
            resp = new EmailCodeResponse();
            if (!resp.fromJSONObject(result))
                resp = null;
        }
        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        JsonObject obj = super.toJSONObject();
        if (null != obj) {
            obj.addProperty("userID", mUserId);
            obj.addProperty("type", mType);
            obj.addProperty("receiveNum", mRecvEmail);
        }
        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userId", mUserId));
        params.add(new BasicNameValuePair("type", "" + mType));
        params.add(new BasicNameValuePair("receiveNum", mRecvEmail));
        return params;
    }
}
