/*
 * Restarts the app from an activity by starting the package's launch intent on a cleared task and
 * then killing the current process.
 */
package com.lorlevan.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Restart {
	

	/**
	 * @function to restart APP automatically
	 * @param act
	 */
	public static void restartAPP(Activity act)
	{
		Log.e("lorlevan","enconter errors, APP will restart");
		
		Intent restartAPPIntent = act.getBaseContext().getPackageManager().getLaunchIntentForPackage(act.getBaseContext().getPackageName());
		restartAPPIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    act.startActivity(restartAPPIntent);
	    // Killing the process after startActivity makes the relaunched activity begin in a fresh
	    // process.
	    android.os.Process.killProcess(android.os.Process.myPid());
	}
}
