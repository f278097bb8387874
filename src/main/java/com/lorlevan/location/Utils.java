/*
 * One process-wide set of static fields, shared by the writer and every reader.
 */
package com.lorlevan.location;

/**
 * The last known position. Location writes these fields and then broadcasts "com.location";
 * readers take the values from here.
 */
public class Utils {
	public static String province;
	public static String city;
	public static String district;
	/**
	 * Stays 0.0 until the first fix, and the place names stay null until a lookup succeeds.
	 */
	public static double latitude;
	public static double longitude;
	// set when one location upload is wanted; the receiver of the next "com.location" clears it
	public static boolean LOCATION_FUNCTION_MODE_SENDLOCATION = false;
}
