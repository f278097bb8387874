/*
 * Requests the communities under one id. The constructor calls it a city id, but it is sent under
 * the areaId key. sendRequest posts that single pair to the GetCommunity method and parses the
 * reply with GetCommunityResponse. It returns null when the post returns nothing or parsing
 * returns false.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>Description: 通过城市id获取主题 </p>
 *
 * @see {@link GetCommunityResponse}
 */


public class GetCommunityRequest extends RequestBase {

    public GetCommunityRequest(String city_uuid) {
        super(8);
        mCityUUID = city_uuid;
    }


    /**
     * The constructor assigns this after the null initializer has run, so it holds the id that was
     * passed in.
     */
    private String mCityUUID = null;

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.RequestBase#sendRequest()
     */
    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetCommunity";
        JsonObject result = this.postRequest(api_url, data);
        GetCommunityResponse resp;

        if (result == null) resp = null;
        else {
            resp = new GetCommunityResponse();
            if (!resp.fromJSONObject(result)) {
                resp = null;
            }
        }

        return resp;
    }

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.RequestBase#toJSONObject()
     */
    @Override
    public JsonObject toJSONObject() {
        // Adds to the base object the same areaId key that toHttpParam uses. If the base object is
        // null, null is returned unchanged.
        JsonObject obj = super.toJSONObject();
        if (obj != null) {
            // add cityId obj
            obj.addProperty("areaId", mCityUUID);
        }
        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("areaId", mCityUUID));
        return params;
    }

}
