/*
 * Keeps a key id and a lock id in static fields, so every caller shares one process-wide pair
 * through these accessors.
 */
package com.lorlevan.utils;

public class RemoteAllocateData 
{
	private static int mKeyId;
	private static String mLockId;
	
	public static int getmKeyId() {
		return mKeyId;
	}
	public static void setmKeyId(int mKeyId) {
		RemoteAllocateData.mKeyId = mKeyId;
	}
	public static String getmLockId() {
		return mLockId;
	}
	public static void setmLockId(String mLockId) {
		RemoteAllocateData.mLockId = mLockId;
	}
	

}
