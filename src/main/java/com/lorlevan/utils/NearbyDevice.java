/*
 * Holds one nearby device's address, name, expiry time kept as text, and signal strength, all as
 * public fields filled by the constructor.
 */
package com.lorlevan.utils;

public class NearbyDevice {
	public String  mDeviceAddr;
	public String  mDeviceName;
	public String  mExpireTime;
	public int      mRssi;
	public NearbyDevice(String device_addr, String device_name, String expire_time, int rssi){
		mDeviceAddr     = device_addr;
		mDeviceName     = device_name;
		mExpireTime     = expire_time;
		mRssi           = rssi;
	}
}
