/*
 * Requests the houses, by floor and number, under one unit id. sendRequest posts a single uId pair
 * to the GetHouse method and parses the reply with GetHouseResponse. It returns null when the post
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
 * <p>Description: 通过单元id获取房号</p>
 *
 * @see {@link GetHouseResponse}
 */

public class GetHouseRequest extends RequestBase {

    public GetHouseRequest(String unit_uuid) {
        super(20);
        mUnitUUID = unit_uuid;
    }

    /**
     * The constructor sets this after the null initializer runs, so it holds the id that was
     * passed in.
     */
    private String mUnitUUID = null;

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.RequestBase#sendRequest()
     */
    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetHouse";
        JsonObject result = this.postRequest(api_url, data);
        GetHouseResponse resp;

        if (result == null)
            resp = null;
        else {
            resp = new GetHouseResponse();

            if (!resp.fromJSONObject(result)) {
                resp = null;
            }
        }

        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        // Adds the uId key that toHttpParam also sends. A null base object is returned unchanged.
        JsonObject obj = super.toJSONObject();

        if (obj != null) {
            // add uId obj
            obj.addProperty("uId", mUnitUUID);
        }

        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uId", mUnitUUID));
        return params;
    }
}
