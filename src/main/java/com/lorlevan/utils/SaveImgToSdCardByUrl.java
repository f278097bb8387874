/*
 * Saves a bitmap under the last segment of its source path in GlobalParameter.ImageInSdCardPath.
 * Unlike the other save helper, it throws IOException when the folder or file cannot be written.
 */
package com.lorlevan.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores a downloaded image under the name GetImageFromSdCardByUrl looks it up by.
 */
public class SaveImgToSdCardByUrl {

	private static final String TAG = "SaveImgToSdCardByUrl";

	public static void saveImgByUrl(String imgurl, Bitmap bitmap) throws IOException {
		if (imgurl == null || imgurl.isEmpty() || bitmap == null) {
			Log.e(TAG, "img url or bitmap error !!");
			return;
		}
		// Example: "a/b/c.png" gives "c.png"; with no '/' at all, lastIndexOf returns -1 and the
		// whole string is used.
		String bitmapName = imgurl.substring(imgurl.lastIndexOf("/") + 1);
		File dir = new File(GlobalParameter.ImageInSdCardPath);
		// mkdirs is tried only when the folder is missing, and it throws if creation fails.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		// Only a ".png" ending, in any letter case, keeps PNG; every other name is written as
		// JPEG.
		Bitmap.CompressFormat format = bitmapName.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = new FileOutputStream(new File(dir, bitmapName));
		// The finally block closes the stream even if compress or flush throws.
		try {
			bitmap.compress(format, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
