/*
 * Online query reply; getData returns a string through getAsString, and the three state constants
 * are strings as well.
 */
package com.lorlevan.api;

public class UserOnlineResponseV2 extends ResponseBase {
	public static final String USER_ONLINESTATE_UNKNOWNDEVICE = "-1";
	public static final String USER_ONLINESTATE_OFFLINE = "0";
	public static final String USER_ONLINESTATE_ONLINE = "1";
	
	@Override
	public String getData() {
		return super.getDataObj().getAsString();
	}
}
