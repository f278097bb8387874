/*
 * Parses a key-list reply into KeyInfo records and keeps only the entries that pass field checks
 * for their authorisation status and key type. fromJSONObject first lets the base class read the
 * envelope. Only when that read succeeds and the reply reports success does it walk the data
 * array, copying each element field by field, validating it, and then adding it to mKeyList or
 * logging and dropping it. A failure inside one element is caught, so the remaining elements are
 * still processed. getKeyList stays null until a successful parse, and is an empty list when every
 * entry is rejected.
 */
package com.lorlevan.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garsator.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class GetKeyResponse extends ResponseBase {
	private final static String TAG = "GetKeyResponse";
	/**
	 * Null until fromJSONObject sees a successful reply; each such parse replaces it with a new
	 * list.
	 */
	private List<KeyInfo> mKeyList = null;
	public List<KeyInfo> getKeyList() {
		return mKeyList;
	}
	/**
	 * One key entry, filled from the JSON keys read below; mAuthStatus decides whether the auth
	 * dates must be present.
	 */
	public static class KeyInfo {
		public String mLockUUID;
		public String mUserID;
		public String mOutDate;
		public String mKey;
		public String mKeyTitle;
		public String mKeyType;
		public String mKeyTypeDes;
		public String mUnitUUID;
		public String mUnitTitle;
		public String mBuildingUUID;
		public String mBuildingTitle;
		public String mCommunityUUID;
		public String mCommunityTitle;
		public String mCommunityContact;
		public String mCommunityContactPhone;
		public String mPropertyUUID;
		public String mPropertyTitle;
		
		public int mAuthStatus;
		public String mAuthDateStart;
		public String mAuthDateEnd;
	};
	
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		// Returns false only when the base parse fails; a parsed reply whose status is not success
		// still returns true but leaves mKeyList null.
		if(super.fromJSONObject(jsonobj)) {
			Logger.t(TAG).json(jsonobj.toString());
			if(this.getIsSuccess()) {
				JsonArray key_list = super.getDataObj().getAsJsonArray();
				mKeyList = new ArrayList<KeyInfo>();
				for(int i=0; i<key_list.size(); i++) {
					// Any exception for this element, such as an entry that is not a JSON object,
					// is logged and skips only this entry.
					try{
					KeyInfo key = new KeyInfo();
					JsonObject key_json = key_list.get(i).getAsJsonObject();
					key.mLockUUID = GetJsonKey.getJsonKeyAsString(key_json, "Id");
					key.mUserID = GetJsonKey.getJsonKeyAsString(key_json, "UserId");
					key.mOutDate = GetJsonKey.getJsonKeyAsString(key_json, "OutDate");
					key.mKey = GetJsonKey.getJsonKeyAsString(key_json, "Key");
					key.mKeyTitle = GetJsonKey.getJsonKeyAsString(key_json, "KeyTitle");
					key.mKeyType = GetJsonKey.getJsonKeyAsString(key_json, "KeyType");
					key.mKeyTypeDes = GetJsonKey.getJsonKeyAsString(key_json, "KeyTypeDes");
					key.mUnitUUID = GetJsonKey.getJsonKeyAsString(key_json, "UnitId");
					key.mUnitTitle = GetJsonKey.getJsonKeyAsString(key_json, "UnitTitle");
					// "BuildingIds" is tried first, and "BuildingId" is read only when that yields
					// null.
					key.mBuildingUUID = GetJsonKey.getJsonKeyAsString(key_json, "BuildingIds");
					if (key.mBuildingUUID == null)
						key.mBuildingUUID=GetJsonKey.getJsonKeyAsString(key_json, "BuildingId");
					key.mBuildingTitle = GetJsonKey.getJsonKeyAsString(key_json, "BuildingTitle");
					key.mCommunityUUID = GetJsonKey.getJsonKeyAsString(key_json, "CommunityId");
					key.mCommunityTitle = GetJsonKey.getJsonKeyAsString(key_json, "CommunityTitle");
					key.mCommunityContact = GetJsonKey.getJsonKeyAsString(key_json, "CommunityContact");
					key.mCommunityContactPhone = GetJsonKey.getJsonKeyAsString(key_json, "CommunityContactPhone");
					key.mPropertyUUID = GetJsonKey.getJsonKeyAsString(key_json, "PropertyId");
					key.mPropertyTitle = GetJsonKey.getJsonKeyAsString(key_json, "PropertyTitle");
					
					key.mAuthDateStart = GetJsonKey.getJsonKeyAsString(key_json, "AuthDateStart");
					key.mAuthDateEnd = GetJsonKey.getJsonKeyAsString(key_json, "AuthDateEnd");
					key.mAuthStatus = GetJsonKey.getJsonKeyAsInt(key_json, "AuthStatus");
					
					// A status of -1 is treated as 1, so such a key is checked and kept like a
					// status 1 key.
					if(key.mAuthStatus == -1) {
						key.mAuthStatus = 1;
					}
					
					
					// Checks shared by every key type: the lock id, user id, key, community id and
					// property id must be non-empty, and the other listed fields only non-null.
					// Unit and building fields are not required here because tc_community keys are
					// kept without them.
					if( key.mLockUUID == null || key.mLockUUID.isEmpty() || 
						key.mUserID == null || key.mUserID.isEmpty() || 
						key.mOutDate == null || key.mKey == null || key.mKey.isEmpty() ||
						key.mKeyTitle == null || key.mKeyType == null ||  
						key.mCommunityUUID == null || key.mCommunityUUID.isEmpty() ||
						key.mCommunityTitle == null || key.mCommunityContact == null ||
						key.mCommunityContactPhone == null || key.mPropertyUUID == null ||
						key.mPropertyUUID.isEmpty() || key.mPropertyTitle == null ) {
						
						
						Logger.t(TAG).d( "get key response, "+" keyinfo something wrong!");
					}else{
						// Status 1 keys need no dates, and status 2 keys also need both auth
						// dates. Any other status, or a key type other than tc_community or
						// tc_unit, is dropped without a log line.
						if(key.mAuthStatus == 1){
							if(key.mKeyType.equals("tc_community"))
								mKeyList.add(key);
							else if (key.mKeyType.equals("tc_unit")){
								// tc_unit keys also need a non-empty unit id and building id and
								// non-null unit and building titles.
								if(key.mUnitUUID == null || key.mUnitUUID.isEmpty() ||
									key.mUnitTitle == null || key.mBuildingUUID == null || 
									key.mBuildingUUID.isEmpty() || key.mBuildingTitle == null ) {
									Logger.t(TAG).d( "get key response, "+"permanent tc_unit key something wrong!");	
								}
								else
									mKeyList.add(key);
							}
								
						}else if(key.mAuthStatus == 2){
							if(key.mAuthDateStart == null || 
								key.mAuthDateEnd == null){
							
								Logger.t(TAG).d( "get key response, "+" keyinfo of authdate start/end wrong!");
							}else{
								if(key.mKeyType.equals("tc_community"))
									mKeyList.add(key);
								else if(key.mKeyType.equals("tc_unit")){
									if(key.mUnitUUID == null || key.mUnitUUID.isEmpty() ||
										key.mUnitTitle == null || key.mBuildingUUID == null || 
										key.mBuildingUUID.isEmpty() || key.mBuildingTitle == null ) {
										Logger.t(TAG).d( "get key response, "+" period tc_unit key something wrong!");
									}
									else
										mKeyList.add(key);
								}
									
							}
						}
						
					}
					}catch(Exception e){
						Logger.t(TAG).d( "get key response, "+" keyinfo something wrong!");
					}
					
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
