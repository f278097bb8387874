/*
 * Requests the buildings of one community, sending its id as the form field "cId" and parsing the
 * reply into a GetBuildingResponse.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetBuildingRequest extends RequestBase {
    private String mCommunityUUID = null;

    public GetBuildingRequest(String community_uuid) {
        super(19);
        mCommunityUUID = community_uuid;
    }

    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetBuilding";
        GetBuildingResponse resp;
        // Null results when no JSON comes back or fromJSONObject rejects the reply.
        JsonObject result = postRequest(api_url, data);
        if (null == result)
            resp = null;
        else {
            resp = new GetBuildingResponse();
            if (!resp.fromJSONObject(result))
                resp = null;
        }
        return resp;
    }

    @Override
    public JsonObject toJSONObject() {
        JsonObject obj = super.toJSONObject();
        if (null != obj) {
            // Uses the same "cId" key as the form parameter, so both encodings carry the community
            // id under one name.
            obj.addProperty("cId", mCommunityUUID);
        }
        return obj;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("cId", mCommunityUUID));
        return params;
    }
}
