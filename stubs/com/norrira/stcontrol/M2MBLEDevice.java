/*
 * Stand-in for com.norrira.stcontrol.M2MBLEDevice of the lock SDK: a lock as a scan sees it, or as
 * a key names it (new M2MBLEDevice(address)). It builds on the app's NorriRaBLEDevice (address,
 * signal strength, BluetoothDevice). A scanned lock carries its advertising data: the flags and
 * the complete local name (AD type 0x09), which is the lock's model name (e.g. fLock-1).
 */
package com.norrira.stcontrol;

import android.bluetooth.BluetoothDevice;

import com.lorlevan.utils.NorriRaBLEDevice;

import java.nio.charset.StandardCharsets;

public class M2MBLEDevice extends NorriRaBLEDevice {
    private final byte[] mAdvData;
    long mSeenAt;

    public M2MBLEDevice(String address) {
        super(TYPE_UNKNOWN, address, null);
        mAdvData = null;
    }

    M2MBLEDevice(BluetoothDevice device, String advertisedName) {
        super(TYPE_UNKNOWN, device);
        byte[] name = advertisedName.getBytes(StandardCharsets.US_ASCII);
        mAdvData = new byte[5 + name.length];
        mAdvData[0] = 2;
        mAdvData[1] = 0x01;
        mAdvData[2] = 0x06;
        mAdvData[3] = (byte) (name.length + 1);
        mAdvData[4] = 0x09;
        System.arraycopy(name, 0, mAdvData, 5, name.length);
    }

    /** The name the radio reports for the device, or null when it reports none. */
    public String getBluetoothDeviceName() {
        try {
            return getBluetoothDevice() == null ? null : getBluetoothDevice().getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public byte[] getAdvData() {
        return mAdvData;
    }

    /** The model name the lock advertises, else the radio's name for it. */
    public String getReleaseName() {
        for (int i = 0; mAdvData != null && i + 1 < mAdvData.length && mAdvData[i] != 0; i += (mAdvData[i] & 0xff) + 1) {
            if (mAdvData[i + 1] == 0x09)
                return new String(mAdvData, i + 2, Math.min((mAdvData[i] & 0xff) - 1, mAdvData.length - i - 2),
                        StandardCharsets.US_ASCII);
        }
        return getBluetoothDeviceName();
    }
}
