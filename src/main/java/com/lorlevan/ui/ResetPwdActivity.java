/*
 * Lets a user who forgot the password choose a recovery method, opening one activity per method;
 * the back row behaves like the system back key.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlevan.app.R;

/**
 * Forgotten password: the user picks how to prove the account, by an SMS code to the phone, by a
 * code to the e-mail address, or by real name and ID card number.
 */
public class ResetPwdActivity extends Activity {

	private LinearLayout mBack;
	private LinearLayout mByPhone;
	private LinearLayout mByEmail;
	private LinearLayout mByIdCard;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.resetpwdBack:
				// Goes through onBackPressed rather than finish, so back handling stays the same
				// whichever way it is triggered.
				onBackPressed();
				break;
			case R.id.resetpwdByPhone:
				startActivity(new Intent(ResetPwdActivity.this, ResetPwdByPhoneActivity.class));
				break;
			case R.id.resetpwdByEmail:
				startActivity(new Intent(ResetPwdActivity.this, ResetPwdByEmailActivity.class));
				break;
			case R.id.resetpwdByIdCard:
				startActivity(new Intent(ResetPwdActivity.this, ResetPwdStep1Activity.class));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Must run after setContentView, since findViewById searches the layout that has been set; the
	 * four rows share one click listener.
	 */
	private void widgetInit() {
		mBack = (LinearLayout) findViewById(R.id.resetpwdBack);
		mByPhone = (LinearLayout) findViewById(R.id.resetpwdByPhone);
		mByEmail = (LinearLayout) findViewById(R.id.resetpwdByEmail);
		mByIdCard = (LinearLayout) findViewById(R.id.resetpwdByIdCard);

		mBack.setOnClickListener(mOnClickListener);
		mByPhone.setOnClickListener(mOnClickListener);
		mByEmail.setOnClickListener(mOnClickListener);
		mByIdCard.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);
		widgetInit();
	}
}
