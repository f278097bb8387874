/*
 * Stand-in for com.norrira.stcontrol.M2MBLEScanner of the lock SDK: the BLE scan for locks. While
 * scanning with the Bluetooth adapter enabled, each scan period sees the simulated locks in range
 * (SimulatedLock, from the stand-in's data file) with their signal strength. A device counts as
 * discovered for DeviceDiscoveredThreshold ms after it was last seen. Listeners hear of changes to
 * the discovered list, or after every period once enableFakeCallback(true) is set; they are called
 * on the main looper.
 */
package com.norrira.stcontrol;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class M2MBLEScanner {
    public interface M2MBLEScanListener {
        void onDeviceDiscovered(List<M2MBLEDevice> devices);
    }

    public static int DeviceDiscoveredThreshold = 10000;
    static final long SCAN_PERIOD_MS = 1000;
    static final long POWER_SAVE_PERIOD_MS = 4000;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<M2MBLEScanListener> mListeners = new CopyOnWriteArrayList<M2MBLEScanListener>();
    private final Map<String, M2MBLEDevice> mSeen = new LinkedHashMap<String, M2MBLEDevice>();
    private boolean mScanning;
    private boolean mPowerSave;
    private boolean mFakeCallback;
    private int mLastCount;

    private final Runnable mScanPeriod = new Runnable() {
        public void run() {
            scanPeriod();
        }
    };

    public M2MBLEScanner(BluetoothAdapter adapter) {
        mAdapter = adapter;
    }

    public synchronized void startScan() {
        if (!mScanning) {
            mScanning = true;
            mHandler.post(mScanPeriod);
        }
    }

    public synchronized void stopScan() {
        mScanning = false;
        mHandler.removeCallbacks(mScanPeriod);
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }

    /** Power save scans less often. */
    public synchronized void enablePowerSaveMode(boolean enable) {
        mPowerSave = enable;
    }

    public void setScanListener(M2MBLEScanListener listener) {
        if (listener != null && !mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeScanListener(M2MBLEScanListener listener) {
        mListeners.remove(listener);
    }

    public synchronized void enableFakeCallback(boolean enable) {
        mFakeCallback = enable;
    }

    public synchronized List<M2MBLEDevice> getDiscoveredDevices() {
        List<M2MBLEDevice> devices = new ArrayList<M2MBLEDevice>();
        long now = SystemClock.uptimeMillis();
        for (M2MBLEDevice device : mSeen.values())
            if (now >= device.mSeenAt && now - device.mSeenAt <= DeviceDiscoveredThreshold)
                devices.add(device);
        return devices;
    }

    /** The discovered device with the strongest signal among these addresses, or null. */
    public synchronized M2MBLEDevice getNearestDeviceInSet(List<String> addresses) {
        M2MBLEDevice nearest = null;
        for (M2MBLEDevice device : getDiscoveredDevices())
            if (addresses != null && addresses.contains(device.getAddress())
                    && (nearest == null || device.getRssi() > nearest.getRssi()))
                nearest = device;
        return nearest;
    }

    public synchronized boolean isDeviceDiscovered(String address) {
        for (M2MBLEDevice device : getDiscoveredDevices())
            if (device.getAddress().equalsIgnoreCase(address))
                return true;
        return false;
    }

    private void scanPeriod() {
        List<M2MBLEDevice> found;
        boolean changed = false;
        synchronized (this) {
            if (!mScanning)
                return;
            if (mAdapter != null && mAdapter.isEnabled()) {
                for (SimulatedLock lock : SimulatedLock.inRange()) {
                    M2MBLEDevice device = mSeen.get(lock.getAddress());
                    if (device == null) {
                        device = new M2MBLEDevice(mAdapter.getRemoteDevice(lock.getAddress()), lock.getModel());
                        mSeen.put(lock.getAddress(), device);
                        changed = true;
                    }
                    device.setRssi(lock.getRssi());
                    device.mSeenAt = SystemClock.uptimeMillis();
                }
            }
            found = getDiscoveredDevices();
            changed |= found.size() != mLastCount;
            mLastCount = found.size();
            mHandler.postDelayed(mScanPeriod, mPowerSave ? POWER_SAVE_PERIOD_MS : SCAN_PERIOD_MS);
        }
        if (changed || mFakeCallback)
            for (M2MBLEScanListener listener : mListeners)
                listener.onDeviceDiscovered(found);
    }
}
