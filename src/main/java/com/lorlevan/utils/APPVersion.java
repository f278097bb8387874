/*
 * Reads the installed app's versionCode through PackageManager, returning 0 when the package
 * lookup fails.
 */
package com.lorlevan.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class APPVersion {

	/* versionCode of the installed app, 0 if it cannot be read */
	public static int getCurrentVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
