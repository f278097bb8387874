/*
 * A separate service component that keeps all of ServiceFastUnlock's behaviour.
 */
package com.lorlevan.fastUnlock;

import android.content.Context;
import android.content.Intent;

/**
 * The fast unlock service as MainActivity starts it after login: the same floating button, shown
 * only while the fast unlock switch is on. ServiceFastUnlock.stopFastUnlockService stops it too.
 */
public class ServiceFastUnlock_2_3 extends ServiceFastUnlock {

	/**
	 * Hides the parent's static method of the same name; which class the caller names decides
	 * which component starts.
	 */
	public static void startFastUnlockService(Context context) {
		context.startService(new Intent(context, ServiceFastUnlock_2_3.class));
	}
}
