/*
 * Looks up the adapter through the BluetoothManager system service and falls back to the legacy
 * default-adapter call.
 */
package com.norrira.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothUtil
{
	/**
	 * The phone's Bluetooth adapter, or null when the device has none.
	 */
	public static BluetoothAdapter getAdapter(Context context)
	{
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null && manager.getAdapter() != null)
			return manager.getAdapter();
		// This is reached when the manager service is absent or returns no adapter; the fallback
		// can itself return null.
		return BluetoothAdapter.getDefaultAdapter();
	}
}
