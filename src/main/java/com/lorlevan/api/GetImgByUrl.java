/*
 * Starts an AsyncTask for each request. doInBackground fetches and decodes the image on a worker
 * thread, and onPostExecute delivers the result on the UI thread. Every failure path becomes a
 * null Bitmap: a non-200 status, an exception, or a stream that BitmapFactory cannot decode.
 */
package com.lorlevan.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.lorlevan.callback.GetImgByUrlCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image off the UI thread and hands the Bitmap (null on failure) to the callback
 * on the UI thread.
 */
public class GetImgByUrl {

	public static void getImage(String url, GetImgByUrlCallback callback) {
		new ImgTask(callback).execute(url);
	}

	private static class ImgTask extends AsyncTask<String, Void, Bitmap> {
		private final GetImgByUrlCallback mCallback;

		ImgTask(GetImgByUrlCallback callback) {
			mCallback = callback;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				// Connecting and reading each give up after 15 seconds, and the exception this
				// raises ends in the null result below.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod("GET");
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (conn != null) {
					// The connection is released on every path, including the early return for a
					// non-200 status.
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null callback is allowed, and the download then only runs.
			if (mCallback != null) {
				mCallback.onResponse(result);
			}
		}
	}
}
