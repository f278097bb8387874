/*
 * Holds the reply for a single community and builds a GetCommunityResponse.CommunityInfo from it
 * on demand. The reply is accepted through the inherited fromJSONObject. The data object is parsed
 * only when getCommunityInfo is called, and each call builds a new record.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonObject;
import com.garsator.logger.Logger;

/**
 * <p>Description: 通过主题id获取主题信息回应</p>
 */


public class GetCommunityInfoByIdResponse extends ResponseBase {

    private static final String TAG = "GetCommunityInfoByIdResponse";

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.ResponseBase#getData()
     */
    @Override
    public String getData() {
        return null;
    }

    public GetCommunityResponse.CommunityInfo getCommunityInfo() {
        if (super.getDataObj() == null) {
            return null;
        }
        GetCommunityResponse.CommunityInfo cominfo;
        // The data node must be a JSON object; Gson throws if it is an array or a primitive.
        JsonObject cominfo_json = super.getDataObj().getAsJsonObject();
        Logger.t(TAG).json(cominfo_json.toString());
        cominfo = new GetCommunityResponse.CommunityInfo();

        cominfo.mUUID = GetJsonKey.getJsonKeyAsString(cominfo_json, "Id");
        cominfo.mTitle = GetJsonKey.getJsonKeyAsString(cominfo_json, "Title");
        cominfo.mAddress = GetJsonKey.getJsonKeyAsString(cominfo_json, "Address");
        cominfo.mSummary = GetJsonKey.getJsonKeyAsString(cominfo_json, "Summary");
        cominfo.mImageUrl = GetJsonKey.getJsonKeyAsString(cominfo_json, "ImageUrl");
        cominfo.mWebUrl = GetJsonKey.getJsonKeyAsString(cominfo_json, "WebUrl");
        cominfo.mContact = GetJsonKey.getJsonKeyAsString(cominfo_json, "Contact");
        cominfo.mContactPhone = GetJsonKey.getJsonKeyAsString(cominfo_json, "ContactPhone");

        // Id, Title, Contact and ContactPhone must all be non-empty, or the record is discarded
        // and null is returned. Address, Summary, ImageUrl and WebUrl may be null.
        if (cominfo.mUUID == null || cominfo.mUUID.isEmpty() ||
            cominfo.mTitle == null || cominfo.mTitle.isEmpty() ||
            cominfo.mContact == null || cominfo.mContact.isEmpty() ||
            cominfo.mContactPhone == null || cominfo.mContactPhone.isEmpty()) {
            // 解析小区数据出错
            Log.d("debug", "get community info response, cominfo something wrong!");
            return null;
        }

        return cominfo;
    }

}
