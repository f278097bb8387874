/*
 * Forwards e-mail masking to HidePartialEmail and hex decoding to SecureMessage, adding no logic
 * of its own.
 */
package com.lorlevan.utils;

public class M2MStringUtils {

	public static String hidePartialEmail(String email) {
		return HidePartialEmail.hidePartialEmail(email);
	}

	public static byte[] hexStringToByteArray(String hex) {
		return SecureMessage.hexStringToByteArray(hex);
	}
}
