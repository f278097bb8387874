/*
 * Shows one shared lock key to a user who is not the lock's administrator, and lets them connect
 * to the lock over Bluetooth, unlock it, rename it locally or delete it. onCreate first needs
 * Bluetooth on, then reads the key's expiry time and online flag from CBL. An online key is
 * checked against network time and an offline key against local time, and only a key that passes
 * sets canUse and starts a connection. Connection, lock-state and error events come back through
 * the inherited handle callbacks, which refresh the connect button, battery and lock-state text.
 * The inherited mM2MLock must hold the lock by the time super.onCreate returns, because initWidget
 * reads it at once.
 */
package com.lorlevan.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.JudgeKeyExpire;
import com.lorlevan.utils.M2MTimeManager;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;

import java.lang.ref.WeakReference;
import java.util.List;

public class NormalUserShortCtrlActivity extends ILockShortCtrlParentActivity {

	private LinearLayout mBack;
	private ImageButton mDelete;
	private RelativeLayout mUnlockRl, mKeyNameRl;

	private TextView mBatteryNum, mNoBatteryTip;
	private TextView mLockState;
	private TextView mKeyName;
	private TextView mShareName;
	private TextView mValidity;
	/**
	 * Mirrors the controller's isLockConnected; updateConnectText refreshes it, and the failure
	 * and timeout callbacks clear it.
	 */
	private boolean mIsConnected = false;
	/**
	 * Time of the last unlock tap in milliseconds, with 0 meaning no tap is recorded; onResume
	 * clears it, so the first tap after returning to the screen passes isLegalCmd.
	 */
	private long mLastClickTime = 0;
	private final static int CLICK_INTERVAL = 800;

	private LinearLayout mConnect;
	private TextView mConnectText;
	private ProgressBar mConnectProgressBar;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set to true only after the key passes the expiry check in onCreate; while false, the connect
	 * button will not start a connection.
	 */
	private boolean canUse = false;
	/**
	 * Online flag from CBL: 1 checks expiry against network time and needs a network, 0 checks
	 * against local time. Any other value runs neither branch, so canUse stays false and no
	 * connection starts.
	 */
	private int mOnline = 0;

	/**
	 * Created lazily by showWaitPd and reused; cancelWaitPd hides it when the lock reports a state
	 * change.
	 */
	private ProgressDialog mProgressDialog = null;

	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.userCtrlBack:
				onBackPressed();
				break;
			case R.id.userCtrlDelete:
				// Deleting needs a network; without one only a toast is shown and nothing is
				// deleted.
				if (!NetWork.isNetworkAvailable(NormalUserShortCtrlActivity.this))
				{
					MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_network_open);
				} else
				    confirmDeleteDialog();
				break;
			case R.id.userCtrlConnect:
				// With Bluetooth off, the system is asked to turn it on; onActivityResult handles
				// request 80 by recreating the screen.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, 80);
				} else {
					// The button toggles: a connected lock is disconnected and the inherited
					// Disconn_Intentionally flag records that the user chose this.
					if(M2MBLEController.getController().isLockConnected())
					{
						lockDisconnect();
						Disconn_Intentionally = true;
					}
					else
					{
						// An unconnected lock is connected only if the key passed its check. A
						// failed online key gets a toast here; a failed offline key gets nothing
						// more, since onCreate already showed an alert.
						if (canUse) {
							lockConnect();
							Disconn_Intentionally = false;
						} else if(mOnline == 1) {
							MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_nusa_mkey_cannot_use);
						}
					}
				}
				break;
			case R.id.userCtrlUnlockRl:
				// Unlocking re-reads the lock from the controller, throttles taps through
				// isLegalCmd, and sends no command if mMotorOn already reports unlocked. The wait
				// dialog stays up until onLockStateChangedHandle hides it.
				if (M2MBLEController.getController().isLockConnected()) {
					mM2MLock = M2MBLEController.getController().getLock();
					if (!isLegalCmd(mM2MLock)) {
						MsgBoxUtil.ShowAlert(NormalUserShortCtrlActivity.this, R.string.cn_ascf_err_msgcnt, R.string.cn_ascf_err_msgcnt_tip);
					} else{
						if(mM2MLock.mMotorOn) {
							MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_ascf_been_unlock);
						} else {
							showWaitPd(R.string.cn_ula_unlocking);
							M2MBLEController.getController().unLock();
						}
					}
				} else {
					if (M2MBLEController.getController().isLockConnecting()) {
						MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_ascf_ble_connecting);
					} else {
						MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_ascf_ble_disconnect);
					}
				}
				break;
			case R.id.userCtrlLockNameRl:
				Intent intent = new Intent(NormalUserShortCtrlActivity.this, LockNameEditActivity.class);
				// The editor starts from the name it last returned, if any, or else from the
				// lock's friendly name; its reply comes back as request 200.
				if (updateName != null && !updateName.isEmpty()) {
					intent.putExtra("device_name", updateName);
				} else {
				    intent.putExtra("device_name", mM2MLock.getFriendlyName());
				}
				intent.putExtra("is_admin_device", false);
				intent.putExtra("device_address", mM2MLock.getAddress());
				startActivityForResult(intent, 200);
				break;
			default:
				break;
			}
		}
	};
	
    /**
     * Name returned by the editor with result 201; while null, the editor is given the friendly
     * name.
     */
    private String updateName = null;

	/**
	 * Binds the views, wires the shared click listener and fills in the key's name and validity
	 * from CBL.
	 */
	private void initWidget() {
		mBack = (LinearLayout) findViewById(R.id.userCtrlBack);
		mConnect = (LinearLayout) findViewById(R.id.userCtrlConnect);
		mConnectText = (TextView) findViewById(R.id.userCtrlConnectText);
		mConnectProgressBar = (ProgressBar) findViewById(R.id.userCtrlConnectProgress);
		// Hidden but still taking its layout space until a connection starts.
		mConnectProgressBar.setVisibility(View.INVISIBLE);
		mDelete = (ImageButton) findViewById(R.id.userCtrlDelete);
		mBatteryNum = (TextView) findViewById(R.id.userCtrlBatteryNum);
		mNoBatteryTip = (TextView) findViewById(R.id.userCtrlNoBatteryTip);
		mUnlockRl = (RelativeLayout) findViewById(R.id.userCtrlUnlockRl);
		mLockState = (TextView) findViewById(R.id.userCtrlLockState);

		mKeyNameRl = (RelativeLayout) findViewById(R.id.userCtrlLockNameRl);
		mKeyName = (TextView) findViewById(R.id.userCtrlLockName);
		mShareName = (TextView) findViewById(R.id.userCtrlShareName);
		mValidity = (TextView) findViewById(R.id.userCtrlBeginEndTime);

		mBack.setOnClickListener(mClickListener);
		mConnect.setOnClickListener(mClickListener);
		mDelete.setOnClickListener(mClickListener);
		mUnlockRl.setOnClickListener(mClickListener);

		// opens the lock name editor
		mKeyNameRl.setOnClickListener(mClickListener);

		// Shown as locked until the first lock-state report arrives.
		mLockState.setText(R.string.cn_ascf_been_locked);

        mKeyName.setText(mM2MLock.getFriendlyName());
        mShareName.setText("Unknown");
        long key_expireTime = CBL.GetInstance().GetMKeyExpireTime(mM2MLock.getPIN(),
                mM2MLock.getAddress());
        // An expiry of 0 means the key never expires, and -1 means it was recovered; other values
        // are shown as a date built from seconds.
        if(0 == key_expireTime) {
            mValidity.setText(R.string.cn_kla_forever_valid);
        }
        else if(key_expireTime == -1) {
        	mValidity.setText(R.string.cn_nusa_mkey_recovered);
        }
        else if(key_expireTime == 0) {
        	mValidity.setText(R.string.cn_nusa_mkey_expired);
        }
        else {
        	mValidity.setText(CBL.GetFormatDateStringBySecond(key_expireTime));
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_normaluser_shortctrl);
		initWidget();

		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		// With Bluetooth off, the key check waits; after the user turns it on, the recreated
		// screen runs this method again.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 80);
		}
		else {		
			// Expiry is in seconds, like the network time it is compared with; 0 means the key
			// never expires.
			final long expireTime = CBL.GetInstance().GetMKeyExpireTime(mM2MLock.getPIN(), mM2MLock.getAddress());
			mOnline = CBL.GetInstance().GetMKeyOnline(mM2MLock.getPIN(), mM2MLock.getAddress());
			// An online key with no network only gets a toast: canUse stays false and no
			// connection starts.
			if (mOnline == 1) {
				if (!NetWork.isNetworkAvailable(NormalUserShortCtrlActivity.this))
					MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_fp_mkey_request_network);
				// to check the validation of shared key
				else if (expireTime == 0) {
					canUse = true;
					lockConnect();
				} else {
					// The key is usable only if its expiry is strictly later than network time:
					// expiry 1000 against time 999 connects, against 1000 it shows the out-of-date
					// alert.
					M2MTimeManager.getTimeManager().getNetworkTime(new M2MTimeManager.M2MTimeMgrCallback() {

						@Override
						public void onTimeObtained(long time_in_seconds) {
							if (expireTime > time_in_seconds) {
								canUse = true;
								lockConnect();
							} else {
								canUse = false;
								MsgBoxUtil.ShowAlert(NormalUserShortCtrlActivity.this, R.string.cn_tip, R.string.cn_mkma_mkey_outofdate, true);
							}
						}

						@Override
						public void onRequestFailed() {
							// If network time fails, local time is used only when the device
							// reports automatic time; otherwise expiry cannot be judged and canUse
							// stays false.
							if (M2MTimeManager.getTimeManager().autoTimeEnabled()) {
								boolean isExpired = JudgeKeyExpire.compareWithLocalTime(expireTime);
				                if(!isExpired) {
				                	canUse = true;
									lockConnect();
								} else {
									canUse = false;
									MsgBoxUtil.ShowAlert(NormalUserShortCtrlActivity.this, R.string.cn_tip, R.string.cn_mkma_mkey_outofdate, true);
								}
							} else {
								canUse = false;
								MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_nusa_mkey_cannot_sure_expire);
							}
						}

						@Override
						public void onRequesting() {
							MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_nusa_obtaining_networktime);
						}

					});
				}
			} else if (mOnline == 0) {
			
				// An offline key with expiry 0 connects at once; otherwise JudgeKeyExpire compares
				// the expiry with local time.
				if (expireTime == 0) {
					canUse = true;
					lockConnect();
				} else {
					boolean isExpired = JudgeKeyExpire.compareWithLocalTime(expireTime);
	                if(!isExpired) {
	                	canUse = true;
	                	lockConnect();
					} else {
						canUse = false;
						MsgBoxUtil.ShowAlert(NormalUserShortCtrlActivity.this, R.string.cn_tip, R.string.cn_mkma_mkey_outofdate, true);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the tap time lets the first unlock tap after resuming go through; scanning
		// restarts only if the controller's scanner has stopped.
		resetClickTime();
		if(!M2MBLEController.getController().getScanner().isScanning())
			M2MBLEController.getController().getScanner().startScan();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops any queued scan-polling callback so it cannot run while the screen is paused.
		if (mTimeoutHandler != null) {
			mTimeoutHandler.removeCallbacks(mTimeoutCallback);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the intentional-disconnect flag, then asks the controller to disconnect as the
		// screen goes away.
		Disconn_Intentionally = false;
		if (M2MBLEController.getController() != null) {
			M2MBLEController.getController().lockDisconnect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 200 is the name editor, and result 201 carries the new name. Null or empty names
		// are ignored, so the previous name is kept. Request 80 turned Bluetooth on: the screen
		// starts again, so onCreate checks the key and connects.
		if (requestCode == 80 && resultCode == RESULT_OK) {
			recreate();
		}
		if ((requestCode == 200) && (resultCode == 201)) {
			// For result 201 the editor must return data with extras, because both are
			// dereferenced here.
			String lockName = data.getExtras().getString("device_name");
			if (lockName != null && !lockName.isEmpty()) {
                mKeyName.setText(lockName);
				// Kept so the next time the editor opens, it starts from this name.
				updateName = lockName;
			}
		}
	}

	private void updateILockStatus(M2MLock ilock) {
		// mMotorOn true is shown as unlocked; the battery level is printed with a percent sign, so
		// 73 becomes "73%".
		if (ilock.mMotorOn) {
			mLockState.setText(R.string.cn_ascf_been_unlock);
		} else {
			mLockState.setText(R.string.cn_ascf_been_locked);
		}
		int level = ilock.mLastBatteryLevel;
		mBatteryNum.setText(level + "%");
	}

	private void resetClickTime() {
		mLastClickTime = 0;
	}

	/**
	 * Throttles unlock taps. The first tap after a reset passes, and later taps pass only if at
	 * least 800 ms have gone by. Every call restarts the timer: taps at 10000, 10500 and 11400 ms
	 * pass, fail (500 ms gap) and pass (900 ms gap).
	 */
	private boolean isLegalCmd(M2MLock m2mlock) {
		if(mLastClickTime == 0) {
			mLastClickTime = System.currentTimeMillis();
		} else {
			if(System.currentTimeMillis() - mLastClickTime < 800) {
				mLastClickTime = System.currentTimeMillis();
				return false;
			} else {
				mLastClickTime = System.currentTimeMillis();
			}
		}
		return true;
	}

	private void confirmDeleteDialog() {
		
		
		// On OK, the lock's record is deleted through CBL, result code 211 goes back to the
		// launching screen and this screen finishes; Cancel has no listener and just closes the
		// dialog.
		MsgBoxUtil.ShowConfirmDialog(this, R.string.cn_delete, R.string.cn_cka_confirm_delete_device, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CBL.GetInstance().DeleteLock(mM2MLock.getAddress(), true);
				MsgBoxUtil.ShowCustomToast(NormalUserShortCtrlActivity.this, R.string.cn_delete_success);
                Intent intent = new Intent(NormalUserShortCtrlActivity.this, FragmentOwnKeys.class);
                setResult(211,intent);
                finish();
			}

		}, null, R.string.cn_ok, R.string.cn_cancel);
	}

	/**
	 * Syncs mIsConnected from the controller and hides the spinner. The button reads "disconnect"
	 * while connected and "connect" otherwise, and the no-battery tip shows only while
	 * disconnected.
	 */
	private void updateConnectText() {
		if (M2MBLEController.getController() != null) {
			mIsConnected = M2MBLEController.getController().isLockConnected();
			if (mIsConnected) {
				mConnectText.setVisibility(View.VISIBLE);
				mConnectText.setText(R.string.cn_slock_disconnect);
				mConnectProgressBar.setVisibility(View.GONE);
				mNoBatteryTip.setVisibility(View.GONE);
			} else {
				mConnectText.setVisibility(View.VISIBLE);
				mConnectText.setText(R.string.cn_slock_connect);
				mConnectProgressBar.setVisibility(View.GONE);
				mNoBatteryTip.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Swaps the button text for the spinner before asking the controller to connect; the spinner
	 * stays until a connection callback calls updateConnectText.
	 */
	private void lockConnect() {
		mConnectText.setVisibility(View.GONE);
		if (View.GONE == mConnectProgressBar.getVisibility() || View.INVISIBLE == mConnectProgressBar.getVisibility()) {
			mConnectProgressBar.setVisibility(View.VISIBLE);
		}
		M2MBLEController.getController().lockConnect();
	}

	private void lockDisconnect() {
		M2MBLEController.getController().lockDisconnect();

		if (mConnectProgressBar.getVisibility() == View.VISIBLE) {
			mConnectProgressBar.setVisibility(View.GONE);
		}
		mConnectText.setVisibility(View.VISIBLE);
		mConnectText.setText(R.string.cn_slock_connect);
	}

	/**
	 * The dialog cannot be closed by tapping outside it, and each call replaces its message.
	 */
	private void showWaitPd(int resId) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}

		mProgressDialog.setMessage(getResources().getString(resId));
		mProgressDialog.show();
	}

	private void cancelWaitPd() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Static, so it is shared by every instance of this screen; it counts scanner polls for
	 * mTimeoutCallback.
	 */
	private static int mConBtTimes = 0;
	
	private Handler mTimeoutHandler = new TimeoutHandler(this);
	/**
	 * Polls the scanner for the lock's address up to five times, sleeping 500 ms after each miss
	 * and blocking its thread for about 2.5 s at most. On a hit it resets the count, connects and
	 * sends true; after five misses it sends false.
	 */
	private Runnable mTimeoutCallback = new Runnable() {
		
		@Override
		public void run() {
			while (mConBtTimes < 5) {
				mConBtTimes++;
    			if (M2MBLEController.getController().getScanner()
    					.isDeviceDiscovered(mM2MLock.getAddress())) {
    				mConBtTimes = 0;
    				
    				M2MBLEController.getController().lockConnect();
    				
    				Message msg = mTimeoutHandler.obtainMessage();
    				msg.obj = true;
    				mTimeoutHandler.sendMessage(msg);
    				break;
    			} 
    			else
    			{
    				try {
    					Thread.sleep(500);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
			}
			// The count reaches 5 only when every poll missed; the break on a hit has already
			// reset it to 0.
			if(mConBtTimes == 5) {
				mConBtTimes = 0;
				Message msg = mTimeoutHandler.obtainMessage();
				msg.obj = false;
				mTimeoutHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Holds the screen through a weak reference so queued messages do not keep a finished screen
	 * in memory. A false result refreshes the connect button and shows the not-found toast; true
	 * needs nothing more.
	 */
	static class TimeoutHandler extends Handler {
		WeakReference<NormalUserShortCtrlActivity> mRef;
		
		TimeoutHandler(NormalUserShortCtrlActivity activity) {
			mRef = new WeakReference<NormalUserShortCtrlActivity>(activity);
		}
		
		@Override 
		public void handleMessage(Message msg) {
			NormalUserShortCtrlActivity tmp = mRef.get();
			removeCallbacks(tmp.mTimeoutCallback);
			
			boolean hsScanned = (Boolean)msg.obj;
			if(!hsScanned) {
				tmp.updateConnectText();
				MsgBoxUtil.ShowCustomToast(tmp, R.string.cn_bt_noscaned);
			}
		}
	}

	/**
	 * Password, time-sync, key, fingerprint, admin-password and log events need no action on this
	 * screen, so these handlers are empty.
	 */
	@Override
	protected void onUserPasswordApplyHandle(boolean result) {
	}

	@Override
	protected void onTimeSyncedHandle() {
	}

	@Override
	protected void onNoActionDisconnectHandle() {
		updateConnectText();
	}

	@Override
	protected void onMKeyResetHandle() {
	}

	@Override
	protected void onMKeyReclaimedHandle(int reclaimResult) {
	}

	@Override
	protected void onMKeyReceivedHandle(int receiveResult, String keyInfo) {
	}

	@Override
	protected void onMKeyErrorHandle(M2MBLEController.mKeyError error) {
		if(this == null) return;
		// Only an invalid-password key error gets an alert; every other error is ignored here.
		switch(error)
		{
		case MKEY_INVALID_PASSWD:
		    MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_nusa_rr_connect);
		    break;
		default:
			break;
		}
		
	}

	@Override
	protected void onLockStateChangedHandle() {
		if(this == null) return;
		// Hides the wait dialog opened by an unlock tap, then re-reads the lock to show its new
		// state and battery.
		cancelWaitPd();
		mM2MLock = M2MBLEController.getController().getLock();
		updateILockStatus(mM2MLock);
	}

	@Override
	protected void onLockConnectedHandle(boolean isConnected) {
		if(this == null) return;
		// On success the toast uses the application context and the lock's state is requested; on
		// failure an alert is shown. Either way the button is refreshed.
		if (isConnected) {
			MsgBoxUtil.ShowCustomToast(getApplication(), R.string.cn_slock_connect_success);
			M2MBLEController.getController().lockStateRequest();
		} else {
			mIsConnected = false;
			MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait, true);
		}
		updateConnectText();
	}

	@Override
	protected void onLockConnTimeoutHandle() {
		if(this == null) return;
		updateConnectText();
		MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_timeout_wait, true);
		mIsConnected = false;
	}

	@Override
	protected void onFingerprintResetHandle(int result, int code) {
	}

	@Override
	protected void onFingerprintDelHandle(int result, int code) {
	}

	@Override
	protected void onFingerprintAddHandle(int result, int code, int data) {

	}

	@Override
	protected void onDeviceOutofRangeHandle() {
		if(this == null) return;
		updateConnectText();
		MsgBoxUtil.ShowCustomToast(this, R.string.cn_bt_noscaned);
	}

	@Override
	protected void onAdminPasswdModifiedHandle() {
	}

	@Override
	protected void onLockReconnecting() {
		if(this == null) return;
		mConnectText.setVisibility(View.GONE);
		// Shows the spinner in place of the text, as lockConnect does, but starts no new
		// connection.
		mConnectProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLogReadTimeoutHandle() {
	}

	@Override
	protected void onLogReadHandle(List<M2MLog> logs) {
	}

	@Override
	protected void onBluetoothDisabledHandle() {
		if (this == null)
			return;
		// Uses request code 80, so turning Bluetooth back on recreates the screen through
		// onActivityResult.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, 80);
	}
}
