/*
 * Turns a visitor-list reply into VisitorInfo objects. fromJSONObject first lets the base class
 * parse the envelope and logs the raw JSON. Only when the base reports success does it walk the
 * data array; getVisitorInfoList then exposes what was built.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsator.logger.Logger;
import com.lorlevan.utils.VisitorInfo;

import java.util.ArrayList;
import java.util.List;

public class GetVisitorsByUserIdResponse extends ResponseBase {
	
	private static final String TAG = "GetVisitorsByUserIdResponse";
	/**
	 * Stays null until a successful reply is parsed, so callers must handle null as well as an
	 * empty list.
	 */
	private List<VisitorInfo> mVisitorInfoList = null;	
	
	
	public List<VisitorInfo> getVisitorInfoList() {
		return mVisitorInfoList;
	}

	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		
		if( super.fromJSONObject(jsonobj) ) {
			if (jsonobj != null) {
					Logger.t(TAG).json(jsonobj.toString());
			}

			// A reply that parsed but did not report success still makes the method return true,
			// with the list left null; false means only that the base parse rejected the object.
			if( super.getIsSuccess() ) {
				// The data value must be a JSON array of objects. For example, two entries yield a
				// list of two VisitorInfo items in the same order.
				JsonArray visitor_list = super.getDataObj().getAsJsonArray();
				mVisitorInfoList = new ArrayList<VisitorInfo>();
				for (int i=0; i<visitor_list.size(); i++) {
					VisitorInfo mVisitorInfo = new VisitorInfo();
					JsonObject visitor_json = visitor_list.get(i).getAsJsonObject();
					mVisitorInfo.id           = GetJsonKey.getJsonKeyAsInt(visitor_json, "id");
					mVisitorInfo.masterId     = GetJsonKey.getJsonKeyAsString(visitor_json, "masterId");
					mVisitorInfo.visitorId    = GetJsonKey.getJsonKeyAsString(visitor_json, "visitorId");
					mVisitorInfo.unitId       = GetJsonKey.getJsonKeyAsString(visitor_json, "unitId");
					mVisitorInfo.remark       = GetJsonKey.getJsonKeyAsString(visitor_json, "remark");
					mVisitorInfo.name         = GetJsonKey.getJsonKeyAsString(visitor_json, "name");
					mVisitorInfo.houseId      = GetJsonKey.getJsonKeyAsString(visitor_json, "houseId");
					mVisitorInfo.mobile       = GetJsonKey.getJsonKeyAsString(visitor_json, "mobile");
					mVisitorInfo.startDateStr = GetJsonKey.getJsonKeyAsString(visitor_json, "startDateStr");
					mVisitorInfo.endDateStr   = GetJsonKey.getJsonKeyAsString(visitor_json, "endDateStr");
					mVisitorInfo.addDateStr   = GetJsonKey.getJsonKeyAsString(visitor_json, "addDateStr");
										
					mVisitorInfoList.add(mVisitorInfo);
				}
				
			}

		}
		else
			ret = false;
		
		return ret;
	}

	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}

}
