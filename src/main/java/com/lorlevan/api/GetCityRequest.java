/*
 * Fetches the city list. sendRequest posts the inherited toHttpParam pairs to the GetCity method
 * and parses the reply into a GetCityResponse. It returns null when the post yields nothing or
 * when fromJSONObject returns false.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 获取城市信息(城市列表)
 *
 * @see {@link GetCityResponse}
 */
public class GetCityRequest extends RequestBase {

    public GetCityRequest() {
        super(7);
    }

    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetCity";
        JsonObject result = this.postRequest(api_url, data);
        GetCityResponse resp;

        if (result == null)
            resp = null;
        else {
            resp = new GetCityResponse();
            if (!resp.fromJSONObject(result)) {
                resp = null;
            }
        }

        return resp;
    }

    /**
     * Adds no fields of its own. sendRequest posts the toHttpParam pairs, not this object.
     */
    @Override
    public JsonObject toJSONObject() {
        JsonObject obj = super.toJSONObject();
        return obj;
    }

}
