/*
 * Stand-in for com.norrira.stcontrol.M2MLock of the lock SDK: the lock the controller is set to
 * talk to, with the key (key id = PIN, LTK) it connects with and the state the lock last reported.
 * It builds on the app's com.lorlevan.utils.ILock (same constructor, status fields and offsets).
 * A community key carries its LTK as hex of a 16-byte IV and the AES-CBC ciphertext of the LTK
 * under SecureMessage.keyDerivePBKDF2(LTK_TRANSPORT_SECRET); decryptLTK reverses that.
 */
package com.norrira.stcontrol;

import com.lorlevan.utils.ILock;
import com.lorlevan.utils.SecureMessage;

import java.util.Arrays;

public class M2MLock extends ILock {
    static final String LTK_TRANSPORT_SECRET = "norrira-stcontrol-ltk";

    public boolean mMotorOn;
    public int mLastBatteryLevel;
    public boolean mHomeMode;

    public M2MLock(String address, String friendlyName, int type, int pin, byte[] ltk) {
        super(address, friendlyName, type, pin, ltk);
    }

    /** The LTK of a community key, or null when the text is not one. */
    public static byte[] decryptLTK(String key) {
        byte[] data = SecureMessage.hexStringToByteArray(key);
        if (data == null || data.length != 32)
            return null;
        return SecureMessage.decryptMessage(Arrays.copyOfRange(data, 16, 32), Arrays.copyOf(data, 16),
                SecureMessage.keyDerivePBKDF2(LTK_TRANSPORT_SECRET));
    }

    public int getPIN() {
        return keyId;
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public int getType() {
        return mType;
    }

    public byte[] getLTK() {
        return ltk;
    }

    public String getLtkHexString() {
        return SecureMessage.byteArrayToHexString(ltk);
    }

    /** A status message: battery level at OFFSET_BATT_LEVEL, state bits at OFFSET_STATUS_BITS. */
    public void parseStatus(byte[] plaintext) {
        int stat = plaintext[OFFSET_STATUS_BITS] & 0xff;
        lastBatteryLevel = mLastBatteryLevel = plaintext[OFFSET_BATT_LEVEL] & 0xff;
        locked = (stat & PROPERTY_LOCK) != 0;
        doorOpened = (stat & PROPERTY_DOOR) != 0;
        alarmOn = (stat & PROPERTY_ALARM) != 0;
        autolockDisabled = (stat & PROPERTY_MODE_AUTOLOCK_DISABLE) != 0;
        mHomeMode = !autolockDisabled;
        motorOn = mMotorOn = (stat & PROPERTY_MOTOR) != 0;
        mRTCSynced = (stat & PROPERTY_RTCSYNC) != 0;
        setStatusValid(true);
    }
}
