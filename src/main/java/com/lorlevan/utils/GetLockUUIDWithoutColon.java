/*
 * Strips colons from a 17-character address, e.g. "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF"; any
 * other length, null or empty input returns null.
 */
package com.lorlevan.utils;

import java.util.StringTokenizer;

public class GetLockUUIDWithoutColon{
	public static String getLockUuid(String lockuuid){
		String tmpstr=null;
		if(lockuuid != null && !lockuuid.isEmpty()){
			if(lockuuid.length()==17){
				tmpstr="";
				StringTokenizer token=new StringTokenizer(lockuuid,":");
				while(token.hasMoreTokens()){
					tmpstr+=token.nextToken();
				}
			}
		}	
		return tmpstr;
	}
}
