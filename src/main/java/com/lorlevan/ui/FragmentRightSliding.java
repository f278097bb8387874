/*
 * Lists nearby locks that the user holds keys for, by matching BLE scan results against
 * MainActivity's list of unhidden key records. A scan listener, set on resume and removed on
 * pause, reruns the match on the UI thread each time devices are discovered. While this view is
 * active, the scanner is taken out of power-save mode when the user is logged in and a scan is
 * running, and it is switched back on at pause. Tapping a row passes the matching key record and
 * its signal strength to the host activity, which must implement Callback.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlevan.adapter.FragmentRightAdapter;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.NearbyDevice;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;
import com.norrira.stcontrol.M2MBLEScanner;

import java.util.ArrayList;
import java.util.List;

public class FragmentRightSliding extends BleFragment {
    private View mFragView;
    private ListView mListView;
    private FragmentRightAdapter mAdapter;
    /**
     * Created only if a user is logged in at onCreate. While it is null, refreshScanedDevice does
     * nothing. It holds the key records behind the rows.
     */
    private List<GetKeyResponse.KeyInfo> mScanedList = null;
    private Callback mCallback;

    /**
     * The rebuild is posted to the UI thread because it changes the adapter. The devices argument
     * is not read, since the rebuild uses the scanner's full discovered list.
     */
    private M2MBLEScanner.M2MBLEScanListener mScanListener = new M2MBLEScanner.M2MBLEScanListener() {
        @Override
        public void onDeviceDiscovered(final List<M2MBLEDevice> devices) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    refreshScanedDevice();
                }
            });
        }
    };

    public interface Callback {
        public abstract void onNearbyDeviceChange(GetKeyResponse.KeyInfo lockInfo, int rssi);
    }

    private void initWidget() {
        mListView = (ListView) mFragView.findViewById(R.id.rightslidingList);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's address is compared with every record's mLockUUID, and the
                // callback fires once for each match.
                NearbyDevice device = mAdapter.getDevice(position);
                for (GetKeyResponse.KeyInfo keyinfo : mScanedList) {
                    if (device.mDeviceAddr.equals(keyinfo.mLockUUID)) {
                        mCallback.onNearbyDeviceChange(keyinfo, device.mRssi);
                    }
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalParameter.UserId != null && GlobalParameter.LoginState) {
            mScanedList = new ArrayList<GetKeyResponse.KeyInfo>();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mFragView == null) {
            mFragView = inflater.inflate(R.layout.fragment_rightsliding,
                    container, false);
            initWidget();
        }

        if (mAdapter == null) {
            mAdapter = new FragmentRightAdapter(getActivity(), R.layout.listitem_nearby_device);
        }

        mListView.setAdapter(mAdapter);

        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Power-save mode is turned off only when a user is logged in and a scan is already
        // running. The listener is set either way.
        if (GlobalParameter.UserId != null && GlobalParameter.LoginState){
            if(M2MBLEController.getController().getScanner().isScanning()){
                M2MBLEController.getController().getScanner().enablePowerSaveMode(false);
            }
        }
        M2MBLEController.getController().getScanner().setScanListener(mScanListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Power-save mode is switched back on while the scan keeps running, and the listener is
        // removed so no rebuild runs while the fragment is paused.
        if(M2MBLEController.getController().getScanner().isScanning()) {
            M2MBLEController.getController().getScanner().enablePowerSaveMode(true);
        }
        M2MBLEController.getController().getScanner().removeScanListener(mScanListener);

    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onStop() {

        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host is cast once here, so a host that lacks Callback fails at attach time with
            // a message naming it.
            mCallback = (Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Callback");
        }
    }

    /**
     * Clears all rows and rebuilds them. It returns with no change when logged out, when
     * mScanedList or the adapter has not been created, or when MainActivity has no key list.
     */
    public void refreshScanedDevice() {
        if (GlobalParameter.UserId != null && GlobalParameter.LoginState) {
            MainActivity activity = (MainActivity) getActivity();

            List<GetKeyResponse.KeyInfo> tmpAllKeyInfoList = MainActivity.getAllKeyUnhideList();
            if (mScanedList == null) {
                return;
            }

            if (mAdapter == null) {
                return;
            }

            if (null == tmpAllKeyInfoList) {
                return;
            }

            mScanedList.clear();
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();

            List<M2MBLEDevice> tmplist = M2MBLEController.getController().getScanner().getDiscoveredDevices();
            // Every discovered device is checked against every key record, so a device matching
            // two records adds two rows.
            for (M2MBLEDevice scandevice : tmplist) {
                for (GetKeyResponse.KeyInfo keyinfo : tmpAllKeyInfoList) {
                    if (scandevice.getAddress().equals(keyinfo.mLockUUID)) {
                        mScanedList.add(keyinfo);
                        String expireTime = "";
                        // Auth status 1 sends "0" as the expiry, status 2 sends the record's end
                        // date, and any other status sends an empty string.
                        if (keyinfo.mAuthStatus == 1) {
                            expireTime = "0";
                        } else if (keyinfo.mAuthStatus == 2) {
                            expireTime = keyinfo.mAuthDateEnd;
                        }

                        NearbyDevice nearbyDevice = new NearbyDevice(keyinfo.mLockUUID, keyinfo.mKeyTitle, expireTime, scandevice.getRssi());
                        mAdapter.addDevice(nearbyDevice);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }
}
