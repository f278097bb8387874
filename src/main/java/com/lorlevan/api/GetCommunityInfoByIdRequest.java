/*
 * Asks the server for one community by id. sendRequest posts a single communityId pair to the
 * GetCommunityById method and wraps the reply in a GetCommunityInfoByIdResponse. It returns null
 * when the post returns nothing or when fromJSONObject returns false. The community itself is
 * parsed later, when getCommunityInfo is called on that response.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>Description: 通过community id获取一个主题 </p>
 *
 * @see {@link GetCommunityInfoByIdResponse}
 */


public class GetCommunityInfoByIdRequest extends RequestBase {

    public GetCommunityInfoByIdRequest(String community_uuid) {
        super(22);
        mCommunityUUID = community_uuid;
    }


    /**
     * This null initializer runs right after super returns and before the constructor body, so the
     * id assigned there is the value kept.
     */
    private String mCommunityUUID = null;

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.RequestBase#sendRequest()
     */
    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        String api_url = ServerParameter.API_BASE + ServerParameter.API_VERSION + "/Api.aspx?method=GetCommunityById";
        JsonObject result = this.postRequest(api_url, data);
        GetCommunityInfoByIdResponse resp;

        if (result == null)
            resp = null;
        else {
            resp = new GetCommunityInfoByIdResponse();
            if (!resp.fromJSONObject(result)) {
                resp = null;
            }
        }

        return resp;
    }

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("communityId", mCommunityUUID));
        return params;
    }

}
