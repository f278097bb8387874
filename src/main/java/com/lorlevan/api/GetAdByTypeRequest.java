/*
 * Asks the server for advertisements of one type, posting the type as the single form field "type"
 * and parsing the reply into a GetAdByTypeResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetAdByTypeRequest extends RequestBase {
    private String mAdType;

    public GetAdByTypeRequest(String type) {
        super(24);
        mAdType = type;
    }

    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        // Uses the older API version path, with the method named in the query string.
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetAdByType";
        GetAdByTypeResponse resp;
        // Returns null when nothing came back or the reply fails to parse; a parsed reply that
        // reports failure is still returned.
        JsonObject result = postRequest(api_url, data);
        if (null == result)
            resp = null;
        else {
            resp = new GetAdByTypeResponse();
            if (!resp.fromJSONObject(result))
                resp = null;
        }
        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        JsonObject obj = super.toJSONObject();
        if (null != obj) {
            obj.addProperty("type", mAdType);
        }
        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("type", mAdType));
        return params;
    }
}
