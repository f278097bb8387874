/*
 * Keeps the Bluetooth LE devices found by a scan and lists them with the strongest signal first.
 * addDevice appends a new device and then re-sorts the whole list by RSSI in place. getView shows
 * the name, the address and a three-step signal icon. None of the mutating methods calls
 * notifyDataSetChanged, so the owner must do it after changing the list.
 */
package com.lorlevan.adapter;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.NorriRaBLEDevice;

import java.util.ArrayList;

public class DeviceScanAdapter extends BaseAdapter {

	private ArrayList<NorriRaBLEDevice> mBleDevices;
	private LayoutInflater mInflater;
	/**
	 * Layout resource inflated for each row; it must contain the devicescanDeviceAddress,
	 * devicescanDeviceName and devicescanRssi views.
	 */
	private int mListItemView;

	public DeviceScanAdapter(LayoutInflater inflate, int view) {
		super();
		mBleDevices = new ArrayList<NorriRaBLEDevice>();
		mInflater = inflate;
		mListItemView = view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void addDevice(NorriRaBLEDevice NorriRaBleDevice) {
		// Duplicates are found with List.contains, that is the device's equals. The sort runs only
		// when a device is added, so an RSSI change on a stored device does not move it.
		if (!mBleDevices.contains(NorriRaBleDevice)) {
			mBleDevices.add(NorriRaBleDevice);
			compare(NorriRaBleDevice);
		}
	}

	public void removeDevice(NorriRaBLEDevice NorriRaBleDevice) {
		if (mBleDevices.contains(NorriRaBleDevice)) {
			mBleDevices.remove(NorriRaBleDevice);
		}
	}

	public ArrayList<NorriRaBLEDevice> getAllDeviceList() {
		// Returns the adapter's own list, not a copy, so caller edits change what the ListView
		// shows.
		return mBleDevices;
	}

	/**
	 * Bubble sort in descending RSSI order over the whole list; the argument is not read. Each
	 * outer pass sinks the weakest remaining device to the end. Example: -70, -50, -90 becomes
	 * -50, -70, -90.
	 */
	public void compare(NorriRaBLEDevice NorriRaBleDevice) {
		ArrayList<NorriRaBLEDevice> cmpBleDevice = new ArrayList<NorriRaBLEDevice>();
		// The one-element list is the swap slot; the placeholder device only fills it until the
		// first swap.
		NorriRaBLEDevice cmpNorriRaBleDevice = new NorriRaBLEDevice(0, "FF:FF:FF:FF:FF:FF", "");
		cmpBleDevice.add(cmpNorriRaBleDevice);
		int n = mBleDevices.size();
		for (int i = 0; i < mBleDevices.size() - 1; i++) {
			for (int j = 0; j < n - 1 - i; j++) {
				if ((mBleDevices.get(j).getRssi()) < (mBleDevices.get(j + 1).getRssi())) {// 按信号从强到弱排序，将弱信号沉到底部
					cmpBleDevice.set(0, mBleDevices.get(j));
					mBleDevices.set(j, mBleDevices.get(j + 1));
					mBleDevices.set(j + 1, cmpBleDevice.get(0));
				}
			}
		}
	}

	public NorriRaBLEDevice getDevice(int position) {
		return mBleDevices.get(position);
	}

	/**
	 * Matches the wrapped BluetoothDevice by equals and returns the first matching index, or -1
	 * when there is no match or the argument is null.
	 */
	public int indexOf(BluetoothDevice NorriRaBleDevice) {
		if (NorriRaBleDevice != null) {
			for (int i = 0; i < mBleDevices.size(); i++) {
				if (NorriRaBleDevice.equals(mBleDevices.get(i).getBluetoothDevice()))
					return i;
			}
			return -1;
		} else
			return -1;
	}

	public void clear() {
		mBleDevices.clear();
	}

	@Override
	public int getCount() {
		return mBleDevices.size();
	}

	@Override
	public Object getItem(int i) {
		return mBleDevices.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder viewHolder;

		// General ListView optimization code.
		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the viewReuse is
		// null.
		if (view == null) {
			view = mInflater.inflate(mListItemView, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceAddress = (TextView) view.findViewById(R.id.devicescanDeviceAddress);
			viewHolder.deviceName = (TextView) view.findViewById(R.id.devicescanDeviceName);
			viewHolder.deviceRssi = (ImageView) view.findViewById(R.id.devicescanRssi);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		NorriRaBLEDevice device = mBleDevices.get(i);
		// A null or empty name falls back to the unknown-device string.
		final String deviceName = device.getName();
		if (deviceName != null && deviceName.length() > 0)
			viewHolder.deviceName.setText(deviceName);
		else
			viewHolder.deviceName.setText(R.string.cn_slock_unkown_device);
		viewHolder.deviceAddress.setText(device.getAddress());

		// Shifts RSSI into a level: -60 gives 40 (three bars), -80 gives 20 (two bars), -90 gives
		// 10 (one bar); a level above 110 also gets one bar.
		int level = device.getRssi() + 100;
		if (level >= 30 && level <= 110)
			viewHolder.deviceRssi.setImageResource(R.drawable.ic_signal_3);
		else if (level >= 15 && level < 30)
			viewHolder.deviceRssi.setImageResource(R.drawable.ic_signal_2);
		else
			viewHolder.deviceRssi.setImageResource(R.drawable.ic_signal_1);

		return view;
	}

	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		ImageView deviceRssi;
	}

}
