/*
 * Reports the device position to the rest of the app. startLocation picks a provider, reports any
 * cached fix at once and asks for updates once a minute on the main looper. Every fix goes through
 * onFix: it writes the coordinates, looks up the address on a new thread, then goes back to the
 * main thread to set the place names and send the broadcast. startLocation must run before any fix
 * arrives, because onFix uses the handler and geocoder it sets; destroyLocation stops the updates.
 */
package com.lorlevan.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorlevan.utils.GlobalParameter;

import java.util.List;
import java.util.Locale;

/**
 * Position updates from Android's location service. Each fix is stored in Utils, turned into
 * province, city and district by the Geocoder, and announced with the broadcast "com.location".
 */
public class Location {
	private static final String TAG = "Location";
	/**
	 * One minute in milliseconds, the minimum time between updates; the minimum distance passed
	 * with it is 0, so distance never filters a fix.
	 */
	private static final long INTERVAL_MS = 60 * 1000;

	private LocationManager mLocationManager;
	private Geocoder mGeocoder;
	private Handler mHandler;

	private LocationListener mListener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location location) {
			onFix(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * mode "Battery_Saving" uses the network provider, any other mode GPS; when that provider is
	 * off, the other one is used.
	 */
	public void startLocation(String mode) {
		Context context = GlobalParameter.App_Context;
		// Without an application context nothing is set up, and a later destroyLocation then does
		// nothing.
		if (context == null) {
			return;
		}
		mHandler = new Handler(Looper.getMainLooper());
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Null when the device has no geocoder backend; fixes are still stored and broadcast, but
		// the place names stay as they were.
		mGeocoder = Geocoder.isPresent() ? new Geocoder(context, Locale.getDefault()) : null;
		String provider = "Battery_Saving".equals(mode) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		if (!mLocationManager.isProviderEnabled(provider)) {
			// The fallback provider is not checked; a provider that does not exist ends in the
			// IllegalArgumentException branch below.
			provider = LocationManager.NETWORK_PROVIDER.equals(provider) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		}
		try {
			android.location.Location last = mLocationManager.getLastKnownLocation(provider);
			mLocationManager.requestLocationUpdates(provider, INTERVAL_MS, 0, mListener, Looper.getMainLooper());
			// The cached fix is reported at once, so readers need not wait for the first update.
			if (last != null) {
				onFix(last);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission");
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "no location provider " + provider);
		}
	}

	public void destroyLocation() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mListener);
			// Setting this to null makes a second call do nothing.
			mLocationManager = null;
		}
	}

	private void onFix(final android.location.Location location) {
		final Context context = GlobalParameter.App_Context;
		// Coordinates are written at once, before the lookup, so for a short time readers can see
		// new coordinates with the old place names, until the broadcast arrives.
		Utils.latitude = location.getLatitude();
		Utils.longitude = location.getLongitude();
		// the Geocoder blocks, so it runs off the main thread; the broadcast follows on the main thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				Address address = null;
				try {
					if (mGeocoder != null) {
						// Asks for at most one match.
						List<Address> list = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (list != null && !list.isEmpty()) {
							address = list.get(0);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "geocoder failed: " + e);
				}
				final Address found = address;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// When the lookup fails or finds nothing, the old place names stay, but
						// the broadcast is still sent.
						if (found != null) {
							Utils.province = found.getAdminArea();
							// Falls back to SubAdminArea when the address has no locality.
							Utils.city = found.getLocality() != null ? found.getLocality() : found.getSubAdminArea();
							Utils.district = found.getSubLocality();
						}
						context.sendBroadcast(new Intent("com.location"));
					}
				});
			}
		}).start();
	}
}
