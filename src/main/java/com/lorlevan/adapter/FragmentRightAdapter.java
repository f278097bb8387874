/*
 * Keeps the list of nearby devices for a list view and renders each device with a name, an end
 * date and a signal-strength icon. Devices are added without duplicates, as judged by the list's
 * contains, and every add re-sorts the list so the strongest rssi comes first. Callers drive
 * updates through addDevice, removeDevice and clear, then refresh the list view themselves,
 * because none of these methods notifies the adapter.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.NearbyDevice;

import java.util.ArrayList;

public class FragmentRightAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Layout resource id for a row, chosen by the caller; the layout must contain the three view
	 * ids looked up in getView.
	 */
	private int mListItemView;
	private ArrayList<NearbyDevice> mNearbyDeviceList = new ArrayList<NearbyDevice>();
	static class ViewHolder {
		TextView deviceName;
		TextView expireTime;
		ImageView rssi;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	@Override
	public boolean isEnabled(int arg0) {
		return true;
	}
	
	public FragmentRightAdapter(Context context,int view) {
		mContext = context;
		mListItemView = view;
	}

	public void addDevice(NearbyDevice nearbyDevice) {
		if(!mNearbyDeviceList.contains(nearbyDevice)) {
			mNearbyDeviceList.add(nearbyDevice);
			compare(nearbyDevice);
		}
	}

	public void removeDevice(NearbyDevice nearbyDevice) {
		if(mNearbyDeviceList.contains(nearbyDevice)) {
			mNearbyDeviceList.remove(nearbyDevice);
		}
	}

	/**
	 * Returns the adapter's own list, so changes made through it alter what the list view shows.
	 */
	public ArrayList<NearbyDevice> getAllDeviceList() {
		return mNearbyDeviceList;
	}

	// Sorts the device list by descending rssi
	public void compare(NearbyDevice device) {
		ArrayList<NearbyDevice> cmpBleDevice = new ArrayList<NearbyDevice>();
		NearbyDevice cmpNorriRaBleDevice= new NearbyDevice("", "", "0",0);
		cmpBleDevice.add(cmpNorriRaBleDevice);
		// Bubble sort by descending rssi over the whole list; the one-slot cmpBleDevice list holds
		// the element being swapped. Example: for rssi -80, -60, -70, j=0 swaps to -60, -80, -70,
		// then j=1 swaps to -60, -70, -80.
		for(int i = 0; i<mNearbyDeviceList.size() - 1; i++){
			for(int j = 0; j<mNearbyDeviceList.size() - 1 - i; j++){
				if(mNearbyDeviceList.get(j).mRssi < mNearbyDeviceList.get(j+1).mRssi){
					cmpBleDevice.set(0, mNearbyDeviceList.get(j));
					mNearbyDeviceList.set(j, mNearbyDeviceList.get(j+1));
					mNearbyDeviceList.set(j+1, cmpBleDevice.get(0));
				}
			}
		}
	}

	public NearbyDevice getDevice(int position) {
		return mNearbyDeviceList.get(position);
	}

	public void clear() {
		mNearbyDeviceList.clear();
	}

	@Override
	public int getCount() {
		return mNearbyDeviceList.size();
	}

	@Override
	public Object getItem(int i) {
		return mNearbyDeviceList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// General ListView optimization code.
		
		if (view == null) {
			// The row is inflated with a null parent, so the layout parameters of the row's root
			// are not resolved against the list.
			view = LayoutInflater.from(mContext).inflate(mListItemView, null);
			viewHolder = new ViewHolder();
			viewHolder.deviceName = (TextView) view.findViewById(R.id.nearbydeviceName);
			viewHolder.expireTime = (TextView) view.findViewById(R.id.nearbydeviceExpireTime);
			viewHolder.rssi = (ImageView) view.findViewById(R.id.nearbydeviceRssi);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		NearbyDevice device = mNearbyDeviceList.get(i);
		final String deviceName = device.mDeviceName;

		// A null or empty name shows the unknown-device string instead.
		if (deviceName != null && deviceName.length() > 0){
			viewHolder.deviceName.setText(deviceName);
		}else{
			viewHolder.deviceName.setText(R.string.cn_slock_unkown_device);
		}

		// Set validity period
		if(device.mExpireTime.equals("0")) {
			viewHolder.expireTime.setText(mContext.getString(R.string.cn_ula_enddate)+mContext.getResources().getString(R.string.cn_cka_permanent_valid));
		} else {
			viewHolder.expireTime.setText(mContext.getString(R.string.cn_ula_enddate)+device.mExpireTime.substring(0, 10));
		}

		// Offset rssi by 100 to pick the signal icon
		int rssiValue = device.mRssi;
		// After the shift, rssi -70 to 10 (30 to 110) gives three bars, -85 to -71 (15 to 29)
		// gives two, and anything else gives one. Example: -75 + 100 = 25, so two bars.
		rssiValue = rssiValue+100;
		if(rssiValue >=  30 && rssiValue <= 110)
		{
			viewHolder.rssi.setImageResource(R.drawable.ic_signal_3);
		}else if(rssiValue >= 15 && rssiValue <  30){
			viewHolder.rssi.setImageResource(R.drawable.ic_signal_2);
		}else{
			viewHolder.rssi.setImageResource(R.drawable.ic_signal_1);
		}
		return view;
	}

}
