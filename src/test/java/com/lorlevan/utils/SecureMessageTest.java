/*
 * Checks the lock message crypto and the mKey text crypto as round trips. A lock message is
 * encrypted and MACed under a key derived from a password; the MAC must fail for an altered cipher
 * or a key from another password. An mKey text is encrypted under a key from salt and secret, and
 * decrypts back only with the same key; a wrong key or an altered text gives null.
 */
package com.lorlevan.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lock messages and mKey texts: round trips, and a changed message or a wrong key is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SecureMessageTest {

    @Test
    public void lockMessageRoundTripAndMacCheck() {
        // The password-derived LTK is always 16 bytes here, the key that the three message calls
        // below share with the nonce.
        byte[] ltk = SecureMessage.keyDerivePBKDF2("admin1234");
        assertEquals(16, ltk.length);
        byte[] nonce = SecureMessage.hexStringToByteArray("000102030405060708090A0B0C0D0E0F");
        byte[] plain = SecureMessage.hexStringToByteArray("01000200AABBCCDDEEFF001122334455");

        byte[] cipher = SecureMessage.encryptMessage(plain, nonce, ltk);
        byte[] mac = SecureMessage.calculateMac(cipher, nonce, ltk);
        // A 16-byte plaintext gives a 16-byte cipher, and the MAC over it is cut to 4 bytes.
        assertEquals(16, cipher.length);
        assertEquals(4, mac.length);
        assertTrue(SecureMessage.validateMac(cipher, mac, nonce, ltk));
        assertArrayEquals(plain, SecureMessage.decryptMessage(cipher, nonce, ltk));

        byte[] tampered = cipher.clone();
        // Flipping one bit of byte 5 is enough to break the MAC, and so is a key derived from a
        // password one character longer.
        tampered[5] ^= 1;
        assertFalse(SecureMessage.validateMac(tampered, mac, nonce, ltk));
        assertFalse(SecureMessage.validateMac(cipher, mac, nonce, SecureMessage.keyDerivePBKDF2("admin12345")));
    }

    @Test
    public void mKeyTextDecryptsOnlyWithTheSameUserKey() {
        String key = SecureMessage.calculateKey("salt-from-server", "secret1");
        String text = "Front door^AA:BB:CC:DD:EE:01^00112233^2^0^6^1";
        String sent = SecureMessage.mKeyEncryptNew(key, text);

        assertEquals(text, SecureMessage.mKeyDecryptNew(key, sent));
        // A key from the same salt but another secret gives null rather than wrong text.
        assertNull(SecureMessage.mKeyDecryptNew(SecureMessage.calculateKey("salt-from-server", "secret2"), sent));
        // The last character of the sent text is swapped between 0 and 1, changing it whatever it
        // ended with.
        String altered = sent.substring(0, sent.length() - 1) + (sent.endsWith("0") ? "1" : "0");
        assertNull(SecureMessage.mKeyDecryptNew(key, altered));
    }
}
