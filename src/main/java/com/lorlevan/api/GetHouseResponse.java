/*
 * Parses a reply listing houses into HouseInfo records of id, floor and house number. Once
 * ResponseBase.fromJSONObject succeeds and getIsSuccess is true, each data array element is read.
 * An element is kept only when all three values are non-empty. getHouseList returns the kept
 * records, and getData returns the raw array as JSON text.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Description: api提供的获取某一建户号的房间信息</p>
 */


public class GetHouseResponse  extends ResponseBase {


    public static class HouseInfo implements Serializable {


        private static final long serialVersionUID = -7510594878490398399L;
        // 房间的详细信息
        public String mUUID;
        public String mFloor;
        public String mHouseNum;
        /**
         * fromJSONObject does not read a Tag key, so this stays null in parsed records.
         */
        public String mTag;

    }

    /**
     * Null until a successful parse. An unsuccessful reply leaves it null while fromJSONObject
     * still returns true.
     */
    private List<HouseInfo> mHouseList = null;

    public List<HouseInfo> getHouseList() { return mHouseList; }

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
                JsonArray house_list = super.getDataObj()
                        .getAsJsonArray();
                mHouseList = new ArrayList<HouseInfo>();
                for (int i = 0; i < house_list.size(); i++) {
                    HouseInfo house = new HouseInfo();
                    JsonObject house_json = house_list.get(i)
                            .getAsJsonObject();
                    house.mUUID = GetJsonKey.getJsonKeyAsString(house_json,
                            "Id");
                    house.mFloor = GetJsonKey.getJsonKeyAsString(house_json,
                            "Floor");
                    house.mHouseNum = GetJsonKey.getJsonKeyAsString(house_json,
                            "HouseNum");
                    // A floor given as the number 3 arrives through GetJsonKey as "3" and passes.
                    // A missing or empty Floor, HouseNum or Id makes the entry be logged and
                    // skipped.
                    if (house.mUUID == null || house.mUUID.isEmpty() ||
                            house.mFloor == null || house.mFloor.isEmpty() ||
                            house.mHouseNum == null || house.mHouseNum.isEmpty()) {
                        // 解析房屋数据出错
                        Log.e("debug",
                                "get house response, house something wrong!");
                    } else
                        mHouseList.add(house);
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
