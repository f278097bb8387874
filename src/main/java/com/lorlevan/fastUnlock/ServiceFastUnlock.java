/*
 * Keeps the floating button in step with the user's settings. onCreate builds the single view and
 * listens for screen-on and user-present broadcasts. Each start command and each of those
 * broadcasts runs showFastUnlockView, which reads the settings again from LSTO and then removes,
 * leaves or shows the button. onDestroy undoes the registration and removes the button.
 */
package com.lorlevan.fastUnlock;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lorlevan.db.LSTO;

/**
 * Keeps the fast unlock button (FastUnlockView) floating while the user has fast unlock switched
 * on. The button goes away when it is tapped (it then opens ActivityFastUnlock), so it is shown
 * again each time the screen comes on; over the lock screen only when the keyguard option is on.
 */
public class ServiceFastUnlock extends Service {

	/** Broadcast each time the button is shown; FragmentPass listens for it. */
	public static final String ACT_FAST_SERVICE_SHOW = "com.lorlevan.ServiceFastUnlock.show";

	/**
	 * The one button, created in onCreate and dismissed in onDestroy, so it never outlives the
	 * service.
	 */
	private FastUnlockView mFastUnlockView;

	/**
	 * Runs the same check as a start command, so the button follows any change to the settings
	 * each time the screen turns on or the device is unlocked.
	 */
	private BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showFastUnlockView();
		}
	};

	public static void startFastUnlockService(Context context) {
		context.startService(new Intent(context, ServiceFastUnlock.class));
	}

	// Stops both forms of the service, whichever of them was started.
	public static void stopFastUnlockService(Context context) {
		context.stopService(new Intent(context, ServiceFastUnlock.class));
		context.stopService(new Intent(context, ServiceFastUnlock_2_3.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mFastUnlockView = new FastUnlockView(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(mScreenReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		showFastUnlockView();
		// If the system kills the service, START_STICKY recreates it and calls onStartCommand
		// again, possibly with a null intent; the intent is never read, so that does no harm.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(mScreenReceiver);
		mFastUnlockView.dismissView();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showFastUnlockView() {
		LSTO lsto = LSTO.GetInstance();
		// Anything but exactly "on", including null, counts as off and removes a button already
		// shown.
		if (!"on".equals(lsto.getUserKeyFastSwitch())) {
			mFastUnlockView.dismissView();
			return;
		}
		KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// When the keyguard is locked and the security option is off, this returns without
		// dismissing, so a button that is already shown stays as it is.
		if (keyguard.isKeyguardLocked() && !"on".equals(lsto.getUserKeyFastSecurity())) {
			return;
		}
		mFastUnlockView.showView();
		// Sent only when the button has just been shown.
		sendBroadcast(new Intent(ACT_FAST_SERVICE_SHOW));
	}
}
