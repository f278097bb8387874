/*
 * Reads a single user record from the data object of a card-number lookup. fromJSONObject returns
 * false only when the base parse fails. On a successful status it fills a UserInfo, then clears it
 * again if a required field is absent. As a result, getUserInfo returns null both for unsuccessful
 * replies and for incomplete records.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class GetUserByCardNumResponse extends ResponseBase {

	public GetUserByCardNumResponse() {
		userinfo = null;
	}
	
	public static class UserInfo {
		public String mUserId;
		public String mUserName;
		public String mEmail;
		public String mCardNum;
		public String mPhoneNum;
	};
	UserInfo userinfo;
	public UserInfo getUserInfo() {
		return userinfo;
	}
	
	@Override
	public boolean fromJSONObject(JsonObject jsonobj){
		boolean ret = true;
		if(super.fromJSONObject(jsonobj)) {
			if(this.getIsSuccess()) {
				JsonObject userinfo_json = super.getDataObj().getAsJsonObject();
				userinfo = new UserInfo();
				userinfo.mUserId = GetJsonKey.getJsonKeyAsString(userinfo_json, "UserId");
				userinfo.mUserName = GetJsonKey.getJsonKeyAsString(userinfo_json, "UserName");
				userinfo.mEmail = GetJsonKey.getJsonKeyAsString(userinfo_json, "Email");
				userinfo.mCardNum = GetJsonKey.getJsonKeyAsString(userinfo_json, "CardNum");
				userinfo.mPhoneNum = GetJsonKey.getJsonKeyAsString(userinfo_json, "PhoneNum");
				// The user id and phone number must be non-empty; name, email and card number need
				// only be non-null.
				if( userinfo.mUserId == null || userinfo.mUserId.isEmpty() || 
					userinfo.mUserName == null || userinfo.mEmail == null || 
					userinfo.mCardNum == null || userinfo.mPhoneNum == null || userinfo.mPhoneNum.isEmpty()) {
					userinfo = null;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Returns the data as a JSON string, whether it is an object or an array.
	 */
	@Override
	public String getData() {
		return super.getDataObj().toString();
	}
}
