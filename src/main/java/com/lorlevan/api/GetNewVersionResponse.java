/*
 * Reads update details from a version-check reply. After the base class accepts the envelope and
 * reports success, the version fields are read from the top level of the reply rather than from
 * the data object. getAppInfo returns null when the reply was not successful or a required field
 * is absent.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class GetNewVersionResponse extends ResponseBase {

	private AppInfo mAppInfo = null;
	public AppInfo getAppInfo() {
		return mAppInfo;
	}
	
	public static class AppInfo {
		public int mVersionCode;
		public String mVersionName;
		public int mFileSize;
		public String mLink;
		public String desc;
	};
	
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		if(super.fromJSONObject(jsonobj)) {
			if(this.getIsSuccess()) {			
				mAppInfo = new AppInfo();
				mAppInfo.mVersionCode = GetJsonKey.getJsonKeyAsInt(jsonobj, "version_code");
				mAppInfo.mVersionName = GetJsonKey.getJsonKeyAsString(jsonobj, "version_name");
				mAppInfo.mFileSize = GetJsonKey.getJsonKeyAsInt(jsonobj, "filesize");
				mAppInfo.mLink = GetJsonKey.getJsonKeyAsString(jsonobj, "link");
				mAppInfo.desc = GetJsonKey.getJsonKeyAsString(jsonobj, "desc");
				
				// A version code or file size of -1, or a null name or link, discards the whole
				// record; desc may be null.
				if(mAppInfo.mVersionCode == -1 || mAppInfo.mVersionName == null || 
					mAppInfo.mFileSize == -1 || mAppInfo.mLink == null) {
					mAppInfo = null;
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
