/*
 * Builds a scan list with one M2MBLEDevice per key, created from the key's mLockUUID in list
 * order; a null or empty key list gives an empty list, never null.
 */
package com.lorlevan.utils;

import com.lorlevan.api.GetKeyResponse;
import com.norrira.stcontrol.M2MBLEDevice;

import java.util.ArrayList;
import java.util.List;

public class GetBleScanList {
	public static List<M2MBLEDevice> getByKeyinfoList(List<GetKeyResponse.KeyInfo> keyinfolist){
		List<M2MBLEDevice> scanDeviceList = new ArrayList<M2MBLEDevice>();
			if(keyinfolist!=null && keyinfolist.size()>0){
				for(GetKeyResponse.KeyInfo keyinfo:keyinfolist){
					M2MBLEDevice scandevice=new M2MBLEDevice(keyinfo.mLockUUID);
					scanDeviceList.add(scandevice);
				}
			}
		return scanDeviceList;
	}
}
