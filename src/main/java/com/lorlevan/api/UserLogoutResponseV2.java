/*
 * Logout reply; getData returns the base data element through getAsString.
 */
package com.lorlevan.api;

public class UserLogoutResponseV2 extends ResponseBase {
	
	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}
}
