/*
 * Reads the user ID, mobile validation state and salt from a login reply, on top of the fields
 * ResponseBase parses.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class UserLoginResponseV2 extends ResponseBase {
	public static final int MOBILEVALIDATE_NOMOBILEID = -1;
	public static final int MOBILEVALIDATE_UNAUTHRIZE = 0;
	public static final int MOBILEVALIDATE_AUTHORIZED = 1;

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
	
	/**
	 * Returns false only when the base parse fails. A parsed reply whose getIsSuccess is false
	 * still returns true and leaves the fields at null and MOBILEVALIDATE_NOMOBILEID. Empty Data
	 * or Salt strings are stored as null.
	 */
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		if (super.fromJSONObject(jsonobj)) {
			if (this.getIsSuccess()) {
		        //Data.UserID //Data
				mUserID = GetJsonKey.getJsonKeyAsString(jsonobj, "Data");
				if (mUserID == null || mUserID.isEmpty()) {
					mUserID = null;
				}
		        
		        //Data.MobileValidate
		        mMobileValidate = GetJsonKey.getJsonKeyAsInt(jsonobj, "MobileValidate");
		        // A value of -1 is turned into MOBILEVALIDATE_UNAUTHRIZE, so after a successful
		        // reply getMobileValidate never returns MOBILEVALIDATE_NOMOBILEID.
		        if(mMobileValidate == -1) {
		        	mMobileValidate = MOBILEVALIDATE_UNAUTHRIZE;
		        }
		        
		        //Data.Salt
				mSalt = GetJsonKey.getJsonKeyAsString(jsonobj, "Salt");
				if (mSalt == null || mSalt.isEmpty()) {
					mSalt = null;
				}
			}
		} 
		else {
			ret = false;
		}

		return ret;
	}
	
	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}
}
