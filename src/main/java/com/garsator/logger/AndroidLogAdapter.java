/*
 * Passes each tag and message unchanged to the Android system log at the matching priority.
 * Settings falls back to this adapter whenever no other adapter has been set.
 */
package com.garsator.logger;

import android.util.Log;

/**
 * Writes to android.util.Log.
 * 输出到Android系统日志
 */
class AndroidLogAdapter implements LogAdapter {
	@Override public void d(String tag, String message) { Log.d(tag, message); }
	@Override public void e(String tag, String message) { Log.e(tag, message); }
	@Override public void w(String tag, String message) { Log.w(tag, message); }
	@Override public void i(String tag, String message) { Log.i(tag, message); }
	@Override public void v(String tag, String message) { Log.v(tag, message); }
	@Override public void wtf(String tag, String message) { Log.wtf(tag, message); }
}
