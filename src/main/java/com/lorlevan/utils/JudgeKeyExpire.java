/*
 * Treats timeEnd as epoch seconds: a negative value, or one not later than now, counts as expired,
 * while a time one second ahead is still valid.
 */
package com.lorlevan.utils;

public class JudgeKeyExpire {
	/**
	 * 用客户端当前时间和工作钥过期时间做对比
	 * @param timeEnd 过期时间
	 * @return true过期  false 没过期
	 */
	public static boolean compareWithLocalTime(long timeEnd){
		boolean isExpire = false;
		if(timeEnd < 0){
			isExpire = true;
		}else{
			long currentTime = System.currentTimeMillis()/1000;
			
			if(timeEnd > currentTime){
				isExpire = false ;
			}else
				isExpire = true;
		}
		return isExpire;
	}
}
