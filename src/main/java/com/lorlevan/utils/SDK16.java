package com.lorlevan.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * Contains methods available in API level 16 and above. This is to prevent
 * class loading errors and crashes on API levels below 16.
 */
@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {
	/**
	 * @see View#postOnAnimation(Runnable)
	 */
	public static void postOnAnimation(View view, Runnable runnable) {
		view.postOnAnimation(runnable);
	}
}
