/*
 * Parses a city-list reply into CityInfo records, each pairing a city with its province and area
 * ids and names. Once ResponseBase.fromJSONObject succeeds and getIsSuccess is true, each element
 * of the data array is read field by field. An element is kept only when all seven fields are
 * present and non-empty. getCityList returns the kept records; getData returns the raw array as
 * JSON text.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: API 获取城市信息(城市列表)的回应</p>
 * <p/>
 * <p>把json数据转换为城市信息{@link GetCityResponse.CityInfo}</p>
 */


public class GetCityResponse extends ResponseBase {

    /**
     * 城市信息
     */
    public static class CityInfo {

        public String mUUID;
        public String mCityID;
        public String mCityName;
        public String mProvinceID;
        public String mProvinceName;
        public String mAreaID;
        public String mAreaName;
    }

    /**
     * Package-private and null until a successful parse. An unsuccessful reply leaves it null even
     * though fromJSONObject returns true.
     */
    List<CityInfo> mCityList = null;

    public List<CityInfo> getCityList() {
        return mCityList;
    }

    @Override
    public boolean fromJSONObject(JsonObject jsonobj) {
        boolean ret = true;
        if (super.fromJSONObject(jsonobj)) {
            // parse json obj data
            if (getIsSuccess()) {
                // 返回数据有效
                JsonArray city_list = super.getDataObj().getAsJsonArray();
                mCityList = new ArrayList<CityInfo>();
                for (int i = 0; i < city_list.size(); i++) {
                    CityInfo city = new CityInfo();
                    JsonObject city_json = city_list.get(i)
                                                    .getAsJsonObject();
                    // GetJsonKey returns null for an absent or JSON-null key and gives numbers as
                    // text, so an Id of 42 arrives as "42".
                    city.mUUID = GetJsonKey.getJsonKeyAsString(city_json, "Id");
                    city.mAreaID = GetJsonKey.getJsonKeyAsString(city_json,
                                                                 "AreaId");
                    city.mAreaName = GetJsonKey.getJsonKeyAsString(city_json,
                                                                   "Area");
                    city.mCityID = GetJsonKey.getJsonKeyAsString(city_json,
                                                                 "CityID");
                    city.mCityName = GetJsonKey.getJsonKeyAsString(city_json,
                                                                   "City");
                    city.mProvinceID = GetJsonKey.getJsonKeyAsString(city_json,
                                                                     "ProvinceID");
                    city.mProvinceName = GetJsonKey.getJsonKeyAsString(city_json,
                                                                       "Province");
                    // Unlike the building, community and house parsers, this one requires every
                    // field. A city lacking only its province name is logged and skipped, so an
                    // array of five cities with one such gap yields four records.
                    if (city.mUUID == null || city.mUUID.isEmpty() ||
                        city.mAreaID == null || city.mAreaID.isEmpty() ||
                        city.mAreaName == null || city.mAreaName.isEmpty() ||
                        city.mCityID == null || city.mCityID.isEmpty() ||
                        city.mCityName == null || city.mCityName.isEmpty() ||
                        city.mProvinceID == null || city.mProvinceID.isEmpty() ||
                        city.mProvinceName == null || city.mProvinceName.isEmpty()) {
                        // 解析城市数据出错
                        Log.e("debug",
                              "get city response, resolve one city information wrong!");
                    } else
                        mCityList.add(city);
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
        // Gson throws if the data node is not an array.
        return super.getDataObj()
                .getAsJsonArray()
                .toString();
    }

}
