/*
 * Stand-in for com.norrira.stcontrol.M2MBLEMessage of the lock SDK: the secured lock messages.
 * The cipher and MAC are SecureMessage's (AES-CBC under the LTK with the session nonce as IV, a
 * 4-byte HMAC tag); a new mKey is the seed encrypted under the admin LTK. seal/open build and
 * check the frames the controller and the simulated lock exchange: a 16-byte-block plaintext
 * (counter, type, data; little-endian) encrypted, followed by the MAC of the ciphertext.
 */
package com.norrira.stcontrol;

import com.lorlevan.utils.SecureMessage;

import java.util.Arrays;

public class M2MBLEMessage {
    private static final M2MBLEMessage Instance = new M2MBLEMessage();

    public static M2MBLEMessage getInstance() {
        return Instance;
    }

    public byte[] encryptMessage(byte[] plain, byte[] nonce, byte[] ltk) {
        return SecureMessage.encryptMessage(plain, nonce, ltk);
    }

    public byte[] decryptMessage(byte[] cipher, byte[] nonce, byte[] ltk) {
        return SecureMessage.decryptMessage(cipher, nonce, ltk);
    }

    public byte[] calculateMac(byte[] cipher, byte[] nonce, byte[] ltk) {
        return SecureMessage.calculateMac(cipher, nonce, ltk);
    }

    public boolean validateMac(byte[] cipher, byte[] mac, byte[] nonce, byte[] ltk) {
        return SecureMessage.validateMac(cipher, mac, nonce, ltk);
    }

    /** One AES block of the seed under the LTK (CBC with a zero IV): both ends derive the same key. */
    public byte[] deriveNewMKey(byte[] seed, byte[] ltk) {
        return SecureMessage.encryptMessage(Arrays.copyOf(seed, 16), new byte[16], ltk);
    }

    /** The frame for one message, or null when the key is missing or the cipher fails. */
    static byte[] seal(int counter, int type, byte[] data, byte[] nonce, byte[] ltk) {
        int len = data == null ? 0 : data.length;
        byte[] plain = new byte[(4 + len + 15) / 16 * 16];
        plain[0] = (byte) counter;
        plain[1] = (byte) (counter >> 8);
        plain[2] = (byte) type;
        plain[3] = (byte) (type >> 8);
        if (len > 0)
            System.arraycopy(data, 0, plain, 4, len);
        byte[] cipher = SecureMessage.encryptMessage(plain, nonce, ltk);
        byte[] mac = SecureMessage.calculateMac(cipher, nonce, ltk);
        if (cipher == null || mac == null)
            return null;
        byte[] frame = Arrays.copyOf(cipher, cipher.length + mac.length);
        System.arraycopy(mac, 0, frame, cipher.length, mac.length);
        return frame;
    }

    /** The plaintext of a frame, or null when its size or MAC is wrong (wrong key or altered). */
    static byte[] open(byte[] frame, byte[] nonce, byte[] ltk) {
        if (frame == null || frame.length < 20 || (frame.length - SecureMessage.MAC_LEN) % 16 != 0)
            return null;
        int n = frame.length - SecureMessage.MAC_LEN;
        byte[] cipher = Arrays.copyOf(frame, n);
        if (!SecureMessage.validateMac(cipher, Arrays.copyOfRange(frame, n, frame.length), nonce, ltk))
            return null;
        return SecureMessage.decryptMessage(cipher, nonce, ltk);
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }
}
