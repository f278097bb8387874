/*
 * Base for lock control screens that routes the shared BLE controller's events to abstract hooks
 * each subclass implements. onCreate caches the controller's current lock in a static field.
 * onResume installs a fresh callback whose methods forward to those hooks, and onPause clears it
 * when the screen is finishing. An idle disconnect both calls its subclass hook and raises a
 * reconnect prompt. That prompt's state lives in a dialog reused per screen and in a static flag
 * shared by all subclasses.
 */
package com.lorlevan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lorlevan.app.R;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLECtrlCallback;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;
import com.norrira.stcontrol.model.Combination;

import java.util.List;

public abstract class ILockShortCtrlParentActivity extends BleActivity{
	private final String TAG = ILockShortCtrlParentActivity.class.getSimpleName();
	/**
	 * Built on the first lockReconnectConfirm call and reused afterward, so one screen never
	 * stacks two reconnect prompts.
	 */
	private AlertDialog mReconnectAlert;
	/**
	 * Static, so every subclass screen sees the same value. It turns true whenever the reconnect
	 * prompt is requested and false only when the user taps the positive button; Cancel leaves it
	 * true.
	 */
	protected static boolean Disconn_Intentionally = false;

	/**
	 * Static and reassigned in each subclass's onCreate, so it holds the lock the controller
	 * returned when the most recently created screen started.
	 */
	protected static M2MLock mM2MLock;
	
	abstract protected void onLockStateChangedHandle();

	abstract protected void onLockConnTimeoutHandle();
	
	abstract protected void onFingerprintResetHandle(int zone, int reset);
	
	/**
	 * Gets onFingerprintDel's first and second values unchanged and in that order.
	 */
	abstract protected void onFingerprintDelHandle(int reset, int zone_id);
	
	abstract protected void onFingerprintAddHandle(int result, int ret, int zone_id);

	abstract protected void onDeviceOutofRangeHandle();
	
	abstract protected void onAdminPasswdModifiedHandle();

	abstract protected void onMKeyResetHandle();

	abstract protected void onMKeyReclaimedHandle(int id);
			
	abstract protected void onMKeyReceivedHandle(int id, String
	 key);

	abstract protected void onMKeyErrorHandle(M2MBLEController.mKeyError err);
	
	abstract protected void onLogReadTimeoutHandle();
	
	abstract protected void onLogReadHandle(List<M2MLog> m2mloglist);

	abstract protected void onBluetoothDisabledHandle();

	abstract protected void onLockConnectedHandle(boolean state);

	abstract protected void onNoActionDisconnectHandle();

	abstract protected void onUserPasswordApplyHandle(boolean result);
	
	abstract protected void onTimeSyncedHandle();

	abstract protected void onLockReconnecting();

	// Called after a factory data reset; subclasses may override.
	protected void onResetDeviceHandle(boolean success) {
	}
	
	public ILockShortCtrlParentActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mM2MLock = M2MBLEController.getController().getLock();
		if (mM2MLock == null) {
			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The controller keeps one callback, so each resume takes events back for the screen now
		// in front. A screen that is finishing lets it go on pause, before the next one resumes.
		M2MBLEController.getController().setCallback(new M2MBLECtrlCallback() {
			@Override
			public void onAdminPasswdModified() {
				onAdminPasswdModifiedHandle();
			}

			@Override
			public void onDeviceOutofRange() {
				onDeviceOutofRangeHandle();
			}

			@Override
			public void onFingerprintAdd(int result, int ret, int zone_id) {
				onFingerprintAddHandle(result, ret, zone_id);

			}

			@Override
			public void onFingerprintDel(int result, int ret) {
				onFingerprintDelHandle(result, ret);
			}

			@Override
			public void onFingerprintReset(int result, int ret) {
				onFingerprintResetHandle(result, ret);
			}

			@Override
			public void onLockConnTimeout() {
				onLockConnTimeoutHandle();	
			}

			@Override
			public void onLockStateChanged() {
				onLockStateChangedHandle();
			}

			@Override
			public void onMKeyError(M2MBLEController.mKeyError arg0) {
				onMKeyErrorHandle(arg0);
			}

			@Override
			public void onMKeyReceived(int arg0, String arg1) {
				onMKeyReceivedHandle(arg0, arg1);
			}

			@Override
			public void onMKeyReclaimed(int arg0) {
				onMKeyReclaimedHandle(arg0);

			}

			@Override
			public void onMKeyReset() {
				onMKeyResetHandle();

			}

			// The S-key and Wi-Fi events in this group are ignored, and no subclass hook receives
			// them.
			@Override
			public void onSKeyError(M2MBLEController.sKeyError arg0) {
			}

			@Override
			public void onSKeyPaired(int arg0, String arg1) {
			}

			@Override
			public void onSKeyPairReady() {

			}

			@Override
			public void onSKeyReset() {

			}

			@Override
			public void onSKeyUnpaired(String arg0) {

			}

			@Override
			public void onWiFiConfigureError(M2MBLEController.WiFiConfigError arg0) {
			
			}

			@Override
			public void onWiFiConfigured() {
				
			}

			@Override
			public void onWiFiModuleStateChanged(boolean arg0) {
			
			}

			@Override
			public void onLogRead(List<M2MLog> m2mloglist) {
				onLogReadHandle(m2mloglist);
			}

			@Override
			public void onLogReadTimeout() {
				onLogReadTimeoutHandle();

			}

			@Override
			public void onBluetoothDisabled() {
				onBluetoothDisabledHandle();

			}

			@Override
			public void onLockConnected(M2MBLEController.ConnState connstate) {
				// Collapses the connection state to a yes/no: only ConnState.CONN_OK gives true,
				// and any other state reaches the subclass as false.
				boolean res = false;
				if (connstate == M2MBLEController.ConnState.CONN_OK) {
					res = true;
				}
				onLockConnectedHandle(res);
			}

			// Communication errors are dropped here.
			@Override
			public void onCommunicationError(M2MBLEController.CommError commErr) {
			}

			@Override
			public void onNoActionDisconnect() {
				// The subclass hook runs first, so it can update its own state before the
				// reconnect prompt appears.
				onNoActionDisconnectHandle();
				
				lockReconnectConfirm(R.string.cn_tip, R.string.cn_scpa_timeout_for_nooperation);
			}

			@Override
			public void onFactoryDataReset(boolean bFactoryDataReset) {
				onResetDeviceHandle(bFactoryDataReset);
			}

			@Override
			public void onPermanentCombinationSet(boolean bSuccess) {
				onUserPasswordApplyHandle(bSuccess);
			}

			@Override
			public void onTimeSynced() {
				onTimeSyncedHandle();
			}

			// Connecting, disconnected, scanning, one-time combination and DFU events below are
			// ignored.
			@Override
			public void onLockConnecting() {
			}

			@Override
			public void onLockDisconnected() {
			}

			@Override
			public void onLockScanning() {
			}

			@Override
			public void onOneTimeCombRepoGenerated(boolean arg0) {
				
			}

			@Override
			public void onOneTimeCombRepoReceived(
					List<Combination> comb_repo) {
			}

			@Override
			public void onDeviceInDfuMode() {
			
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A screen that is paused but not finishing keeps its callback, so events still reach it
		// until another screen's onResume installs its own.
		if (isFinishing())
			M2MBLEController.getController().setCallback(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	 
	/**
	 * Shows, or re-shows, the reconnect prompt with the given string resources, and marks the
	 * disconnect as intentional.
	 */
	protected void lockReconnectConfirm(int title_resId, int msg_resId) {
        
        // The first call builds and shows the dialog. A later call while it is hidden swaps in the
        // new title and message and shows it again. While it is already showing, the new texts are
        // ignored but the flag below is still set.
        if(mReconnectAlert == null) {
            DialogInterface.OnClickListener reconnect = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Reconnect starts before the subclass hook runs, and the flag is cleared last
					// so the disconnect no longer counts as intentional.
					M2MBLEController.getController().lockConnect();
					onLockReconnecting();
					Disconn_Intentionally = false;
				}
			};
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
            builder.setTitle(title_resId);
            builder.setMessage(this.getResources().getString(msg_resId));
            builder.setPositiveButton(R.string.cn_ok, reconnect);
            // A null listener means Cancel just closes the dialog without reconnecting.
            builder.setNegativeButton(R.string.cn_cancel, null);
            builder.create().setCanceledOnTouchOutside(false);
            mReconnectAlert = builder.create();
            mReconnectAlert.show();
        } else if (!mReconnectAlert.isShowing()){
        	mReconnectAlert.setTitle(title_resId);
        	mReconnectAlert.setMessage(this.getResources().getString(msg_resId));
        	mReconnectAlert.show();
        }
		// Runs on every call, including when the dialog was already visible.
		Disconn_Intentionally = true;
	}
}
