/*
 * Plain holder for a city's id and name.
 */
package com.lorlevan.utils;

public class CityOfProvince {
	public String mCityID;
	public String mCityName;
	
	public CityOfProvince(String CityID,String CityName)
	{
		mCityID=CityID;
		mCityName=CityName;
	}
}
