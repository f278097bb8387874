/*
 * Turns a server reply into a list of buildings, each with an Id, a Title and an optional Tag.
 * fromJSONObject first lets ResponseBase.fromJSONObject accept the reply, then walks the data
 * array when getIsSuccess is true. getBuildingList exposes the kept entries, and getData returns
 * the raw array as JSON text.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: api提供的获取某一Unit的下单元信息</p>
 */


public class GetBuildingResponse extends ResponseBase {
    public static class BuildingInfo implements Serializable {

        private static final long serialVersionUID = 3860255764664592552L;
        // building的详细信息
        public String mUUID;
        public String mTitle;
        public String mTag;
    }

    /**
     * Stays null until a successful parse. A reply whose success flag is false leaves it null
     * while fromJSONObject still returns true, so callers must check getIsSuccess or null before
     * use.
     */
    private List<BuildingInfo> mBuildingList = null;

    public List<BuildingInfo> getBuildingList() {
        return mBuildingList;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.lorlevan.api.ResponseBase#fromJSONObject(com.google.gson.JsonObject)
     */
    @Override
    public boolean fromJSONObject(JsonObject jsonobj) {
        boolean ret = true;
        if (super.fromJSONObject(jsonobj)) {
            // parse json obj data
            if (getIsSuccess()) {
                // 返回数据有效
                JsonArray building_list = super.getDataObj()
                                               .getAsJsonArray();
                // A new list is made on each parse, so calling fromJSONObject again replaces the
                // earlier result instead of adding to it.
                mBuildingList = new ArrayList<BuildingInfo>();
                for (int i = 0; i < building_list.size(); i++) {
                    BuildingInfo building = new BuildingInfo();
                    JsonObject building_json = building_list.get(i)
                                                            .getAsJsonObject();
                    building.mUUID = GetJsonKey.getJsonKeyAsString(building_json,
                                                                   "Id");
                    building.mTitle = GetJsonKey.getJsonKeyAsString(building_json,
                                                                    "Title");
                    building.mTag = GetJsonKey.getJsonKeyAsString(building_json,
                                                                  "Tag");
                    // An entry with a missing, JSON-null or empty Id or Title is logged and
                    // dropped; the whole parse does not fail. For example, an array of three
                    // entries where the second lacks Title gives a two-entry list. Tag may stay
                    // null.
                    if (building.mUUID == null || building.mUUID.isEmpty() ||
                        building.mTitle == null || building.mTitle.isEmpty()) {
                        // 解析单元数据出错
                        Log.e("debug",
                              "get building response, resolve one building information wrong!");
                    } else
                        mBuildingList.add(building);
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
        // Assumes the data node is an array; Gson's getAsJsonArray throws IllegalStateException
        // otherwise.
        return super.getDataObj()
                    .getAsJsonArray()
                    .toString();
    }

}
