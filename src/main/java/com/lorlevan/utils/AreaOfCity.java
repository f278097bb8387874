/*
 * Plain holder for an area's id, name and UUID.
 */
package com.lorlevan.utils;

public class AreaOfCity {
	public String mAreaID;
	public String mAreaName;
	public String mUUID;
	public AreaOfCity(String AreaID,String AreaName,String UUID)
	{
		mAreaID=AreaID;
		mAreaName=AreaName;
		mUUID = UUID;
	}
}
