/*
 * Activity that can show over the lock screen and, every 1.5 seconds on a Timer thread, looks for
 * the nearest BLE lock among the user's fast-unlock keys and shows that key's title. A tap on the
 * unlock image, or a one-time auto-open flag, passes the chosen key to LockUtils.unLock together
 * with mUnlockCallback. The isOpening flag and mKeyInfo are shared by the timer thread, UI clicks
 * and the callback, so the target stays fixed while an unlock is running. The timer is cancelled
 * in onDestroy, and the lock connection is dropped on pause and after each unlock outcome.
 */
package com.lorlevan.fastUnlock;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.GetKeyResponse.KeyInfo;
import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;
import com.lorlevan.ui.BaseApplication;
import com.lorlevan.ui.BleActivity;
import com.lorlevan.ui.MainActivity;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.LockUtils;
import com.lorlevan.utils.MsgBoxUtil;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityFastUnlock extends BleActivity {

	private static final String TAG = "ActivityFastUnlock";
	private ImageView mUnlockBtn;
	private Button mCancel;
	private TextView mDeviceName;

	private Timer timer;
	/**
	 * True from openLock or onCmdSent until onOpened, onFailed, onFinished or onBluetoothRequest
	 * clears it; while true, the timer leaves mKeyInfo and the label alone and the unlock image
	 * ignores taps.
	 */
	private boolean isOpening = false;

	/**
	 * Key of the nearest matched lock, written on the timer thread and read on the UI thread; null
	 * when no key's lock is in range.
	 */
	private GetKeyResponse.KeyInfo mKeyInfo;

	private ImageView mUnlockAnim;
	private RotateAnimation mAnimationRotateBig;
	private BaseApplication app;

	// Periodically picks the nearest lock the user holds a key for
	private TimerTask mTimerTask = new TimerTask() {

		// Runs on the Timer's background thread, so every view change is posted with
		// runOnUiThread; any exception is printed and swallowed so later ticks still run.
		@Override
		public void run() {

			try {
				if (GlobalParameter.UserId != null && GlobalParameter.LoginState) {
					List<KeyInfo> mAllKeyFastList = MainActivity.getAllKeyFastList();

					// Locks are matched by comparing each key's mLockUUID with the scanned
					// device's address.
					List<String> macList = new ArrayList<>();
					for (KeyInfo mmAllKeyFastList : mAllKeyFastList) {
						macList.add(mmAllKeyFastList.mLockUUID);
					}
					M2MBLEDevice device = M2MBLEController.getController().getScanner().getNearestDeviceInSet(macList);
					if (device != null) {
						for (final KeyInfo mmAllKeyFast : mAllKeyFastList) {
							if (mmAllKeyFast.mLockUUID.equals(device.getAddress())) {
								if (!isOpening) {
									runOnUiThread(new Runnable() {
										public void run() {
											mDeviceName.setText(mmAllKeyFast.mKeyTitle);
										}
									});
									mKeyInfo = mmAllKeyFast;
									// FastUnlockView sets this flag to "on" when its floating
									// button is pressed; resetting it straight away means only the
									// first matched lock is opened without a tap.
									if (LSTO.GetInstance().getUserKeyAutoOpenLock().equals("on")) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												openLock(mKeyInfo);
											}
										});
										LSTO.GetInstance().setUserKeyAutoOpenlock("off");
									}
								}
								// Stops at the first key whose lock matches, so if two keys share
								// a lock, the earlier one in the list is used.
								break;
							}
						}
					} else {
						// Only clears the target when no unlock is running, so an unlock already
						// in progress keeps its key.
						if (!isOpening) {
							mKeyInfo = null;
							Log.d(TAG, "valid device");
							runOnUiThread(new Runnable() {
								public void run() {
									mDeviceName.setText(R.string.cn_fp_notfind_valid_device);
								}
							});
						}
					}
				} else {
					// A missing user id or logged-out state closes the screen on the next tick.
					ActivityFastUnlock.this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	private LockUtils.UnlockCallback mUnlockCallback = new LockUtils.UnlockCallback() {

		@Override
		public void onOpened() {
			// On success the screen closes; on failure it stays open so the user can retry with
			// the same key.
			stopUnlockAnimation();
			if (M2MBLEController.getController().isLockConnected())
				M2MBLEController.getController().lockDisconnect();

			isOpening = false;

			finish();
			MsgBoxUtil.ShowCustomToast(getApplicationContext(),
					R.string.gpio_success);
		}

		@Override
		public void onFailed() {
			isOpening = false;

			if (M2MBLEController.getController().isLockConnected()) {
				M2MBLEController.getController().lockDisconnect();
			}
			stopUnlockAnimation();
			MsgBoxUtil.ShowCustomToast(getApplicationContext(),
					R.string.cn_fp_unlock_failed);

		}

		@Override
		public void onFinished() {
			isOpening = false;

			if (M2MBLEController.getController().isLockConnected())
				M2MBLEController.getController().lockDisconnect();

			stopUnlockAnimation();
		}

		@Override
		public void onCmdSent() {
			// Marks the unlock as running once the command is sent and records a log entry unless
			// the key carries the "own_community_uuid" marker.
			isOpening = true;
			if (!mKeyInfo.mCommunityUUID.equals("own_community_uuid")) {
				app.recordLog(mKeyInfo, getApplicationContext());
			}

		}

		@Override
		public void onBluetoothRequest() {
			stopUnlockAnimation();

			isOpening = false;
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// Asks the user to turn Bluetooth on; 80 is the request code for that result.
			startActivityForResult(enableBtIntent, 80);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		app = (BaseApplication) getApplication();

		// Lets this window appear on top of the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		setTheme(R.style.Anim_fade);
		setContentView(R.layout.activity_fastunlock);

		mUnlockBtn = (ImageView) findViewById(R.id.btn_chg_btn);
		mUnlockBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mKeyInfo != null && !isOpening)
					openLock(mKeyInfo);
			}
		});

		mUnlockAnim = (ImageView) findViewById(R.id.rotation_big);

		mDeviceName = (TextView) findViewById(R.id.device_name);

		mCancel = (Button) findViewById(R.id.btn_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityFastUnlock.this.finish();
			}
		});

		timer = new Timer();
		// First scan runs at once, then every 1500 ms until onDestroy cancels the timer.
		timer.schedule(mTimerTask, 0, 1500);

	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			M2MBLEController.getController().isLockConnected();
			// Drops any BLE lock connection when the screen leaves the foreground; errors are
			// printed and ignored.
			M2MBLEController.getController().lockDisconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops further ticks from touching views or calling finish after
		// destruction.
		timer.cancel();

		super.onDestroy();
	}

	private void openLock(KeyInfo mKeyInfo) {

		// Keys with a community id other than the "own_community_uuid" marker store that community
		// as current and send a location before unlocking.
		if (mKeyInfo.mCommunityUUID != null
				&& !mKeyInfo.mCommunityUUID.equals("own_community_uuid")) {
			LSTO.GetInstance().setCurrrntCommunityUUID(mKeyInfo.mCommunityUUID);

			MainActivity.sendLocstion(mKeyInfo);
		}

		// Set before the unlock call so the timer stops changing the target at once.
		isOpening = true;
		showUnlockAnimation();

		try {
			LockUtils.unLock(mKeyInfo, mUnlockCallback);

		} catch (Exception e) {
		}

	}

	private void showUnlockAnimation() {
		mUnlockAnim.setVisibility(View.VISIBLE);
		// One full turn about the view's centre every 3000 ms, repeating until stopUnlockAnimation
		// clears it.
		mAnimationRotateBig = new RotateAnimation(0f, 360f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mAnimationRotateBig.setDuration(3000);
		mAnimationRotateBig.setRepeatCount(Animation.INFINITE);
		mUnlockAnim.setAnimation(mAnimationRotateBig);
		mAnimationRotateBig.startNow();
	}

	private void stopUnlockAnimation() {
		mUnlockAnim.setVisibility(View.INVISIBLE);
		mUnlockAnim.clearAnimation();
	}
}
