/*
 * Parses a server reply into a success flag, a message and a raw Gson data element, and holds the
 * JSON key names that subclasses use to read fields. fromJSONObject accepts two reply shapes: one
 * with IsSuccess, ResultMsg and Data, and one with code and locks. It folds both into the same
 * three fields. Subclasses call fromJSONObject first, then read getIsSuccess and getDataObj, and
 * each one implements getData to turn the stored element into a string. Only fromJSONObject sets
 * the fields, so before any parse they stay at false, null and null.
 */
package com.lorlevan.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class ResponseBase extends ApiBase {
	/**
	 * Several constants share one key. The BUILDING, MKEY, COMMUNITY, HOUSE and UNIT list keys all
	 * name "Data", while the city list uses "CityList". Many record id keys are plain "Id", so the
	 * same reply key is read under different names depending on the record type.
	 */
	public final static String JSON_KEY_BUILDING_LIST = "Data";
	public final static String JSON_KEY_CITY_LIST = "CityList";
	public final static String JSON_KEY_MKEY_LIST = "Data";
	public final static String JSON_KEY_COMMUNITY_LIST = "Data";
	public final static String JSON_KEY_HOUSE_LIST = "Data";
	public final static String JSON_KEY_UNIT_LIST = "Data";
	public final static String JSON_KEY_COMMUNITY_UUID = "Id";
	public final static String JSON_KEY_COMMUNITY_ADDRESS = "Address";
	public final static String JSON_KEY_COMMUNITY_SUMMARY = "Summary";
	public final static String JSON_KEY_COMMUNITY_IMGURL = "ImageUrl";
	public final static String JSON_KEY_COMMUNITY_CONTACT = "Contact";
	public final static String JSON_KEY_COMMUNITY_CONTACTPHONE = "ContactPhone";
	public final static String JSON_KEY_COMMUNITY_TITLE = "Title";
	public final static String JSON_KEY_COMMUNITY_WEBURL = "WebUrl";
	public final static String JSON_KEY_COMMUNITY_TAG1 = "Tag1";
	public final static String JSON_KEY_COMMUNITY_TAG2 = "Tag2";
	public final static String JSON_KEY_COMMUNITY_TAG3 = "Tag3";

	public final static String JSON_KEY_BUILDING_UUID = "Id";
	public final static String JSON_KEY_BUILDING_TITLE = "Title";
	public final static String JSON_KEY_BUILDING_TAG = "Tag";

	public final static String JSON_KEY_HOUSE_UUID = "Id";
	public final static String JSON_KEY_HOUSE_HOUSENUM = "HouseNum";
	public final static String JSON_KEY_HOUSE_FLOOR = "Floor";

	public final static String JSON_KEY_MKEY_KEY = "Key";
	public final static String JSON_KEY_MKEY_LOCK_UUID = "Id";
	public final static String JSON_KEY_MKEY_KEY_TYPE = "KeyType";
	public final static String JSON_KEY_MKEY_KEY_TITLE = "KeyTitle";
	public final static String JSON_KEY_MKEY_KEY_TYPEDES = "KeyTypeDes";
	public final static String JSON_KEY_MKEY_USERID = "UserId";
	public final static String JSON_KEY_MKEY_OUTDATE = "OutDate";
	public final static String JSON_KEY_MKEY_AUTHSTATUS = "AuthStatus";
	public final static String JSON_KEY_MKEY_AUTHDATESTART = "AuthDateStart";
	public final static String JSON_KEY_MKEY_AUTHDATEEND = "AuthDateEnd";
	public final static String JSON_KEY_MKEY_PROPERTY_UUID = "PropertyId";
	public final static String JSON_KEY_MKEY_PROPERTY_TITLE = "PropertyTitle";
	public final static String JSON_KEY_MKEY_COMMUNITY_UUID = "CommunityId";
	public final static String JSON_KEY_MKEY_COMMUNITY_TITLE = "CommunityTitle";
	public final static String JSON_KEY_MKEY_COMMUNITY_CONTACT = "CommunityContact";
	public final static String JSON_KEY_MKEY_COMMUNITY_CONTACTPHONE = "CommunityContactPhone";
	public final static String JSON_KEY_MKEY_BUILDING_UUID = "BuildingId";
	public final static String JSON_KEY_MEKY_BUILDING_TITLE = "BuildingTitle";
	public final static String JSON_KEY_MKEY_BUILDING_UUIDS = "BuildingIds";
	public final static String JSON_KEY_MKEY_UNIT_UUID = "UnitId";
	public final static String JSON_KEY_MKEY_UNIT_TITLE = "UnitTitle";

	public final static String JSON_KEY_UNIT_UUID = "Id";
	public final static String JSON_KEY_UNIT_TITLE = "Title";
	public final static String JSON_KEY_UNIT_UNITID = "UnitId";
	public final static String JSON_KEY_UNIT_UNITTITLE = "UnitTitle";
	public final static String JSON_KEY_UNIT_PROPERTYTITLE = "PropertyTitle";
	public final static String JSON_KEY_UNIT_BUILDINGTITLE = "BuildingTitle";
	public final static String JSON_KEY_UNIT_COMMUNITYTITLE = "CommunityTitle";
	public final static String JSON_KEY_UNIT_HOUSEID = "HouseId";
	public final static String JSON_KEY_UNIT_HOUSENUM = "HouseNum";
	public final static String JSON_KEY_UNIT_AUTHSTATUS = "AuthStatus";
	public final static String JSON_KEY_UNIT_AUTHDATESTART = "AuthDateStart";
	public final static String JSON_KEY_UNIT_ENDDATESTART = "EndDateStart";

	public final static String JSON_KEY_AREA_NAME = "Area";
	public final static String JSON_KEY_AREA_ID = "AreaId";
	public final static String JSON_KEY_CITY_NAME = "City";
	public final static String JSON_KEY_CITY_ID = "CityID";
	public final static String JSON_KEY_CITY_UUID = "Id";
	public final static String JSON_KEY_PROVINCE_NAME = "Province";
	public final static String JSON_KEY_PROVINCE_ID = "ProvinceID";

	public final static String JSON_KEY_ADVERTISEMENT_ID = "Id";
	public final static String JSON_KEY_ADVERTISEMENT_TITLE = "Title";
	public final static String JSON_KEY_ADVERTISEMENT_IMGURL = "ImageUrl";
	public final static String JSON_KEY_ADVERTISEMENT_IMGURLS = "ImageUrls";
	public final static String JSON_KEY_ADVERTISEMENT_WEBURL = "Url";

	public final static String JSON_KEY_PROPERTY_UUID = "Id";
	public final static String JSON_KEY_PROPERTY_TITLE = "Title";
	public final static String JSON_KEY_PROPERTY_SUMMARY = "Summary";
	public final static String JSON_KEY_PROPERTY_CONTACTNAME = "Contact";
	public final static String JSON_KEY_PROPERTY_CONTACTPHONE = "ContactPhone";
	public final static String JSON_KEY_PROPERTY_ADDRESS = "Address";
	public final static String JSON_KEY_PROPERTY_IMAGEURL = "ImageUrl";

	public final static String JSON_KEY_USERINFO_USERID = "UserId";
	public final static String JSON_KEY_USERINFO_USERNAME = "UserName";
	public final static String JSON_KEY_USERINFO_PHONENUM = "PhoneNum";
	public final static String JSON_KEY_USERINFO_EMAIL = "Email";
	public final static String JSON_KEY_USERINFO_CARDNUM = "CardNum";

	/**
	 * Visitor keys are lower camel case, unlike the capitalised keys above, and the date keys
	 * carry a Str suffix, such as startDateStr.
	 */
	public final static String JSON_KEY_VISITOR_ID = "id";
	public final static String JSON_KEY_VISITOR_MASTERID = "masterId";
	public final static String JSON_KEY_VISITOR_VISITORID = "visitorId";
	public final static String JSON_KEY_VISITOR_NAME = "name";
	public final static String JSON_KEY_VISITOR_MOBILE = "mobile";
	public final static String JSON_KEY_VISITOR_STARTDATE = "startDateStr";
	public final static String JSON_KEY_VISITOR_ENDDATE = "endDateStr";
	public final static String JSON_KEY_VISITOR_ADDDATE = "addDateStr";
	public final static String JSON_KEY_VISITOR_UNITID = "unitId";
	public final static String JSON_KEY_VISITOR_HOUSEID = "houseId";
	public final static String JSON_KEY_VISITOR_REMARK = "remark";

	/**
	 * Server outcome. It stays false until a reply with IsSuccess true or code 0 is parsed.
	 */
	private boolean mIsSuccess;
	/**
	 * In the IsSuccess shape this is set only on failure and is not touched by a successful reply.
	 * In the code shape it is set to the fixed text "success!" or "failed!".
	 */
	private String mResultMsg;
	/**
	 * Raw Data element, or locks in the code shape. It is not assigned when the reply reports
	 * failure.
	 */
	private JsonElement mData;

	public boolean getIsSuccess() {
		return mIsSuccess;
	}

	public String getResultMsg() {
		return mResultMsg;
	}

	protected JsonElement getDataObj() {
		return mData;
	}

	/**
	 * Precondition: a successful parse has stored a numeric Data element. For example,
	 * {"IsSuccess":true,"Data":5} gives 5.
	 */
	public int getDataInt() {
		return mData.getAsInt();
	}

	/**
	 * Returns null; replies are parsed from JSON here but not built into it.
	 */
	@Override
	public JsonObject toJSONObject() {
		return null;
	}

	/**
	 * Returns whether the reply could be parsed, which is not the same as whether the server
	 * succeeded. {"IsSuccess":false,"ResultMsg":"x"} returns true with getIsSuccess false and
	 * getResultMsg "x". {"code":3} returns false with "failed!". A null object returns false, and
	 * an object with neither IsSuccess nor code returns true and changes no field.
	 */
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		int code = 0;

		if (jsonobj != null) {
			try {
				if (jsonobj.has("IsSuccess")) { // IsSuccess/ResultMsg/Data 格式
					mIsSuccess = jsonobj.get("IsSuccess").getAsBoolean();
					// In this shape a failed reply must carry ResultMsg as a string. A missing or
					// non-string value throws and is caught below, so the method returns false.
					if (mIsSuccess == false) {
						mResultMsg = jsonobj.get("ResultMsg").getAsString();
					} else {
						mData = jsonobj.get("Data");
					}

					ret = true;
				} else if (jsonobj.has("code")) { // code/locks 格式
					code = jsonobj.get("code").getAsInt();
					if (code == 0) {
						mIsSuccess = true;
						mResultMsg = "success!";
						// locks is optional; without it mData keeps its current value, which is
						// null on a fresh object.
						if (jsonobj.has("locks")) {
							mData = jsonobj.get("locks");
						}
						ret = true;
					} else {
						mIsSuccess = false;
						mResultMsg = "failed!";
						ret = false;
					}
				}

			} catch (Exception e) {
				// Any Gson type or shape error in either branch lands here, so a malformed reply
				// reports false instead of propagating.
				e.printStackTrace();
				ret = false;
			}
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Each subclass decides how its stored data element is rendered as a string.
	 */
	public abstract String getData();
}
