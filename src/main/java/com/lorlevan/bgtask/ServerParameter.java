/*
 * Holds server base addresses, API path versions and host names as mutable static strings, most of
 * which can be overridden by system properties. API_BASE starts null, and the request classes
 * append a version and path straight onto it. It must therefore be assigned, ending in a slash,
 * before any request is sent.
 */
package com.lorlevan.bgtask;

public class ServerParameter {
	static public String API_BASE_INTERNAL 			 	= System.getProperty("lorlevan.api.base", "http://192.168.1.2/");
	/**
	 * Both API base constants read the same lorlevan.api.base property, so when it is set they
	 * hold the same value; the update bases likewise share lorlevan.update.base.
	 */
	static public String API_BASE_RELEASE				= System.getProperty("lorlevan.api.base", "https://www.vendor-portal.example/");
	static public String API_BASE 						= null;
	static public String API_VERSION		 			= "Api/V1";
	static public String API_VERSION_V2		 			= "api/v2";
	static public String API_UPDATE_BASE				= System.getProperty("lorlevan.update.base", "https://s1.door-service.example");
	static public String API_UPDATE_BASE_INTERNAL		= System.getProperty("lorlevan.update.base", "http://192.168.1.109:5003");
	static public String API_UPDATE_BASE_INTERNAL_test	= System.getProperty("lorlevan.update.base", "http://192.168.1.2:26177/");
	static public String API_UPDATE_BASE_RELEASE		= System.getProperty("lorlevan.update.base", "https://s1.door-service.example");
	static public String HOST_NAME						= System.getProperty("lorlevan.host", "s1.door-service.example");
	/**
	 * This and HOST_NAME read the same lorlevan.host property, so setting it makes the two host
	 * names equal.
	 */
	static public String HOST_GETWEATHER_SENDLOCATION	= System.getProperty("lorlevan.host", "app.door-service.example");
	static public String HOST_GETWEATHER_SENDLOCATION_HTTPS	= System.getProperty("lorlevan.host.url", "https://app.door-service.example/");
	static public String URL_USER_PROTOCOL				= System.getProperty("lorlevan.protocol.url", "http://www.vendor-portal.example/app/agr.html");
}
