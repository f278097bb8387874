/*
 * Settings screen for fast unlock with two on/off switches kept as "on"/"off" strings in LSTO and
 * a link to the system's app details page. widgetInit finds the views, routes all clicks to
 * onClick and sets each switch image from the stored value. The fast unlock switch also starts or
 * stops ServiceFastUnlock, while the keyguard switch only stores its new value.
 */
package com.lorlevan.fastUnlock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;

public class ActivityFastUnlockSetting extends Activity implements
		View.OnClickListener {

	private static final String TAG = "FastUnlockSettingActivity";
	private LinearLayout mBack;
	private ImageButton mFastUnlockSwitcher;
	private ImageButton mKeyguardSwitcher;
	private TextView mSecuritySettings;

	private void widgetInit() {
		mBack = (LinearLayout) this.findViewById(R.id.back);
		mFastUnlockSwitcher = (ImageButton) this
				.findViewById(R.id.shakeUnlockButton);
		mKeyguardSwitcher = (ImageButton) this.findViewById(R.id.keyguardButton);
		mSecuritySettings = (TextView) this.findViewById(R.id.tv_setting);

		mBack.setOnClickListener(this);
		mFastUnlockSwitcher.setOnClickListener(this);
		mKeyguardSwitcher.setOnClickListener(this);
		mSecuritySettings.setOnClickListener(this);

		// Any stored value other than "on" is shown as off.
		if (LSTO.GetInstance().getUserKeyFastSwitch().equals("on")) {
			mFastUnlockSwitcher.setImageResource(R.drawable.ic_on);
		} else {
			mFastUnlockSwitcher.setImageResource(R.drawable.ic_off);
		}

		if (LSTO.GetInstance().getUserKeyFastSecurity().equals("on")) {
			mKeyguardSwitcher.setImageResource(R.drawable.ic_on);
		} else {
			mKeyguardSwitcher.setImageResource(R.drawable.ic_off);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fastunlock_settings);
		widgetInit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.shakeUnlockButton:
			// Only "off" turns the feature on; any other stored value, "on" included, stops the
			// service and stores "off".
			if (LSTO.GetInstance().getUserKeyFastSwitch().equals("off")) {
				mFastUnlockSwitcher.setImageResource(R.drawable.ic_on);
				ServiceFastUnlock.startFastUnlockService(this
						.getApplicationContext());
				LSTO.GetInstance().setUserKeyFastSwitch("on");
			} else {
				mFastUnlockSwitcher.setImageResource(R.drawable.ic_off);
				ServiceFastUnlock.stopFastUnlockService(this
						.getApplicationContext());
				LSTO.GetInstance().setUserKeyFastSwitch("off");
			}
			break;
		case R.id.keyguardButton:
			// The keyguard switch turns on when the stored value is null or "off" and turns off
			// for any other value.
			if (LSTO.GetInstance().getUserKeyFastSecurity() != null
					&& !LSTO.GetInstance().getUserKeyFastSecurity()
							.equals("off")) {
				mKeyguardSwitcher.setImageResource(R.drawable.ic_off);
				LSTO.GetInstance().setUserKeyFastSecurity("off");
			} else {
				mKeyguardSwitcher.setImageResource(R.drawable.ic_on);
				LSTO.GetInstance().setUserKeyFastSecurity("on");
			}
			break;
		case R.id.tv_setting:
			Intent i = new Intent();
			// Opens the system app details page for this app through a "package:" URI built from
			// its package name.
			i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			i.setData(Uri.parse("package:" + this.getPackageName()));
			this.startActivity(i);
			break;
		}
	}

}
