/*
 * Parses a reply listing communities into CommunityInfo records. Once ResponseBase.fromJSONObject
 * succeeds and getIsSuccess is true, each data array element becomes a record with its id, title,
 * address, summary, image link and web link. Records without an Id or Title are logged and
 * dropped. GetCommunityInfoByIdResponse fills the same CommunityInfo type for a single community
 * and also sets the contact fields.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsator.logger.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: 通过城市id获取主题信息回应</p>
 */


public class GetCommunityResponse extends ResponseBase {

    /**
     * The fixed serialVersionUID lets serialized instances still be read after compatible field
     * changes. Changing the value stops older serialized copies from being read back.
     */
    public static class CommunityInfo implements Serializable {

        private static final long serialVersionUID = 7015705069777230840L;
        // 小区的详细信息
        public String mUUID;
        public String mTitle;
        public String mAddress;
        public String mSummary;
        public String mImageUrl;
        public String mWebUrl;
        // 所属物业的信息
        public String mPropertyUUID;
        public String mPropertyTitle;
        // 联系人信息
        public String mContact;
        public String mContactPhone;
    }

    /**
     * Null until a successful parse. It stays null when the reply's success flag is false, even
     * though fromJSONObject returns true.
     */
    List<CommunityInfo> mCommunityList = null;

    public List<CommunityInfo> getCommunityList() {
        return mCommunityList;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lorlevan.api.ResponseBase#fromJSONObject(com.google.gson.JsonObject)
     */
    @Override
    public boolean fromJSONObject(JsonObject jsonobj) {
        boolean ret = true;
        // Logs the full reply before ResponseBase checks it, so jsonobj must be non-null.
        Logger.t("GetCommunityResponse").json(jsonobj.toString());
        if (super.fromJSONObject(jsonobj)) {
            // parse json obj data
            if (getIsSuccess()) {
                // 返回数据有效
                JsonArray community_list = super.getDataObj()
                                                .getAsJsonArray();
                mCommunityList = new ArrayList<CommunityInfo>();
                for (int i = 0; i < community_list.size(); i++) {
                    CommunityInfo community = new CommunityInfo();
                    JsonObject community_json = community_list.get(i)
                                                              .getAsJsonObject();
                    community.mUUID =
                            GetJsonKey.getJsonKeyAsString(community_json,
                                                          "Id");
                    community.mTitle =
                            GetJsonKey.getJsonKeyAsString(community_json,
                                                          "Title");
                    community.mAddress =
                            GetJsonKey.getJsonKeyAsString(community_json,
                                                          "Address");
                    community.mSummary =
                            GetJsonKey.getJsonKeyAsString(community_json,
                                                          "Summary");
                    community.mImageUrl =
                            GetJsonKey.getJsonKeyAsString(community_json,
                                                          "ImageUrl");
                    community.mWebUrl =
                            GetJsonKey.getJsonKeyAsString(community_json,
                                                          "WebUrl");

                    // Only Id and Title are required. An element with both but no Address is kept
                    // with mAddress null. An element with an empty Title is logged and skipped.
                    if (community.mUUID == null ||
                        community.mUUID.isEmpty() ||
                        community.mTitle == null ||
                        community.mTitle.isEmpty()) {
                        // 解析小区数据出错
                        Log.e("debug",
                              "get community response, cominfo something wrong!");
                    } else
                        mCommunityList.add(community);
                }// for
            }// if
        }// if
        else
            ret = false;
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see com.lorlevan.api.ResponseBase#getData()
     */
    @Override
    public String getData() {
        // Gson throws when the data node is not an array.
        return super.getDataObj()
                    .getAsJsonArray()
                    .toString();
    }

}
