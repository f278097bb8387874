/*
 * Treats null, empty and whitespace-only strings as empty.
 */
package com.lorlevan.utils;

public class JPushUtil {

	/* null, empty or blank */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
