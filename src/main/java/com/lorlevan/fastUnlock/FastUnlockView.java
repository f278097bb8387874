/*
 * Manages one floating button added straight to the WindowManager so that it sits above other
 * apps. showView builds and adds the button only when none exists and records the time, and
 * dismissView removes it and resets that time to 0. Pressing the button removes it, starts
 * ActivityFastUnlock in a new task and sets the LSTO auto-open flag, so that activity opens the
 * first lock it finds without another tap.
 */
package com.lorlevan.fastUnlock;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;

import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;

public class FastUnlockView {

	private Context context;
	private WindowManager mWindowManager = null;
	private LayoutParams mParams = null;

	private Button mUnlockButton = null;

	public long mViewAddedTime = 0;

	public FastUnlockView(Context context){
		this.context = context;
	}

	// Shows a floating button over other apps that opens the fast unlock screen
	public void showView() {
		mViewAddedTime = System.currentTimeMillis();

		// When the button is already shown, a call only refreshes mViewAddedTime.
		if (mUnlockButton == null) {
			mUnlockButton = new Button(context);
			mUnlockButton.setBackgroundResource(R.drawable.ic_launcher_fastlocklink);
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			mParams = new LayoutParams();
			mParams.type = LayoutParams.TYPE_PHONE;
			mParams.format = 1;

			// The window never takes focus, and touches outside it go on to the windows below.
			mParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE
					| LayoutParams.FLAG_NOT_TOUCH_MODAL;

			Display display = mWindowManager.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);

			// The button is a square whose side is 20% of the screen width; a 1080-pixel-wide
			// screen gives 216 by 216.
			mParams.width = (int) (size.x * 0.2);
			mParams.height = (int) (size.x * 0.2);

			// WindowManager reads these margins as fractions of the screen; both are 0.
			mParams.horizontalMargin = 0;
			mParams.verticalMargin = 0;

			mUnlockButton.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Only ACTION_DOWN acts, and returning true consumes every touch event;
						// the button is removed before the activity starts.
						dismissView();

						Intent intent_start = new Intent(context,
								ActivityFastUnlock.class);
						intent_start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent_start);

						LSTO.GetInstance().setUserKeyAutoOpenlock("on");
						break;
					}

					return true;
				}
			});
			mWindowManager.addView(mUnlockButton, mParams);
		}
	}

	public void dismissView() {
		mViewAddedTime = 0;
		// Removes the button only if it exists; setting it to null lets the next showView build a
		// new one.
		if (mUnlockButton != null) {
			mWindowManager.removeView(mUnlockButton);
			mUnlockButton = null;
		}
	}

}
