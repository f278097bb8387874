/*
 * Holds a monitor's device id, password and comment; the constructor's first argument becomes
 * mDeviceId.
 */
package com.lorlevan.utils;

public class MonitorBase {
	public String	mComment;
	public String	mPasswd;
	public String	mDeviceId;
	
	public MonitorBase(String monitor_id, String passwd, String comment){
		mDeviceId = monitor_id;
		mPasswd = passwd;
		mComment  = comment;
	}
}
