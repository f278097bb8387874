/*
 * Reads a login reply. After the base parse succeeds and the server reports success, it pulls the
 * user id, mobile validation state and salt from the top-level object, turning empty strings into
 * null.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class ThirdPartUserLoginResponseV2 extends ResponseBase {

	/**
	 * The three mobile validation states. -1 is also the value before parsing and after a reply
	 * that reports failure.
	 */
	public final static int MOBILEVALIDATE_NOMOBILEID = -1;
	public final static int MOBILEVALIDATE_UNAUTHRIZE = 0;
	public final static int MOBILEVALIDATE_AUTHORIZED = 1;

	private String mUserID = null;
	private int mMobileValidate = MOBILEVALIDATE_NOMOBILEID;
	private String mSalt = null;

	public String getUserID() {
		return mUserID;
	}

	public int getMobileValidate() {
		return mMobileValidate;
	}

	public String getSalt() {
		return mSalt;
	}

	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;

		// Returns false only when the base parse fails. A reply with IsSuccess false returns true
		// but leaves all three fields at their defaults.
		if (super.fromJSONObject(jsonobj)) {
			if (getIsSuccess() == true) {
				// The user id is read from the key named by JSON_KEY_BUILDING_LIST, which is
				// "Data".
				mUserID = GetJsonKey.getJsonKeyAsString(jsonobj, JSON_KEY_BUILDING_LIST);
				if (mUserID == null || mUserID.isEmpty()) {
					mUserID = null;
				}

				mMobileValidate = GetJsonKey.getJsonKeyAsInt(jsonobj, "MobileValidate");
				// 缺少 MobileValidate 时按未验证处理
				if (mMobileValidate == MOBILEVALIDATE_NOMOBILEID) {
					mMobileValidate = MOBILEVALIDATE_UNAUTHRIZE;
				}
				mSalt = GetJsonKey.getJsonKeyAsString(jsonobj, "Salt");
				if (mSalt == null || mSalt.isEmpty()) {
					mSalt = null;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}

}
