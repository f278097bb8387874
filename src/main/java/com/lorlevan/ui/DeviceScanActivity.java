/*
 * Scans for Bluetooth LE locks through the shared M2MBLEController scanner and lists only those
 * whose advertised name maps to lock type 6, shown as "sLock-FC", with their signal strength.
 * onCreate wires the views and animations and checks for an adapter; each onResume builds a fresh
 * list adapter and either starts the scan or asks the user to turn Bluetooth on, and onPause stops
 * the scan and empties the list. The scan listener, the Stop/scan button and scanLeDevice all
 * share the mScanning flag and the set of devices already seen. Tapping a listed lock opens an add
 * dialog, and a successful add is reported back to the caller when Back is pressed.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.adapter.DeviceScanAdapter;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.ILock;
import com.lorlevan.utils.NorriRaBLEDevice;
import com.lorlevan.utils.MsgBoxUtil;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;
import com.norrira.stcontrol.M2MBLEScanner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 1.扫描识别到的sLock-FC
 * 
 */
public class DeviceScanActivity extends BleActivity implements ILockAddDialogFragment.AddDeviceDialogListener {

    /**
     * Request code for the enable-Bluetooth prompt, matched in onActivityResult; this code sends
     * the prompt from onResume and from the scan button.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    private TextView mStop;
    private ImageButton mScanButton;
    private ImageView mMiddleCircle;
    private ImageView mSmallCircle;
    private ListView mScanedDeviceList;
    private LinearLayout mBack;

    private DeviceScanAdapter mDeviceScanAdapter; // 储存扫描到的设备及其基本信息的适配器

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True while a scan is running; scanLeDevice and the button handler set it, and it decides
     * whether the button stops or starts the scan.
     */
    private boolean mScanning;

    private Animation mCircleSetAnim;
    private Animation mMiddleCircleAnim;
    private Animation mCircleRotationAnim;

    private DeviceScanListener onClickListener;

    // 如果从这个activity真的成功绑定了设备, 则置这个标志位, 提示mainactivity要刷新设备列表
    private boolean mReallyAddDevice = false;

    /**
     * Every device reported since the current scan started, including those the type filter
     * rejected, so each one is checked only once per scan; scanLeDevice(true) empties it.
     */
    Set<BluetoothDevice> mUniqueBLEDevices = new HashSet<BluetoothDevice>();

    /**
     * The Stop text and the scan button share one listener, so both toggle the scan the same way.
     */
    private void widgetInit() {
        mBack = (LinearLayout) findViewById(R.id.devicescanBack);
        mStop = (TextView) findViewById(R.id.devicescanStop);
        mScanButton = (ImageButton) findViewById(R.id.devicescanButton);
        mMiddleCircle = (ImageView) findViewById(R.id.devicescanMiddleCircle);
        mSmallCircle = (ImageView) findViewById(R.id.devicescanSmallCircle);
        mScanedDeviceList = (ListView) findViewById(R.id.devicescanList);
        mScanedDeviceList.setVerticalScrollBarEnabled(false);

        onClickListener = new DeviceScanListener();
        mBack.setOnClickListener(onClickListener);
        mStop.setOnClickListener(onClickListener);
        mScanButton.setOnClickListener(onClickListener);
        // Forwards list taps to onListItemClick with the tapped row position, which indexes the
        // scan adapter's device list.
        mScanedDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceScanActivity.this.onListItemClick(mScanedDeviceList, mScanedDeviceList, position, id);
            }
        });
    }

    private void animInit() {
        // 加载循环动画
        mCircleRotationAnim = AnimationUtils.loadAnimation(this, R.anim.anim_smallcircle_rotate);
        mMiddleCircleAnim = AnimationUtils.loadAnimation(this, R.anim.anim_middlecircle_rotate);
        mCircleSetAnim = AnimationUtils.loadAnimation(this, R.anim.anim_bigcircle_set);

        // A linear interpolator keeps both rotations at constant speed, so the repeating spin has
        // no visible ease at each turn.
        LinearInterpolator lin = new LinearInterpolator();
        mCircleRotationAnim.setInterpolator(lin);
        mMiddleCircleAnim.setInterpolator(lin);

        mCircleSetAnim.setAnimationListener(new DeviceScanAnimtionListener());
    }

    /**
     * Runs once from onCreate; onResume and the click handler later use mBluetoothAdapter without
     * a null check.
     */
    private void checkBluetooth() {
        // check if device supports ble.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MsgBoxUtil.ShowCustomToast(DeviceScanActivity.this, R.string.cn_bt_not_support_ble);
            finish();
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            MsgBoxUtil.ShowCustomToast(DeviceScanActivity.this, R.string.cn_bt_not_support_adapter);
            finish();
        }
    }

    /**
     * Order matters: views must exist before animInit and checkBluetooth, and onResume, which runs
     * next, relies on the adapter and list view set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicescan);
        widgetInit();
        animInit();
        checkBluetooth();
    }

    /**
     * A new DeviceScanAdapter is created on each resume because onPause empties the previous one.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mDeviceScanAdapter = new DeviceScanAdapter(getLayoutInflater(), R.layout.listitem_devicescan); // 小的适配器
        mScanedDeviceList.setAdapter(mDeviceScanAdapter);

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            // The scan is not started here; it starts in onActivityResult once the user agrees.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            scanLeDevice(true); // 开始扫描
        }
    }

    /**
     * Handles the answer to the enable-Bluetooth prompt: a cancel closes the activity, any other
     * result starts scanning and the animation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
                return;
            }
            scanLeDevice(true);
            startAnimation();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaving the screen stops the scan and empties the visible list, so devices are rediscovered
     * on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
        stopAnimation();
        mDeviceScanAdapter.clear();
        mDeviceScanAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns result code 101 with a "really_add_device" flag that is true once any add in this
     * session succeeded.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(DeviceScanActivity.this, MainActivity.class);
        intent.putExtra("really_add_device", mReallyAddDevice);
        setResult(101, intent);
        super.onBackPressed();
    }

    /**
     * Handles the back row, the Stop text and the scan button.
     */
    private class DeviceScanListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.devicescanBack:
                    onBackPressed();
                    break;
                case R.id.devicescanStop:
                case R.id.devicescanButton:
                    // A running scan is stopped; otherwise Bluetooth is checked first, and
                    // scanning only starts when it is on.
                    if (mScanning) {
                        mStop.setText(R.string.cn_start);
                        mScanning = false;
                        stopAnimation();
                        scanLeDevice(false);
                    } else {
                        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
                        // fire an intent to display a dialog asking the user to grant permission to enable it.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            mStop.setText(R.string.cn_stop);
                            mScanning = true;
                            startAnimation();
                            // Clearing the list before scanning removes rows from the previous
                            // scan; scanLeDevice(true) clears the seen-device set to match, so
                            // those devices are added again when rediscovered.
                            mDeviceScanAdapter.clear(); //clear DataSet
                            mDeviceScanAdapter.notifyDataSetChanged();
                            scanLeDevice(true); //start scan
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class DeviceScanAnimtionListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            if (mScanning) {
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Starts only the small and middle circle rotations, and only after animInit has loaded them.
     */
    private void startAnimation() {
        if (mCircleRotationAnim != null && mCircleSetAnim != null) {
            mSmallCircle.startAnimation(mCircleRotationAnim);
            mMiddleCircle.startAnimation(mMiddleCircleAnim);
        }
    }

    private void stopAnimation() {
        mSmallCircle.clearAnimation();
        mMiddleCircle.clearAnimation();
    }

    // 选中列表中的一项，弹出添加设备的对话框
    protected void onListItemClick(ListView l, View v, int position, long id) {
        NorriRaBLEDevice device = mDeviceScanAdapter.getDevice(position);
        if (device == null)
            return;
        if (CBL.GetInstance().LockExists(device.getAddress())) {
            // 锁已经存在
            MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_already_exist, true);
            return;
        }
        // For an address shaped like "AA:BB:CC:DD:EE:FF", substring(9) gives "DD:EE:FF", so a
        // device named sLock-FC becomes "sLock-FC DD:EE:FF".
        String newFriendlyName = String.format("%s %s", device.getName(), device.getAddress().substring(9));
        ILock lock = new ILock(device.getAddress(), newFriendlyName, device.mType, 1, null);
        ILockAddDialogFragment.showAddDeviceDialog(this, this, lock);
    }

    @Override
    public void onFinishAddDeviceDialog(int status) {
        // Only a successful add raises the flag that onBackPressed returns; failed or cancelled
        // dialogs leave it as it was.
        if (status == ILockAddDialogFragment.STATUS_ADD_SUCCESS) {
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_add_success);
            MsgBoxUtil.ShowAlert(this, R.string.cn_note, R.string.cn_dsa_slock_add_note, true);
            if (!mReallyAddDevice)
                mReallyAddDevice = true;
        }
    }

    // 扫描设备
    private M2MBLEScanner.M2MBLEScanListener mScanListener = new M2MBLEScanner.M2MBLEScanListener() {
        @Override
        public void onDeviceDiscovered(final List<M2MBLEDevice> dev_list) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (M2MBLEDevice lkdev : dev_list) {
                        // A device seen before only gets its RSSI updated, and only if it is in
                        // the list; a device that was filtered out has no row, so indexOf returns
                        // -1 and nothing happens.
                        if (mUniqueBLEDevices.contains(lkdev.getBluetoothDevice())) {
                            int index = mDeviceScanAdapter.indexOf(lkdev.getBluetoothDevice());
                            if (index > -1) {
                                mDeviceScanAdapter.getDevice(index).setRssi(lkdev.getRssi());
                                mDeviceScanAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // Recorded before filtering, so a device that does not match is not
                            // checked again until the next scan start.
                            mUniqueBLEDevices.add(lkdev.getBluetoothDevice());

                            int device_type = -1;
                            // When the system has no name for the device, the name is read from
                            // the raw advertising data instead.
                            String device_name = lkdev.getBluetoothDeviceName();
                            if (device_name == null)
                                device_name = GetFriendlyNameFromScanRecord(lkdev.getAdvData());

                            if ((device_name != null) && (device_name.length() > 0)) {
                                // The first Lock_Models key, in that map's iteration order,
                                // contained in the name picks the type and replaces the name with
                                // the key itself.
                                for (String string : GlobalParameter.Lock_Models.keySet()) {
                                    if (device_name.contains(string)) {
                                        device_type = GlobalParameter.Lock_Models.get(string);
                                        device_name = string;
                                        // 6: sLock-FC
                                        if (device_type == 6)
                                            device_name = "sLock-FC";
                                        break;
                                    }
                                }
                            }

                            // Only type 6 devices become list rows; every other type, and names
                            // with no match (type stays -1), are dropped.
                            if (device_type == 6) {
                                Log.d("debug", "get device: " + lkdev.getAddress());
                                NorriRaBLEDevice newDev = new NorriRaBLEDevice(device_type, lkdev.getAddress(), device_name);
                                newDev.setRssi(lkdev.getRssi());
                                mDeviceScanAdapter.addDevice(newDev);
                                mDeviceScanAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                }
            });
        }
    };

    // 开始/停止扫描
    private void scanLeDevice(final boolean enable) {
        // Starting a scan only registers mScanListener with the shared scanner and resets the
        // seen-device set; stopping unregisters it, so no more results reach the list.
        if (enable) {
            mStop.setText(R.string.cn_stop);
            mScanning = true;
            mUniqueBLEDevices.clear();
            M2MBLEController.getController().getScanner().setScanListener(mScanListener);
            startAnimation();
        } else {
            mStop.setText(R.string.cn_start);
            mScanning = false;
            stopAnimation();
            M2MBLEController.getController().getScanner().removeScanListener(mScanListener);
        }
    }

    // 从广播数据中读取完整设备名 (AD type 0x09)
    private String GetFriendlyNameFromScanRecord(byte[] scanRecord) {
        String friendly_name = null;
        if (scanRecord != null) {
            int start_pos = 0;
            int len = scanRecord.length;
            // Stopping at len-1 keeps the type byte at start_pos+1 inside the array; a length of
            // zero ends the data early.
            while (start_pos < (len - 1)) {
                int l = scanRecord[start_pos] & 0xFF;
                if (l == 0)
                    break;
                int t = scanRecord[start_pos + 1];
                if (t == 0x09) {
                    // Example: bytes {0x05, 0x09, 'L','o','c','k'} give l=5, t=9 and a 4-byte name
                    // "Lock".
                    byte[] name_bin = new byte[l - 1];
                    for (int k = 0; k < (l - 1); k++) {
                        // If the record ends before the declared length, copying stops and the
                        // remaining name bytes stay zero.
                        if ((start_pos + 2 + k) < len) {
                            name_bin[k] = scanRecord[start_pos + 2 + k];
                        } else {
                            break;
                        }
                    }
                    // Each byte is widened one to one into a char, with no charset decoding.
                    char[] chars = new char[name_bin.length];
                    for (int k = 0; k < name_bin.length; k++) {
                        chars[k] = (char) name_bin[k];
                    }
                    friendly_name = String.copyValueOf(chars);
                    break;
                }
                // Skips the length byte plus l bytes to reach the next structure; for the example
                // above, start_pos moves from 0 to 6.
                start_pos += l + 1;
            }
        }
        return friendly_name;
    }
}
