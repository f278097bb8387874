/*
 * Parses a building's unit list into serializable UnitInfo id and title pairs. After the base
 * class accepts the envelope and reports success, each array element is read. It is kept only if
 * its id is non-empty and its title non-null, and rejected entries are logged. mUnitList stays
 * null until a successful reply is parsed.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetUnitResponse  extends ResponseBase {
	

	/**
	 * Serializable, with a fixed serialVersionUID so serialized forms stay compatible while the
	 * class's fields are unchanged.
	 */
	public static class UnitInfo implements Serializable {
		private static final long serialVersionUID = 2563401514130532789L;
	public String mUUID;
	public String mTitle;

};
private List<UnitInfo> mUnitList = null;

public List<UnitInfo> getUnitList() {
	return mUnitList;
}

@Override
public boolean fromJSONObject(JsonObject jsonobj) {
	boolean ret = true;
	if(super.fromJSONObject(jsonobj)) {
		if(this.getIsSuccess()) {
			JsonArray unit_list = super.getDataObj().getAsJsonArray();
			mUnitList = new ArrayList<UnitInfo>();
			for(int i=0; i<unit_list.size(); i++) {
				UnitInfo unit = new UnitInfo();
				JsonObject unit_json = unit_list.get(i).getAsJsonObject();
				unit.mUUID = GetJsonKey.getJsonKeyAsString(unit_json, "Id");
				unit.mTitle = GetJsonKey.getJsonKeyAsString(unit_json, "Title");
				
				// Dropping one entry only logs it, and the loop goes on with the next element.
				if( unit.mUUID == null || unit.mUUID.isEmpty() || unit.mTitle == null ) {
					
					Log.e("debug", "get unit response, "+"one unitinfo something wrong!");
				}else
					mUnitList.add(unit);
			}
		}
	} else {
		ret = false;
	}
	return ret;
}

@Override
public String getData() {
	return super.getDataObj().getAsJsonArray().toString(); 
}
}
