/*
 * Holds one album entry and decodes its bitmap lazily on the first getBitmap call. Decoding is
 * downsampled, so the short side stays at or above THUMB_SIZE.
 */
package com.lorlevan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One picture of the album; the bitmap is decoded from imagePath when not set.
 */
public class ImageItem {
	private static final int THUMB_SIZE = 256;

	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
	private Bitmap bitmap;

	public String getImagePath() {
		return imagePath;
	}

	public Bitmap getBitmap() {
		if (bitmap == null && imagePath != null && !imagePath.isEmpty()) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagePath, opts);
			int sample = 1;
			// The sample size doubles while both halved sides stay at least 256. Example: for
			// 3000x2000, 1 becomes 2 (1500x1000), then 4 (750x500), and stops because 2000/8 is
			// 250.
			while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			// A null result leaves the field unset, so the next call tries the decode again.
			bitmap = BitmapFactory.decodeFile(imagePath, opts);
		}
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
