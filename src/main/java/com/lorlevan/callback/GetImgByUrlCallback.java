/*
 * Base callback delivering a Bitmap fetched by URL to onResponse.
 */
package com.lorlevan.callback;

import android.graphics.Bitmap;

public abstract class GetImgByUrlCallback {
	public GetImgByUrlCallback() {
		super();
	}

	public abstract void onResponse(Bitmap bitmap);
}
