package com.lorlevan.bgtask;

public class ServerParameter {
	static public String API_BASE_INTERNAL 			 	= "http://192.168.1.2/";
	static public String API_BASE_RELEASE				= "https://www.vendor-portal.example/";
	/**
	 * Stays null until set elsewhere; before that, string concatenation gives URLs that start with
	 * "null".
	 */
	static public String API_BASE 						= null;
	/**
	 * Base URLs end with "/", so paths joined after them start without one, for example API_BASE +
	 * "Api/V1".
	 */
	static public String API_VERSION		 			= "Api/V1";
	static public String API_VERSION_V2		 			= "api/v2";
	static public String API_UPDATE_BASE				= "http://s1.door-service.example";
	static public String API_UPDATE_BASE_INTERNAL		= "http://192.168.1.109:5003";
	static public String API_UPDATE_BASE_INTERNAL_test	= "http://192.168.1.2:26177/";
	static public String API_UPDATE_BASE_RELEASE		= "http://s1.door-service.example";
	static public String HOST_NAME						= "s1.door-service.example";
	static public String HOST_GETWEATHER_SENDLOCATION	= "app.door-service.example";
	static public String HOST_GETWEATHER_SENDLOCATION_HTTPS	= "https://app.door-service.example/";
	static public String URL_USER_PROTOCOL				= "http://www.vendor-portal.example/app/agr.html";
}
