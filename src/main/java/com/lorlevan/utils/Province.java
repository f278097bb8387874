/*
 * Pairs a province id with its name, both kept as strings.
 */
package com.lorlevan.utils;

public class Province {
	public String mProvinceID;
	public String mProvinceName;
	public Province(String provinceId, String provinceName){
		mProvinceID = provinceId;
		mProvinceName = provinceName;
	}
}
