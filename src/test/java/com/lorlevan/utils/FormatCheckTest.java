/*
 * Checks the input rules for phone, email, passwords, verification codes and ID numbers with
 * passing and failing examples at each boundary.
 */
package com.lorlevan.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input rules of the account, lock and identity screens. */
public class FormatCheckTest {

    @Test
    public void accountInputs() {
        assertTrue(FormatCheck.isPhoneNumFormat("13812345678"));
        // Only eleven digits beginning with 1 pass: ten digits or a leading 2 fail, and null gives
        // false instead of an exception.
        assertFalse(FormatCheck.isPhoneNumFormat("1381234567"));
        assertFalse(FormatCheck.isPhoneNumFormat("23812345678"));
        assertFalse(FormatCheck.isPhoneNumFormat(null));
        assertTrue(FormatCheck.isEmailFormat("li.ming@mail.example.com"));
        // A domain without a dot is refused.
        assertFalse(FormatCheck.isEmailFormat("li.ming@localhost"));
        assertTrue(FormatCheck.isAccountPwdFormat("abc123"));
        // Account passwords need at least six characters, and a space anywhere fails.
        assertFalse(FormatCheck.isAccountPwdFormat("abc12"));
        assertFalse(FormatCheck.isAccountPwdFormat("abc 1234"));
        assertTrue(FormatCheck.isVerifyCodeFormat("012345"));
        assertFalse(FormatCheck.isVerifyCodeFormat("12345a"));
    }

    @Test
    public void lockAndIdentityInputs() {
        assertTrue(FormatCheck.isDevicePwdFormat("12345678"));
        assertTrue(FormatCheck.isDevicePwdFormat("1234567890abcdef"));
        // Device passwords range from 8 to 16 characters, so 7 and 17 both fail.
        assertFalse(FormatCheck.isDevicePwdFormat("1234567"));
        assertFalse(FormatCheck.isDevicePwdFormat("1234567890abcdefg"));
        assertTrue(FormatCheck.isUnlockPasswdFormat("246810"));
        // Unlock passwords are exactly six digits, so seven fail.
        assertFalse(FormatCheck.isUnlockPasswdFormat("2468101"));
        assertTrue(FormatCheck.isValidIDFormat("11010519491231002X"));
        assertTrue(FormatCheck.isValidIDFormat("110105491231002"));
        // Both the 18-character form ending in X and the 15-digit form pass. The same 18-character
        // number with a final 1 instead of X is refused.
        assertFalse(FormatCheck.isValidIDFormat("110105194912310021"));
    }
}
