/*
 * Turns the data object of a property reply into a PMInfo record. No parse method is overridden
 * here, so the base parse fills the data object, and getPMInfo builds a new PMInfo from it on
 * every call. getData here always returns null.
 */
package com.lorlevan.api;

import android.util.Log;

import com.google.gson.JsonObject;

public class GetPropertyInfoResponse extends ResponseBase {
	
	
	public static class PMInfo {
		public String mPropertyUUID;
		public String mPropertyTitle;
		public String mContactName;
		public String mContactPhone;
		public String mPropertyAddress;
		public String mPropertySummary;
		public String mPropertyImgUrl;
	};
	public PMInfo getPMInfo() {
		
			// Returns null while no data object is set, for example before any parse.
			if(super.getDataObj()==null) return null;
			JsonObject pminfo_json = super.getDataObj().getAsJsonObject();
			PMInfo pminfo = new PMInfo();
			
			pminfo.mPropertyUUID = GetJsonKey.getJsonKeyAsString(pminfo_json, "Id");
			pminfo.mPropertyTitle = GetJsonKey.getJsonKeyAsString(pminfo_json, "Title");
			pminfo.mContactName = GetJsonKey.getJsonKeyAsString(pminfo_json, "Contact");
			pminfo.mContactPhone = GetJsonKey.getJsonKeyAsString(pminfo_json, "ContactPhone");
			pminfo.mPropertyAddress = GetJsonKey.getJsonKeyAsString(pminfo_json, "Address");
			
			pminfo.mPropertySummary = GetJsonKey.getJsonKeyAsString(pminfo_json, "Summary");
			pminfo.mPropertyImgUrl = GetJsonKey.getJsonKeyAsString(pminfo_json, "ImageUrl");
			
			
			//check required fields
			if(pminfo.mPropertyUUID == null || pminfo.mPropertyUUID.isEmpty() ||
				pminfo.mPropertyTitle == null || pminfo.mContactName == null || pminfo.mContactPhone == null) { 
				Log.e("debug", "get property response, "+"property info something wrong!");
			}else
			 return pminfo;
			return null;
	}
	
	@Override
	public String getData() {
		return null;
	}
}
