/*
 * Shows one camera's live feed and lets the user connect, disconnect and toggle its guard mode
 * through the P2PHandler singleton. onCreate reads the device id, password and contact id from the
 * launching intent. onResume binds the P2PView, encrypts the password for calls, registers
 * mReceiver and requests the device settings. Button presses send requests and show a wait dialog,
 * while broadcasts caught by mReceiver update isConnected, isDefenced and the button labels and
 * dismiss that dialog. The receiver is registered in onResume and unregistered in onPause, so
 * broadcasts sent while paused are not seen.
 */
package com.lorlevan.camera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.p2p.core.BaseMonitorActivity;
import com.p2p.core.P2PHandler;
import com.p2p.core.P2PView;

public class MonitorActivity extends BaseMonitorActivity {
	private static final String TAG = "MonitorActivity";

	/**
	 * Tracks whether the video call is up: set by accept and ready broadcasts, cleared on reject
	 * and in cancelVideo, and used to decide whether the connect button calls or hangs up.
	 */
	private boolean isConnected;
	/**
	 * Guard state as last reported by the device; it picks which request the guard button sends.
	 */
	private boolean isDefenced = false;
	/**
	 * True from onResume until a defence reply is handled, so that reply is accepted even when no
	 * wait dialog is open.
	 */
	private boolean mAwaitingDefenceState = false;

	private LinearLayout mBack;
	private Button mConnectBt;
	private Button mGuardBt;
	private TextView mMonitorName;

	private String mMonitorId;
	private String mMonitorPasswd;
	/**
	 * Encrypted form of mMonitorPasswd, used only for the video call; the settings and defence
	 * requests take the plain password.
	 */
	private String mEncrptedPasswd;

	private ProgressDialog mProgressDialog = null;

	private void initWidget() {
		mBack = (LinearLayout) findViewById(R.id.monitorBack);

		mMonitorName = (TextView) findViewById(R.id.monitorComment);

		mConnectBt = (Button) findViewById(R.id.monitor_connect);
		mGuardBt = (Button) findViewById(R.id.monitor_guard);

		mBack.setOnClickListener(mOnClickListener);
		mConnectBt.setOnClickListener(mOnClickListener);
		mGuardBt.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_monitor);

		initWidget();

		if (getIntent() != null) {
			String monitorComment = getIntent().getStringExtra("monitorinfo_comment");
			mMonitorId = getIntent().getStringExtra("monitorinfo_deviceid");
			mMonitorPasswd = getIntent().getStringExtra("monitorinfo_devicepasswd");
			// contactId is not declared in this class and comes from BaseMonitorActivity; it is
			// the first argument of the video call.
			contactId = getIntent().getStringExtra("monitorinfo_contactid");

			if (monitorComment != null) {
				mMonitorName.setText(monitorComment);
			}
		}

		// Missing extras are only logged; the activity keeps running and later requests carry the
		// null or empty values.
		if (mMonitorId == null || mMonitorId.isEmpty() ||
				mMonitorPasswd == null || mMonitorPasswd.isEmpty() ||
				contactId == null || contactId.isEmpty()) {
			Log.e(TAG, "monitor_id/monitor_passwd/contact_id is null or empty");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		pView = (P2PView) this.findViewById(R.id.monitor_pview);
		initP2PView(7);
		setMute(false);// 默认打开声音
		// Recomputed on each resume from the plain password read in onCreate; the connect button
		// passes it to call.
		mEncrptedPasswd = P2PHandler.getInstance().EntryPassword(mMonitorPasswd);
		P2PHandler.getInstance().openAudioAndStartPlaying(1);

		regFilter();

		// Set before the settings request so that a defence reply arriving without the wait dialog
		// is still handled.
		mAwaitingDefenceState = true;
		P2PHandler.getInstance().getNpcSettings(mMonitorId, mMonitorPasswd);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with regFilter in onResume, so the receiver is registered once per resume cycle.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onP2PViewSingleTap() {

	}

	@Override
	protected void onCaptureScreenResult(boolean isSuccess, int prePoint) {

	}

	@Override
	protected void onGoBack() {

	}

	@Override
	protected void onGoFront() {

	}

	@Override
	protected void onExit() {

	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.monitorBack:
					// Rejects the current call and resets the connect button before the activity
					// closes.
					cancelVideo();
					MonitorActivity.this.onBackPressed();
					MonitorActivity.this.finish();

					break;
				case R.id.monitor_connect:
					if (!isConnected) {
						showWaitPd();

						// Starts the video call with the inherited contactId and the encrypted
						// password; the wait dialog stays open until an accept, ready or reject
						// broadcast dismisses it.
						P2PHandler.getInstance()
								.call(contactId, mEncrptedPasswd, true, 1,
										mMonitorId, "",
										"", 2, mMonitorId);
					} else {
						cancelVideo();
					}

					break;
				case R.id.monitor_guard:
					// Enabling sends three requests (defence, motion and buzzer, each set to 1),
					// while disabling only sets defence to 0; in both cases the dialog is
					// dismissed by a defence reply, not by these calls.
					if (!isDefenced) {
						showWaitPd();

						P2PHandler.getInstance().setRemoteDefence(mMonitorId, mMonitorPasswd, 1);
						P2PHandler.getInstance().setMotion(mMonitorId, mMonitorPasswd, 1);
						P2PHandler.getInstance().setBuzzer(mMonitorId, mMonitorPasswd, 1);
					} else {
						showWaitPd();

						P2PHandler.getInstance().setRemoteDefence(mMonitorId, mMonitorPasswd, 0);
					}

					break;
			}
		}
	};

	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.yoosee.P2P_ACCEPT")) {
				isConnected = true;
				mConnectBt.setText(R.string.cn_slock_disconnect);
				cancelWaitPd();
			} else if (intent.getAction().equals("com.yoosee.P2P_READY")) {
				isConnected = true;
				mConnectBt.setText(R.string.cn_slock_disconnect);
				cancelWaitPd();
			} else if (intent.getAction().equals("com.yoosee.P2P_REJECT")) {
				mConnectBt.setText(R.string.cn_slock_connect);
				isConnected = false;
				cancelWaitPd();
			} else if (intent.getAction().equals("com.yoosee.RET_SET_REMOTE_DEFENCE")) {
				int result = intent.getIntExtra("result", -1);
				// Only result 9997 leads anywhere, and only when the reply's contactId matches
				// this device: the settings are requested again rather than the guard label being
				// changed here.
				if (result == 9997) {
					String contactId = intent.getStringExtra("contactId");
					Log.d("defence1", "contactId : " + contactId);
					if (contactId.equals(mMonitorId)) {
						P2PHandler.getInstance().getNpcSettings(mMonitorId, mMonitorPasswd);
					}
				}
			} else if (intent.getAction().equals("com.yoosee.RET_GET_REMOTE_DEFENCE")) {
				// Defence replies are only handled while the wait dialog is showing or the state
				// asked for on resume is pending, so a reply nobody waits for is ignored.
				if (isWaitPd() || mAwaitingDefenceState) {
					try {
						int state = intent.getIntExtra("state", -1);
						String contactId = intent.getStringExtra("contactId");
						// Replies whose contactId is "1" are skipped and leave the wait pending;
						// any other id ends the wait. A reply without a contactId throws a
						// NullPointerException, which the catch below prints, also leaving the
						// wait pending.
						if (!contactId.equals("1")) {
							mAwaitingDefenceState = false;
							cancelWaitPd();
							// States 3, 4 and 5 each show their own error dialog and reset to the
							// unguarded label; 1 and 0 set guard on or off; any other state only
							// ends the wait.
							if (state == 4) {
								errorDialog(R.string.cn_error);
								isDefenced = false;
								mGuardBt.setText(R.string.cn_fh_enable_guard);
							} else if (state == 5) {
								errorDialog(R.string.insufficient_permissions);
								isDefenced = false;
								mGuardBt.setText(R.string.cn_fh_enable_guard);
							} else if (state == 3) {
								errorDialog(R.string.cn_slock_pwd_wrong);
								isDefenced = false;
								mGuardBt.setText(R.string.cn_fh_enable_guard);
							} else if (state == 1) {// on
								isDefenced = true;
								mGuardBt.setText(R.string.cn_fh_disable_guard);
								Log.d("defence1", "on");
							} else if (state == 0) {// off
								isDefenced = false;
								mGuardBt.setText(R.string.cn_fh_enable_guard);
								Log.d("defence1", "off");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * The password and not-supported actions are also registered, but onReceive has no branch for
	 * them, so those broadcasts are ignored.
	 */
	public void regFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.yoosee.P2P_REJECT");
		intentFilter.addAction("com.yoosee.P2P_ACCEPT");
		intentFilter.addAction("com.yoosee.P2P_READY");
		intentFilter.addAction("com.yoosee.RET_GET_REMOTE_DEFENCE");
		intentFilter.addAction("com.yoosee.RET_SET_REMOTE_DEFENCE");
		intentFilter.addAction("com.yoosee.ACK_RET_SET_DEVICE_PASSWORD");
		intentFilter.addAction("com.yoosee.RET_SET_DEVICE_PASSWORD");
		intentFilter.addAction("com.yoosee.RET_DEVICE_NOT_SUPPORT");
		this.registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		boolean flag = false;
		// Action 0 is ACTION_DOWN and key code 4 is KEYCODE_BACK: the back key hangs up, finishes
		// the activity and returns false, while every other event goes to the base dispatcher.
		if (keyEvent.getAction() == 0 && keyEvent.getKeyCode() == 4) {
			cancelVideo();
			MonitorActivity.this.onBackPressed();
			MonitorActivity.this.finish();
		} else {
			flag = super.dispatchKeyEvent(keyEvent);
		}

		return flag;
	}

	/**
	 * Resets the label and flag at once instead of waiting for a reject broadcast, then asks
	 * P2PHandler to reject the call.
	 */
	public void cancelVideo() {
		mConnectBt.setText(R.string.cn_slock_connect);
		P2PHandler.getInstance().reject();
		isConnected = false;
	}

	@Override
	public int getActivityInfo_2() {
		return 0;
	}

	/**
	 * The dialog is created lazily once and reused; touches outside it do not close it, so a
	 * broadcast handled in mReceiver closes it.
	 */
	private void showWaitPd() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.show();
	}

	private void cancelWaitPd() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Used by mReceiver to decide whether a defence reply is awaited.
	 */
	private boolean isWaitPd() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows a dialog titled with the given string whose confirm button only dismisses it.
	 */
	private void errorDialog(int resId) {
		AlertDialog.Builder build = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
		build.setTitle(resId);
		build.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		build.create().show();
	}
}
