/*
 * Masks the local part of an e-mail address with asterisks and leaves the domain as it is.
 */
package com.lorlevan.utils;

public class HidePartialEmail {

	/* Keeps the first two characters of the name (one if it is short) and the domain: ab****@mail.com */
	public static String hidePartialEmail(String email) {
		if (email == null) {
			return null;
		}
		int at = email.indexOf('@');
		// Input with no '@' (index -1) or with '@' first (index 0) comes back unchanged.
		if (at <= 0) {
			return email;
		}
		int keep = at > 2 ? 2 : 1;
		StringBuilder sb = new StringBuilder(email.substring(0, keep));
		for (int i = keep; i < at; i++) {
			sb.append('*');
		}
		return sb.append(email.substring(at)).toString();
	}
}
