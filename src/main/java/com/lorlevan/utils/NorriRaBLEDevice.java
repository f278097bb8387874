/*
 * Wraps an Android BluetoothDevice with one of the TYPE codes, an optional friendly name, the
 * device address cached at construction and a signal strength value. Constructors chain to the
 * BluetoothDevice form. getName prefers the friendly name over the device's own name.
 */
package com.lorlevan.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/* norrira bluetooth device */
public class NorriRaBLEDevice {

	// m2m bluetooth device types: lock, sbox, etc..
	public final static int TYPE_DECRPT = -2;
	public final static int TYPE_UNKNOWN = -1;
	public final static int TYPE_ILOCK = 0;
	public final static int TYPE_ALOCK = 1;
	public final static int TYPE_ILOCK3 = 3;
	public final static int TYPE_ILOCK1 = 4;
	public final static int TYPE_ILOCK2 = 5;
	public final static int TYPE_FLOCK1 = 6;
	public final static int TYPE_SBOX1 = 7;
	public final static int TYPE_CLOCK = 8;

	public int mType;

	/**
	 * May be null; then mAddress stays null and getName returns null unless a friendly name is
	 * set.
	 */
	private BluetoothDevice mDevice;
	public String mFriendlyName;
	private String mAddress;
	/**
	 * Stays 0 until setRssi is called.
	 */
	private int rssi = 0;

	public NorriRaBLEDevice(int type, BluetoothDevice dev, String friendly_name) {
		mType = type;
		mDevice = dev;
		if (mDevice != null) {
			mAddress = dev.getAddress();
		}
		mFriendlyName = friendly_name;
	}

	public NorriRaBLEDevice(int type, String dev_address, String friendly_name) {
		// Resolves the address through the default adapter, so this form needs a Bluetooth adapter
		// to be present.
		this(type, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
				dev_address), friendly_name);
	}

	public NorriRaBLEDevice(int type, BluetoothDevice dev) {
		this(type, dev, null);
	}

	public String getName() {
		if (mFriendlyName != null) {
			return mFriendlyName;
		} else {
			return (mDevice != null) ? mDevice.getName() : null;
		}
	}

	public String getAddress() {
		return mAddress;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int mRssi) {
		rssi = mRssi;
	}

	public BluetoothDevice getBluetoothDevice() {
		return mDevice;
	}
}
