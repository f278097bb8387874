/*
 * Provides hex conversion, PBKDF2 key derivation, MD5, AES-CBC block encryption with a truncated
 * HMAC for lock messages, and AES-GCM wrapping of mKey text. Key material flows from the derive
 * methods into encryptMessage, calculateMac and the mKey pair, which turn it into AES keys. Nearly
 * every method catches its own exceptions and returns null, or an empty array for DerivePBKDF2, so
 * callers must check results instead of catching. All methods are static and share only constants.
 */
package com.lorlevan.utils;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto helpers shared by the lock messages and the server requests.
 * Lock messages: 16-byte blocks under a 16-byte LTK, the 16-byte session nonce as IV,
 * and a 4-byte MAC (HMAC-SHA256 of nonce + ciphertext, truncated).
 */
public class SecureMessage {
    private static final String TAG = "SecureMessage";

    /**
     * AES-128 key size in bytes; keyDerivePBKDF2 produces keys of this length.
     */
    public static final int LTK_LEN = 16;
    /**
     * The MAC kept on the wire is the first 4 bytes of the 32-byte HMAC.
     */
    public static final int MAC_LEN = 4;
    private static final int PBKDF2_ITERATIONS = 1000;
    private static final String LTK_SALT = "M2M_LTK_SALT";
    /**
     * A 12-byte IV is stored at the front of every mKey ciphertext.
     */
    private static final int GCM_IV_LEN = 12;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift removes sign extension. Example: byte 0xAB is -85, -85 >> 4
            // is -6, and -6 & 0x0f is 0x0A, which gives "AB" in uppercase.
            out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /* Two hex digits per byte, either case; returns null for null or malformed input */
    public static byte[] hexStringToByteArray(String hex) {
        // An odd length cannot be split into whole bytes, so it is rejected before any allocation.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            // Character.digit returns -1 for a non-hex character, so one bad digit rejects the
            // whole string. Example: "0aFF" gives {0x0A, 0xFF}, while "0g" gives null.
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /* Hex of the UTF-8 bytes; used for database and table names */
    public static String string2HexString(String str) {
        return str == null ? null : byteArrayToHexString(str.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] pbkdf2(String algorithm, String data, byte[] salt, int bytes) {
        try {
            // PBEKeySpec takes the key length in bits, so bytes is multiplied by 8.
            PBEKeySpec spec = new PBEKeySpec(data.toCharArray(), salt, PBKDF2_ITERATIONS, bytes * 8);
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).getEncoded();
        } catch (Exception e) {
            Log.e(TAG, "PBKDF2 failed: " + e);
            return null;
        }
    }

    /* Request hash (HYHash): PBKDF2-HMAC-SHA256, 32 bytes; empty on failure */
    public static byte[] DerivePBKDF2(String data, String salt) {
        byte[] out = null;
        if (data != null && salt != null && !salt.isEmpty()) {
            out = pbkdf2("PBKDF2WithHmacSHA256", data, salt.getBytes(StandardCharsets.UTF_8), 32);
        }
        // Failure gives a zero-length array rather than null, so callers must check the length.
        return out == null ? new byte[0] : out;
    }

    /* Lock LTK from the admin password: PBKDF2-HMAC-SHA1, 16 bytes */
    public static byte[] keyDerivePBKDF2(String pwd) {
        if (pwd == null) {
            return null;
        }
        // Every call uses the same fixed salt, so the same password always gives the same 16-byte
        // key.
        return pbkdf2("PBKDF2WithHmacSHA1", pwd, LTK_SALT.getBytes(StandardCharsets.UTF_8), LTK_LEN);
    }

    /* User key for mKey transfer from the server salt and the password; hex, null on failure */
    public static String calculateKey(String salt, String pwd) {
        if (salt == null || salt.isEmpty() || pwd == null) {
            return null;
        }
        // byteArrayToHexString passes null through, so a derivation failure gives null; success
        // gives 64 hex characters for 32 bytes.
        return byteArrayToHexString(pbkdf2("PBKDF2WithHmacSHA256", pwd,
                salt.getBytes(StandardCharsets.UTF_8), 32));
    }

    public static byte[] calculateMD5(String str) {
        try {
            // A null str throws inside the try, and the catch turns that into a null return.
            return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "MD5 failed: " + e);
            return null;
        }
    }

    private static byte[] blockCipher(int mode, byte[] data, byte[] nonce, byte[] ltk) {
        if (data == null || nonce == null || ltk == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // Arrays.copyOf pads a short nonce with zeros or cuts a long one, so the IV is always
            // 16 bytes.
            cipher.init(mode, new SecretKeySpec(ltk, "AES"), new IvParameterSpec(Arrays.copyOf(nonce, 16)));
            // With NoPadding, input that is not a multiple of 16 bytes throws, and the catch turns
            // that into null; output has the same length as input.
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, "AES failed: " + e);
            return null;
        }
    }

    /* data is a whole number of 16-byte blocks; returns null on error */
    public static byte[] encryptMessage(byte[] data, byte[] nonce, byte[] ltk) {
        return blockCipher(Cipher.ENCRYPT_MODE, data, nonce, ltk);
    }

    public static byte[] decryptMessage(byte[] ciphertext, byte[] nonce, byte[] ltk) {
        return blockCipher(Cipher.DECRYPT_MODE, ciphertext, nonce, ltk);
    }

    public static byte[] calculateMac(byte[] ciphertext, byte[] nonce, byte[] ltk) {
        if (ciphertext == null || nonce == null || ltk == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(ltk, "HmacSHA256"));
            // The nonce is fed to the MAC before the ciphertext, so both sides must keep this
            // order.
            mac.update(nonce);
            return Arrays.copyOf(mac.doFinal(ciphertext), MAC_LEN);
        } catch (Exception e) {
            Log.e(TAG, "MAC failed: " + e);
            return null;
        }
    }

    public static boolean validateMac(byte[] ciphertext, byte[] mac, byte[] nonce, byte[] ltk) {
        byte[] expected = calculateMac(ciphertext, nonce, ltk);
        // A stored MAC of any length other than 4 bytes fails, because isEqual compares lengths as
        // well as bytes.
        return expected != null && mac != null && MessageDigest.isEqual(expected, mac);
    }

    private static SecretKeySpec mKeyCipherKey(String key) throws Exception {
        // The key is the first 16 bytes of the SHA-256 of the key text, giving AES-128 whatever
        // the text's length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /* mKey text for sending: hex of random IV + AES-GCM ciphertext; null on failure */
    public static String mKeyEncryptNew(String key, String plain) {
        if (key == null || key.isEmpty() || plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[GCM_IV_LEN];
            // A fresh random IV is used on every call, so the same plain text encrypts to
            // different output each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, mKeyCipherKey(key), new GCMParameterSpec(128, iv));
            // Java's GCM appends a 16-byte tag to the ciphertext. Example: 3 plain bytes give 12 +
            // 3 + 16 = 31 bytes, which is 62 hex characters.
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + ct.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return byteArrayToHexString(out);
        } catch (Exception e) {
            Log.e(TAG, "mKey encrypt failed: " + e);
            return null;
        }
    }

    /* Reverse of mKeyEncryptNew; null when the key is wrong or the text was altered */
    public static String mKeyDecryptNew(String key, String cipherHex) {
        byte[] data = hexStringToByteArray(cipherHex);
        // Input no longer than the IV is rejected here; input too short to hold the tag fails in
        // doFinal and returns null.
        if (key == null || key.isEmpty() || data == null || data.length <= GCM_IV_LEN) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, mKeyCipherKey(key),
                    new GCMParameterSpec(128, data, 0, GCM_IV_LEN));
            // doFinal checks the tag before returning any plain text, so a wrong key or altered
            // data throws and ends in null.
            byte[] plain = cipher.doFinal(data, GCM_IV_LEN, data.length - GCM_IV_LEN);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "mKey decrypt failed: " + e);
            return null;
        }
    }
}
