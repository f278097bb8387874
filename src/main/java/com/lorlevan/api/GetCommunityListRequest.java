/*
 * Requests the communities of one area, named by province, city and area text. sendRequest posts
 * those three pairs to the V2 getcommunitybyareaname path. It reuses GetCommunityResponse to parse
 * the array reply and returns null when the post yields nothing or parsing returns false.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>Description: 得到一个城市的社区列表</p>
 *
 * @see {@link GetCommunityResponse}
 */


public class GetCommunityListRequest extends RequestBase {

	/**
	 * toHttpParam sends these as they are; the constructor stores them without checking for null
	 * or empty values.
	 */
	private String province = null;
	private String city = null;
	private String area = null;

    public GetCommunityListRequest(String province,String city,String area) {
        super(31);
        this.province = province;
        this.city = city;
        this.area = area;
    }

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.RequestBase#sendRequest()
     */
    @Override
    public ResponseBase sendRequest() {
        List<NameValuePair> data = toHttpParam();
        // Unlike the other requests here, this one uses API_VERSION_V2 and a path, not an Api.aspx
        // method query.
        String api_url = ServerParameter.API_BASE
                + ServerParameter.API_VERSION_V2
                + "/user/getcommunitybyareaname";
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

    @Override
    public List<NameValuePair> toHttpParam() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("province", province));
        params.add(new BasicNameValuePair("city", city));
        params.add(new BasicNameValuePair("area", area));
        return params;
    }

}
