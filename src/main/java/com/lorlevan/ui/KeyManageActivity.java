/*
 * Key management screen with two tabs, own keys and access, that swap fragments in one frame.
 * widgetInit looks up the views, shows the keys fragment first and listens for tab changes. Each
 * tab change replaces the frame's fragment and recolors four indicator lines. Both fragments are
 * created at most once and reused on later switches. The back control finishes the screen, and the
 * hide button opens KeyHideActivity.
 */
package com.lorlevan.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.lorlevan.app.R;

public class KeyManageActivity extends FragmentActivity {
	private LinearLayout mBack;
	private ImageButton mKeyHide;
	private FragmentOwnKeys mFragKeys;
	private FragmentAccess mFragAccess;
	private RadioGroup mRadioGroup;
	private View mKeyTabLineTop;
	private View mKeyTabLineBottom;
	private View mAccessTabLineTop;
	private View mAccessTabLineBottom;

	/**
	 * Shared by the back and hide buttons and dispatched on view id; any other id does nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.keymanageBack:
					finish();
					break;
				case R.id.hide_key: {
					Intent intent = new Intent(KeyManageActivity.this, KeyHideActivity.class);
					startActivity(intent);
				}
				break;
				default:
					break;
			}
		}
	};
	
	private void widgetInit() {
		mKeyHide = (ImageButton) findViewById(R.id.hide_key);
		mKeyHide.setOnClickListener(mOnClickListener);
		mBack = (LinearLayout)findViewById(R.id.keymanageBack);
		mRadioGroup = (RadioGroup)findViewById(R.id.keymanageTab);
		mKeyTabLineTop = (View)findViewById(R.id.keymanageKeyTabLineTop);
		mKeyTabLineBottom = (View)findViewById(R.id.keymanageKeyTabLineBottom);
		mAccessTabLineTop = (View)findViewById(R.id.keymanageAccessTabLineTop);
		mAccessTabLineBottom = (View)findViewById(R.id.keymanageAccessTabLineBottom);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// Created here so the tab listener below reuses this same instance instead of building a
		// new one.
		if(mFragKeys == null) {
			mFragKeys = new FragmentOwnKeys();
		}
		// The first fragment is put on the platform back stack. Back on this FragmentActivity pops
		// only the support one, so it leaves the screen and never shows an empty frame.
		fragmentTransaction.add(R.id.keymanageFrame, mFragKeys);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
		mBack.setOnClickListener(mOnClickListener);
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				// Each tab switch replaces the frame and adds an entry to the platform back
				// stack, which Back here does not pop.
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				switch(id){
					case R.id.keymanageKeyTab:
						if(mFragKeys == null) {
							mFragKeys = new FragmentOwnKeys();
						}
						fragmentTransaction.replace(R.id.keymanageFrame, mFragKeys);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						// With the keys tab selected, both of its lines turn blue, the access top
						// line is cleared, and the access bottom line stays blue.
						mKeyTabLineTop.setBackgroundResource(R.color.backgrdColor_mainblue);
						mKeyTabLineBottom.setBackgroundResource(R.color.backgrdColor_mainblue);
						mAccessTabLineTop.setBackground(null);
						mAccessTabLineBottom.setBackgroundResource(R.color.backgrdColor_mainblue);
						break;
					case R.id.keymanageAccessTab:
						if(mFragAccess == null) {
							mFragAccess = new FragmentAccess();
						}
						fragmentTransaction.replace(R.id.keymanageFrame, mFragAccess);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						// The access tab mirrors this in orange: the keys top line is cleared and
						// the other three lines turn orange.
						mKeyTabLineTop.setBackground(null);
						mKeyTabLineBottom.setBackgroundResource(R.color.backgrdColor_orange);
						mAccessTabLineTop.setBackgroundResource(R.color.backgrdColor_orange);
						mAccessTabLineBottom.setBackgroundResource(R.color.backgrdColor_orange);
						break;
					default:
						break;
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_keymanage);
		// Must run after setContentView, because widgetInit looks up its views in that layout.
		widgetInit();
	}

}
