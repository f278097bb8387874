/*
 * Parses the registration reply and keeps the salt from a successful response.
 */
package com.lorlevan.api;

import com.google.gson.JsonObject;

public class UserRegisterResponse extends ResponseBase {
	private String mSalt = null;
	
	public String getSalt() {
		return mSalt;
	}
	
	/**
	 * Returns false only when the base parse fails. Salt is read only when getIsSuccess is true,
	 * and an empty value is stored as null.
	 */
	@Override
	public boolean fromJSONObject(JsonObject jsonobj) {
		boolean ret = true;
		if (super.fromJSONObject(jsonobj)) {
			if (this.getIsSuccess()) {		        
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
