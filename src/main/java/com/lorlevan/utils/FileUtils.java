/*
 * Saves a bitmap as a JPEG file in a fixed folder on external storage, creating the folder on
 * demand and logging any failure rather than throwing it.
 */
package com.lorlevan.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	/**
	 * Computed once, when the class loads.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory().getPath() + "/lorlevan_photos/";

	/* Writes SDPATH + fileName + ".JPEG" */
	public static void saveBitmap(Bitmap bm, String fileName) {
		if (bm == null) {
			return;
		}
		try {
			File dir = new File(SDPATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(new File(dir, fileName + ".JPEG"));
			// Quality 90 applies the same lossy JPEG level to every saved file.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
