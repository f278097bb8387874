/*
 * Shows a Bluetooth LE scan screen that lists nearby locks and lets the user pick one to pair.
 * Scanning is driven by two runnables on one Handler: one re-posts itself every 2 seconds to copy
 * the controller's discovered devices into the list, and the other ends the scan after
 * SCAN_DURATION. updateScanList keeps a set of devices already seen, so a repeat sighting only
 * refreshes its signal strength, and only names that map to lock model 6 are added. Tapping an
 * unpaired entry opens the add dialog, whose success sets a flag that is handed back to the caller
 * when the user leaves.
 */
package com.lorlevan.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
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

import com.lorlevan.adapter.DeviceScanAdapterNew;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.ILock;
import com.lorlevan.utils.MsgBoxUtil;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeviceScanActivityNew extends BleActivity implements
		ILockAddDialogFragment.AddDeviceDialogListener {

	private LinearLayout					mBack;
	private TextView						mStop;
	private ImageButton						mScanButton;
	private ImageView						mMiddleCircle;
	private ImageView						mSmallCircle;
	private ListView						mScanedDeviceList;

	private Animation						mCircleRotationAnim;
	private Animation						mMiddleCircleAnim;
	private Animation						mCircleSetAnim;
	private DeviceScanAdapterNew			mDeviceScanAdapter;
	private static final int				REQUEST_ENABLE_BT	= 1;
	private BluetoothAdapter				mBluetoothAdapter;
	/**
	 * Set once a pairing succeeds and sent back in onBackPressed under the "really_add_device"
	 * extra.
	 */
	private boolean							mReallyAddDevice = false;


	private DeviceScanListener				onClickListener;
	private Handler							mHandler;
	/**
	 * Milliseconds, so a scan that nobody stops ends 20 seconds after scanLeDevice(true).
	 */
	private static final long				SCAN_DURATION		= 20000;
	private boolean							mScanning;
	/**
	 * Holds every device seen since the last scan start, including ones the model filter rejected,
	 * so a rejected device is not re-examined on each poll; membership uses BluetoothDevice
	 * equality, which compares hardware addresses.
	 */
	Set<BluetoothDevice>					mUniqueBLEDevices	= new HashSet<BluetoothDevice>();


	private Runnable						mRunnable			= new Runnable() {
																@Override
																public
																		void
																		run() {

																	/**
																	 * 停止扫描
																	 */
						scanLeDevice(false);                           //stop scanning after SCAN_DURATION

																}
															};

	private Runnable						mUpdateScanListCallback = new Runnable() {

																@Override
																                                               public void run() {
						// Each poll rereads the controller's whole discovered list, so the same
						// devices arrive again every 2 seconds and are told apart only by
						// mUniqueBLEDevices.
						List<M2MBLEDevice> tmp = M2MBLEController.getController().getScanner().getDiscoveredDevices(); //get scan result from M2MBLELib
						if (tmp != null) {
							for (M2MBLEDevice dev : tmp) {
								updateScanList(dev);                           //update UI
							}
																	}
						//this is a polling period, you may change it
						mHandler.postDelayed(mUpdateScanListCallback, 2000);
																}
															};

	/**
	 * 动画监听
	 */
	private class DeviceScanAnimtionListener implements
			Animation.AnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
	
			if (mScanning)
			{

			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}
	}

	private class DeviceScanListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.devicescanBack:
				onBackPressed();
				break;
			// The stop label and the scan button run the same toggle; when Bluetooth is off they
			// only ask to enable it, and the scan then starts from onActivityResult.
			case R.id.devicescanStop:
				if (mScanning) {
					mStop.setText(R.string.cn_start);
					mScanning = false;
					stopAnimation();
					scanLeDevice(false);
				} else {
					// Ensures Bluetooth is enabled on the device. If Bluetooth
					// is not currently enabled,
					// fire an intent to display a dialog asking the user to
					// grant permission to enable it.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent,
								REQUEST_ENABLE_BT);
					}
					else{
					mStop.setText(R.string.cn_stop);
					mScanning = true;
					startAnimation();
					// The adapter is emptied before the new scan because scanLeDevice clears only
					// the seen-set, not the visible list.
					mDeviceScanAdapter.clear();
					mDeviceScanAdapter.notifyDataSetChanged();
					scanLeDevice(true);}
				}
				break;

			case R.id.devicescanButton:
				if (mScanning) {
					mStop.setText(R.string.cn_start);
					mScanning = false;
					stopAnimation();
					scanLeDevice(false);
				} else {
					// Ensures Bluetooth is enabled on the device. If Bluetooth
					// is not currently enabled,
					// fire an intent to display a dialog asking the user to
					// grant permission to enable it.
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent,
								REQUEST_ENABLE_BT);
					}
					else{
					mStop.setText(R.string.cn_stop);
					mScanning = true;
					startAnimation();
					mDeviceScanAdapter.clear();
					mDeviceScanAdapter.notifyDataSetChanged();
					scanLeDevice(true);}
				}
				break;
			default:
				break;
			}
		}
	}

	private void widgetInit() {
		mBack = (LinearLayout) findViewById(R.id.devicescanBack);
		mStop = (TextView) findViewById(R.id.devicescanStop);
		mScanButton = (ImageButton) findViewById(R.id.devicescanButton);
		mMiddleCircle = (ImageView) findViewById(R.id.devicescanMiddleCircle);
		mSmallCircle = (ImageView) findViewById(R.id.devicescanSmallCircle);
		mScanedDeviceList = (ListView) findViewById(R.id.devicescanList);

		// disable vertical scroll bar
		mScanedDeviceList.setVerticalScrollBarEnabled(false);

		onClickListener = new DeviceScanListener();
		mBack.setOnClickListener(onClickListener);
		mStop.setOnClickListener(onClickListener);
		mScanButton.setOnClickListener(onClickListener);

		mScanedDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onListItemClick(mScanedDeviceList, mScanedDeviceList, position,
						id);
			}

		});

	}

	private void animInit() {
		mCircleRotationAnim = AnimationUtils.loadAnimation(this,
				R.anim.anim_smallcircle_rotate);
		mMiddleCircleAnim = AnimationUtils.loadAnimation(this,
				R.anim.anim_middlecircle_rotate);
		mCircleSetAnim = AnimationUtils.loadAnimation(this,
				R.anim.anim_bigcircle_set);

		LinearInterpolator lin = new LinearInterpolator();
		mCircleRotationAnim.setInterpolator(lin);
		mMiddleCircleAnim.setInterpolator(lin);

		mCircleSetAnim.setAnimationListener(new DeviceScanAnimtionListener());
	}

	private void checkBluetooth() {
		// finish() does not return from this method, so the adapter lookup below still runs after
		// an unsupported-device toast.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_bt_not_support_ble);
			finish();
		}

		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			MsgBoxUtil
					.ShowCustomToast(this, R.string.cn_bt_not_support_adapter);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicescan);

		widgetInit();
		animInit();
		checkBluetooth();
		// The Handler is created last, so nothing may post to it before onCreate has finished.
		mHandler = new Handler();                                     //for timer
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh adapter is built on every resume, matching onPause, which empties the old one.
		mDeviceScanAdapter = new DeviceScanAdapterNew(this.getLayoutInflater(),
				R.layout.listitem_devicescan);
		mScanedDeviceList.setAdapter(mDeviceScanAdapter);

		// Ensures Bluetooth is enabled on the device. If Bluetooth is not
		// currently enabled,
		// fire an intent to display a dialog asking the user to grant
		// permission to enable it.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else {
			scanLeDevice(true);                                      //start scanning
		}
	}

	private void updateScanList(M2MBLEDevice discovered_dev)        //polling a new scanned device
    {
		if (discovered_dev != null) {

			// A device already in the set is only updated if it also made it into the adapter;
			// indexOf returns -1 for one the model filter dropped, and that case is skipped.
			if (mUniqueBLEDevices.contains(discovered_dev
					.getBluetoothDevice())) // check if a device was in before
			{
				// update RSSI
				int i = mDeviceScanAdapter
						.indexOf(discovered_dev.getBluetoothDevice());
				if (i > -1) {
					mDeviceScanAdapter.updateDeviceRSSI(i,
							discovered_dev.getRssi());
					mDeviceScanAdapter.notifyDataSetChanged();
				}

			} else  // it is a new device
			{
				// Added to the set before filtering, so a device that fails the model check stays
				// unlisted until the next scan start clears the set.
				mUniqueBLEDevices.add(discovered_dev.getBluetoothDevice());

				int lock_model = -1;                           //get lock type
				String ble_name = discovered_dev                      
						.getBluetoothDeviceName();

				if (ble_name == null)
					ble_name = GetFriendlyNameFromScanRecord(discovered_dev
							.getAdvData());

				if (ble_name != null && ble_name.length() > 0) {
					Iterator<String> iter = GlobalParameter.Lock_Models.keySet()
							.iterator();

					// The first key in the map's iteration order that appears anywhere in the name
					// decides the model; a name containing two keys takes whichever the iterator
					// yields first.
					while (iter.hasNext()) {
						String model = iter.next();
						if (ble_name.contains(model)) {
							lock_model = GlobalParameter.Lock_Models.get(model);
							break;
						}
					}
				}
				
				// Only model 6 reaches the list; for it the inner test passes whether or not debug
				// mode is on, since 6 is neither -1 nor 8.
				if (lock_model == 6)
				{
					if (GlobalParameter.IS_DEBUG_MODE
							|| ((lock_model != -1) && (8 != lock_model)))
					{
						mDeviceScanAdapter.addDevice(discovered_dev);
						mDeviceScanAdapter.notifyDataSetChanged();
					}
				}

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT) {
			// Declining the enable prompt closes the screen, because nothing here can scan with
			// Bluetooth off.
			if (resultCode == RESULT_CANCELED) {
				finish();
				return;
			}

			scanLeDevice(true);
			startAnimation();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);
		stopAnimation();
		// Clearing on pause means returning to this screen always starts from an empty list.
		mDeviceScanAdapter.clear();
		mDeviceScanAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops a timeout still pending from a scan that ran to this point; the polling callback
		// was already removed by scanLeDevice(false) in onPause.
		mHandler.removeCallbacks(mRunnable);
		mUniqueBLEDevices.clear();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("really_add_device", mReallyAddDevice);
		// Result code 101 carries the pairing flag back to the caller whether or not anything was
		// added.
		setResult(101, intent);
		super.onBackPressed();
	}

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

	protected void onListItemClick(ListView l, View v, int position, long id) {
		final M2MBLEDevice device = mDeviceScanAdapter.getDevice(position); //get the clicked lock

		if (device != null) {
			// A lock already stored under this address is refused with an alert instead of opening
			// the pairing dialog.
			if (CBL.GetInstance().LockExists(device.getAddress())) {
				MsgBoxUtil.ShowAlert(this, R.string.cn_tip,                    //check if the lock has been paired
						R.string.cn_slock_already_exist, true);
			} else {

				String newFriendlyName;
				// For a standard address such as AA:BB:CC:DD:EE:FF, substring(9) keeps "DD:EE:FF",
				// so the default name is the release name plus the last three address bytes.
				newFriendlyName = String.format("%s %s",device.getReleaseName(),
						device.getAddress().substring(9));

				final ILock lock = new ILock(device.getAddress(),
						newFriendlyName, 6, 1,
						null);
				ILockAddDialogFragment.showAddDeviceDialog(this, this, lock); //show adding dialog to pair the lock
			}
		}
	}

	@Override
	public void onFinishAddDeviceDialog(int status) {
		// The pairing dialog succeeded. Once set, the flag stays true for the rest of this
		// activity.
		if (status == ILockAddDialogFragment.STATUS_ADD_SUCCESS) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_add_success);
			MsgBoxUtil.ShowAlert(this, R.string.cn_note,
					R.string.cn_dsa_slock_add_note, true);
			// Later failed or cancelled dialogs never reset the flag, so one success is enough for
			// the caller to see true.
			if (!mReallyAddDevice)
				mReallyAddDevice = true;
		}
	}
	
	/**
	 * start or stop scanning
	 */
	private void scanLeDevice(final boolean enable) {

		if (enable) {

			// Stops scanning after a pre-defined scan period.
			mHandler.removeCallbacks(mRunnable);
			// Removing any pending timeout first restarts the full 20-second window instead of
			// letting an earlier scan's timeout cut this one short.
			mHandler.postDelayed(mRunnable, SCAN_DURATION);

			mStop.setText(R.string.cn_stop);
			mScanning = true;
			// Emptying the seen-set makes every device count as new on the next poll, so it is
			// re-checked and re-added to the list.
			mUniqueBLEDevices.clear();
			startAnimation();
			// Posted with no delay, so the first poll runs on the next pass of the message loop
			// and then repeats every 2 seconds.
			mHandler.post(mUpdateScanListCallback);

		} else {
			mStop.setText(R.string.cn_start);
			mScanning = false;
			stopAnimation();
			// Both the polling and any pending timeout from mRunnable are cancelled here.
			mHandler.removeCallbacks(mRunnable);
			mHandler.removeCallbacks(mUpdateScanListCallback);
		}

	}

	/**
	 * Walks the advertisement as a chain of records, each a length byte followed by that many
	 * bytes whose first is the record type; the step i + item_length + 1 jumps to the next length
	 * byte.
	 */
	private String GetFriendlyNameFromScanRecord(byte[] scanRecord) {
		String friendly_name = null;

		if (scanRecord != null) {
			int scan_record_size = scanRecord.length;

			int item_length = 0;

			// Stopping at size - 1 keeps the type byte read at i + 1 inside the array.
			for (int i = 0; i < scan_record_size - 1; i = i + item_length + 1) {
				item_length = scanRecord[i] & 0xFF;

				// a zero length marks the end of the advertised data
				if (item_length == 0) {
					break;
				}

				// 0x9 marks the complete local name
				if (scanRecord[i + 1] == 0x9) {
					// extract the name
					char[] name_chars = new char[item_length - 1];
					// A record that claims more bytes than remain is cut at the array end, leaving
					// the unfilled tail of name_chars as zero characters.
					for (int j = 0; ((j < item_length - 1) && (i + 2 + j < scan_record_size)); j++) {
						name_chars[j] = (char) scanRecord[i + 2 + j];
					}
					friendly_name = String.copyValueOf(name_chars);
					break;
				}
			}

		}
		// Null when there is no record, when a zero length comes first, or when no complete-name
		// record appears; updateScanList then skips model matching and leaves the device unlisted.
		return friendly_name;
	}

}
