/*
 * Checks user input with one precompiled regular expression per field; every check returns false
 * for null. The ID card check adds a checksum test for the 18-character form.
 */
package com.lorlevan.utils;

import java.util.regex.Pattern;

/**
 * Input format rules of the account, lock and identity screens.
 */
public class FormatCheck {
	// mainland mobile number: 11 digits starting with 1
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	/**
	 * Needs one or more characters before '@' and at least one dot-separated label after the
	 * domain name.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
	// account password: 6 to 16 printable ASCII characters, no spaces
	private static final Pattern ACCOUNT_PWD = Pattern.compile("^[\\x21-\\x7E]{6,16}$");
	// SMS / e-mail verification code: 6 digits
	private static final Pattern VERIFY_CODE = Pattern.compile("^\\d{6}$");
	// lock admin password: 8 to 16 characters (as ILockAddDialogFragment)
	private static final Pattern DEVICE_PWD = Pattern.compile("^\\S{8,16}$");
	// keypad unlock code: 6 digits
	private static final Pattern UNLOCK_PWD = Pattern.compile("^\\d{6}$");
	// resident ID: 15 digits, or 17 digits and a check character
	private static final Pattern ID_CARD = Pattern.compile("^(\\d{15}|\\d{17}[\\dXx])$");
	private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final String ID_CHECK = "10X98765432";

	/**
	 * Handles null in one place, so no public check throws on null input.
	 */
	private static boolean matches(Pattern p, String s) {
		return s != null && p.matcher(s).matches();
	}

	public static boolean isPhoneNumFormat(String s) {
		return matches(PHONE, s);
	}

	public static boolean isEmailFormat(String s) {
		return matches(EMAIL, s);
	}

	public static boolean isAccountPwdFormat(String s) {
		return matches(ACCOUNT_PWD, s);
	}

	public static boolean isVerifyCodeFormat(String s) {
		return matches(VERIFY_CODE, s);
	}

	public static boolean isDevicePwdFormat(String s) {
		return matches(DEVICE_PWD, s);
	}

	public static boolean isUnlockPasswdFormat(String s) {
		return matches(UNLOCK_PWD, s);
	}

	/* 18-character numbers must carry the right ISO 7064 MOD 11-2 check character */
	public static boolean isValidIDFormat(String s) {
		// The regular expression has already ensured the first 17 characters are digits, which the
		// loop below depends on.
		if (!matches(ID_CARD, s)) {
			return false;
		}
		// The 15-digit form has no check character, so passing the pattern is enough.
		if (s.length() == 15) {
			return true;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			// Each digit is multiplied by the weight at its own position and the products are
			// added.
			sum += (s.charAt(i) - '0') * ID_WEIGHTS[i];
		}
		// Example: if sum % 11 is 0 the 18th character must be '1', and if it is 2 it must be 'X'
		// or 'x'.
		return Character.toUpperCase(s.charAt(17)) == ID_CHECK.charAt(sum % 11);
	}
}
