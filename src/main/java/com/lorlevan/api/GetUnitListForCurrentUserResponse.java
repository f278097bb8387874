/*
 * Parses a user's unit list into UnitInfo records. The raw reply is logged and the base class
 * reads the envelope. On success, every element of the data array is copied into a UnitInfo and
 * added with no field checks. mUnitInfoList stays null until a successful reply is parsed.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsator.logger.Logger;
import com.lorlevan.utils.UnitInfo;

import java.util.ArrayList;
import java.util.List;

public class GetUnitListForCurrentUserResponse extends ResponseBase {
	private final static String TAG = "GetUnitListForCurrentUserResponse";
	
	private List<UnitInfo> mUnitInfoList = null;
	
	public List<UnitInfo> getUnitInfoList() {
		return mUnitInfoList;
	}
	
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		
		// Logs before the base parse, so replies that parse rejects still appear in the log.
		if(jsonobj!=null){
			Logger.t(TAG).json(jsonobj.toString());
		}
		
		boolean ret = true;
		// Returns false only when the base parse fails; a reply whose status is not success
		// returns true with a null list.
		if(super.fromJSONObject(jsonobj)) {
			if(this.getIsSuccess()) {
				JsonArray visitor_list = super.getDataObj().getAsJsonArray();
				mUnitInfoList = new ArrayList<UnitInfo>();
				for(int i=0; i<visitor_list.size(); i++) {
				// Each element is kept as read, with no required fields. getAsJsonObject throws
				// for an element that is not an object, and no handler here catches it, so the
				// exception leaves this method.
				UnitInfo mUnitInfo=new UnitInfo();
				JsonObject data_json=visitor_list.get(i).getAsJsonObject();
				 mUnitInfo.AuthStatus = GetJsonKey.getJsonKeyAsInt(data_json, "AuthStatus");
				 mUnitInfo.AuthDateStart = GetJsonKey.getJsonKeyAsString(data_json, "AuthDateStart");
				 mUnitInfo.BuildingTitle = GetJsonKey.getJsonKeyAsString(data_json, "BuildingTitle");
				 mUnitInfo.CommunityTitle = GetJsonKey.getJsonKeyAsString(data_json, "CommunityTitle");
				 mUnitInfo.EndDateStart = GetJsonKey.getJsonKeyAsString(data_json, "EndDateStart");
				 mUnitInfo.HouseId = GetJsonKey.getJsonKeyAsString(data_json, "HouseId");
				 mUnitInfo.HouseNum = GetJsonKey.getJsonKeyAsString(data_json, "HouseNum");
				 mUnitInfo.PropertyTitle = GetJsonKey.getJsonKeyAsString(data_json, "PropertyTitle");
				 mUnitInfo.UnitId = GetJsonKey.getJsonKeyAsString(data_json, "UnitId");
				 mUnitInfo.UnitTitle = GetJsonKey.getJsonKeyAsString(data_json, "UnitTitle");
				 
					mUnitInfoList.add(mUnitInfo);
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	@Override
	public String getData() {
		return (String) super.getDataObj().getAsString();
	}
}
