/*
 * Keeps M2MBLEDevice scan results ordered from strongest to weakest signal. Each add and each RSSI
 * update re-sorts the list with DeviceComparator. getView shows a display name, the address and a
 * three-step signal icon. None of the mutating methods notifies the ListView, so the owner must
 * call notifyDataSetChanged after using them.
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
import com.norrira.stcontrol.M2MBLEDevice;
import com.norrira.utils.M2MListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DeviceScanAdapterNew extends BaseAdapter {

	private ArrayList<M2MBLEDevice> mBleDevices;
	private LayoutInflater mInflater;
	private int mListItemView;

	public DeviceScanAdapterNew(LayoutInflater inflate, int view) {
		super();
		mBleDevices = new ArrayList<M2MBLEDevice>();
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

	/**
	 * index is a position in the sorted list; after the re-sort the device may move, so any index
	 * the caller kept can point to a different device.
	 */
	public void updateDeviceRSSI(int index, int rssi) {
		M2MBLEDevice device = getDevice(index);
		device.setRssi(rssi);
		// Collections.sort is stable, so devices with equal RSSI keep their relative order.
		Collections.sort(mBleDevices, new DeviceComparator());
	}

	public void addDevice(M2MBLEDevice NorriRaBleDevice) {
		// Duplicates are decided by M2MListUtils.objectInList, and only a newly added device
		// triggers a re-sort.
		if (!M2MListUtils.objectInList(mBleDevices, NorriRaBleDevice)) {
			mBleDevices.add(NorriRaBleDevice);
			Collections.sort(mBleDevices, new DeviceComparator());
		}
	}

	/**
	 * Removal goes through equals, so it succeeds only when the argument equals a stored entry.
	 */
	public void removeDevice(NorriRaBLEDevice norriRaBleDevice) {
		if (mBleDevices.contains(norriRaBleDevice)) {
			mBleDevices.remove(norriRaBleDevice);
		}
	}

	public ArrayList<M2MBLEDevice> getAllDeviceList() {
		// Returns the live list, so the caller's changes bypass the sorting done here.
		return mBleDevices;
	}

	public M2MBLEDevice getDevice(int position) {
		return mBleDevices.get(position);
	}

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
		M2MBLEDevice device = mBleDevices.get(i);
		final String deviceName = device.getReleaseName();
		// The release name "sLock-3FC" is shown as "sLock-FC". The first test excludes that name
		// so it reaches the second branch. Null or empty names get the unknown-device string.
		if (deviceName != null && deviceName.length() > 0 && !deviceName.equals("sLock-3FC"))
			viewHolder.deviceName.setText(deviceName);
		else if("sLock-3FC".equals(deviceName))
			viewHolder.deviceName.setText("sLock-FC");
		else
			viewHolder.deviceName.setText(R.string.cn_slock_unkown_device);
		viewHolder.deviceAddress.setText(device.getAddress());

		// Level is RSSI + 100: -65 gives 35 and the three-bar icon, -82 gives 18 and two bars, -95
		// gives 5 and one bar.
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

	// strongest signal first
	private class DeviceComparator implements Comparator<M2MBLEDevice> {
		@Override
		public int compare(M2MBLEDevice m2MBLEDevice, M2MBLEDevice m2MBLEDevice1) {
			// A higher RSSI returns -1 and sorts first. Example: comparing -40 with -70 gives -1,
			// so -40 comes before -70; equal values give 0.
			if (m2MBLEDevice.getRssi() > m2MBLEDevice1.getRssi()) {
				return -1;
			} else if (m2MBLEDevice.getRssi() < m2MBLEDevice1.getRssi()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
