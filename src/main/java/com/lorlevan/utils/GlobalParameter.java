/*
 * Holds constants and process-wide mutable state read and written by the rest of the app: login
 * and user details, sync flags, the database manager, app context, version info, screen size and a
 * lock-model lookup table. Every field is a plain public static, so all classes see the same
 * value, starting from the defaults given here.
 */
package com.lorlevan.utils;

import android.content.Context;

import com.lorlevan.db.DBManager;

import java.util.HashMap;
import java.util.Map;

public class GlobalParameter {

	/**
	 * APP ID and Key
	 */
	public static final String APP_ID = "YOUR_APP_ID" ;
	public static final String APP_KEY = "YOUR_APP_KEY" ;
	public static final String HTTP_HEADER_MASTER = "YOUR_HTTP_HEADER_MASTER";

	public static boolean isSetWIFI = false; 
	public static final String TYPE_FLOCK1_RELEASE = "sLock-FC";

	// 锁型号指定项
	public static final Map<String, Integer> Lock_Models = new HashMap<>();

	static {
		// Maps a model string to an integer code; it is filled once when the class loads, but the
		// map itself can still be changed by any caller.
		Lock_Models.put("aLock-1", 1);
		Lock_Models.put("cLock-1", 8);
		Lock_Models.put("sLock-1", 4);
		Lock_Models.put("sLock-2", 5);
		Lock_Models.put("sLock-3", 3);
		Lock_Models.put("fLock-1", 6);
		Lock_Models.put("sBox-1", 7);		
	}

	/* User login status
	 * true: user has already login before
	 * false: user hasn't login or logged out
	 */
	public static boolean LoginState = false ;
	public static boolean fromNotification = false;
	public static boolean isFromFastService=false;
	
	public static boolean Need_Sync = true;  //是否需要从服务器同步钥匙信息
	public static boolean Need_UploadLocks = false;

	/**
	 * Null until assigned elsewhere, so it must be set before any database use.
	 */
	public static DBManager dbmgr;

	/**
	 * Null until assigned elsewhere; code that needs a Context from here depends on that having
	 * happened first.
	 */
	public static Context App_Context;

	/* User type */
	public static int UserType =0 ;
	
	public static final String ADVERTISEMENT_TYPE_MAINAPGE="主页";
	public static final String ADVERTISEMENT_TYPE_COMMUNITY="小区";
	public static final String ADVERTISEMENT_TYPE_PMCOMMPANY="物业公司";
	
	/**
	 * User login info
	 */
	public static String UserName = null ;
	/**
	 * These start null and stay null until a login fills them, so readers must allow for null.
	 */
	public static String UserId = null ;
	public static String realName=null;
	public static String bindedPhone=null;
	public static String bindedEmail=null;
	public static String idCardNum=null;
	/**
	 * Phone app current version and latest version
	 */
	public static String Appinfo_Package_Name = null ;
	/**
	 * Version codes start at 0, so a comparison before the version info is filled treats the app
	 * as having no version.
	 */
	public static int Appinfo_Current_VCode = 0 ;
	public static String Appinfo_Current_Version = null ;
	public static int Appinfo_Latest_VCode = 0 ;
	public static String Appinfo_Latest_VName = null ;
	public static int Appinfo_Latest_Size = 0 ;
	public static String Appinfo_Latest_Link = null ;
	public static String Appinfo_Latest_Desc = null ;

	/**
	 * User token
	 */
	public static String UserToken = "usertoken" ;
	
	/**
	 * Ends in a slash because GetImageFromSdCardByUrl appends the file name directly to it.
	 */
	public static final String ImageInSdCardPath = "/mnt/sdcard/lorlevan_images/";
	
	public static final int Phone_Screen_Width_div = 1080;
	public static int Phone_Screen_Width = 0;
	public static int Phone_Screen_Height = 0;
	
	//是否是DEBUG模式
	public static boolean IS_DEBUG_MODE=System.getProperty("lorlevan.api.base") != null;
	
}
