/*
 * Hex-encodes a byte array by delegating to SecureMessage.byteArrayToHexString.
 */
package com.norrira.utils;

import com.lorlevan.utils.SecureMessage;

public class M2MStringUtils
{
	public static String byteArrayToHexString(byte[] bytes)
	{
		return SecureMessage.byteArrayToHexString(bytes);
	}
}
