/*
 * Resets the connected lock device over BLE. The parent activity's callbacks deliver the outcome,
 * and this class handles only the reset result. Submitting requires a connected lock, an available
 * network and input that passes the account-password format check. It then shows a wait dialog
 * that keys cannot close and calls resetDevice on the shared controller. onResetDeviceHandle later
 * dismisses the dialog, shows a toast, and on success sets the static success flag and finishes.
 */
package com.lorlevan.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorlevan.app.R;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.util.List;

public class ResetDeviceActivity extends ILockShortCtrlParentActivity {

	private LinearLayout						back;

	private EditText							mEditText;
	private Button								mSubmit;
	private ProgressDialog						mProgressDialog	= null;
	/**
	 * Public and static, so other code can read it after this screen finishes. onCreate resets it
	 * to false and only a successful reset result sets it true.
	 */
	public static boolean						isResetSuccess	= false;

	private final View.OnClickListener			mOnClickListener	= new View.OnClickListener() {
																	@Override
																	public void onClick(View v) {
																		switch (v.getId()) {
																			case R.id.back:
																				onBackPressed();
																				break;
																			case R.id.submit_btn:
																				attemptSubmit();
																				break;
																			default:
																				break;
																		}
																	}
																};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_reset_device);

		mEditText = (EditText) findViewById(R.id.edit_pwd);
		mSubmit = (Button) findViewById(R.id.submit_btn);
		mSubmit.setOnClickListener(mOnClickListener);
		back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(mOnClickListener);

		isResetSuccess = false;
	}

	@Override
	protected void onResetDeviceHandle(boolean result) {
		super.onResetDeviceHandle(result);
		if (result) {
			isResetSuccess = result;
			MsgBoxUtil.ShowCustomToast(this,R.string.cn_rda_reset_device_success);
			cancelWaitPd();
			finish();
		} else {
			MsgBoxUtil.ShowCustomToast(this,R.string.cn_rda_reset_device_error);
			cancelWaitPd();
		}
	}

	/**
	 * This and the following overrides satisfy the parent's callback set but do nothing here.
	 * Lock, log, fingerprint and connection events are ignored on this screen.
	 */
	@Override
	protected void onUserPasswordApplyHandle(boolean result) {

	}

	@Override
	protected void onMKeyResetHandle() {

	}

	@Override
	protected void onMKeyReclaimedHandle(int reason) {

	}

	@Override
	protected void onMKeyReceivedHandle(int errCode, String errStr) {

	}

	@Override
	protected void onMKeyErrorHandle(M2MBLEController.mKeyError reason) {

	}

	@Override
	protected void onLogReadTimeoutHandle() {

	}

	@Override
	protected void onLogReadHandle(List<M2MLog> Log) {

	}

	@Override
	protected void onTimeSyncedHandle() {

	}

	@Override
	protected void onDeviceOutofRangeHandle() {

	}

	@Override
	protected void onAdminPasswdModifiedHandle() {

	}

	@Override
	protected void onNoActionDisconnectHandle() {

	}

	@Override
	protected void onFingerprintAddHandle(int ucResult, int ucReserved0, int ucReserved1) {

	}

	@Override
	protected void onFingerprintDelHandle(int ucOperatType, int ucFpCharID) {

	}

	@Override
	protected void onFingerprintResetHandle(int ucReserved0, int ucReserved1) {

	}

	@Override
	protected void onBluetoothDisabledHandle() {

	}

	@Override
	protected void onLockConnTimeoutHandle() {

	}

	@Override
	protected void onLockConnectedHandle(boolean connected) {

	}

	@Override
	protected void onLockStateChangedHandle() {

	}

	@Override
	protected void onLockReconnecting() {

	}

	/**
	 * Each failed check shows a toast and returns before the dialog appears. With the lock
	 * disconnected, nothing else is evaluated, not even the typed text.
	 */
	private void attemptSubmit() {

		if (!M2MBLEController.getController().isLockConnected()) {
			MsgBoxUtil.ShowCustomToast(this,R.string.cn_ascf_ble_disconnect);
			return;
		}

		if (!NetWork.isNetworkAvailable(this)) {
			MsgBoxUtil.ShowCustomToast(this,R.string.cn_network_open);
			return;
		}

		String m2mpwd = mEditText.getText().toString();
		// FormatCheck.isAccountPwdFormat decides whether the typed text is accepted. A rejection
		// stops here with the format hint toast.
		if (!FormatCheck.isAccountPwdFormat(m2mpwd)) {
			MsgBoxUtil.ShowCustomToast(this,R.string.cn_format_accountpwd);
			return;
		}

		showWaitPd();

		MsgBoxUtil.ShowCustomToast(this,R.string.cn_rda_start_pw);

		// The connection is checked a second time right before the reset call. If it dropped after
		// the first check, only the disconnect toast is shown.
		if (M2MBLEController.getController().isLockConnected()) {

			MsgBoxUtil.ShowCustomToast(this,R.string.cn_rda_start_reset_device);
			M2MBLEController.getController().resetDevice();
		} else {
			MsgBoxUtil.ShowCustomToast(this,R.string.cn_ascf_ble_disconnect);
		}
	}

	/**
	 * The key listener returns true for every key, including back, so while it is showing the
	 * dialog closes only through cancelWaitPd.
	 */
	private void showWaitPd() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this,R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Swallow all keys so the dialog cannot be dismissed while resetting
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});
		}
		mProgressDialog.setMessage(getString(R.string.cn_rda_wait));
		mProgressDialog.show();
	}

	private void cancelWaitPd() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Clearing the field makes the next showWaitPd build a fresh dialog instead of reusing the
		// dismissed one.
		mProgressDialog = null;
	}
}
