/*
 * Edits a lock's display name. onCreate reads the current name, the admin flag and the device
 * address from the launching intent. Save trims the text and rejects an empty result with a toast.
 * Otherwise it stores the name through CBL for that address and returns it to the caller with
 * result code 201.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.MsgBoxUtil;

public class LockNameEditActivity extends Activity {
	private LinearLayout mBack;
	private TextView mSave;
	private ImageButton mDelete;
	private EditText mName;
	private boolean isAdminDevice = true;
	/**
	 * Replaced in onCreate by the "device_address" extra, which is null when the intent lacks it.
	 */
	private String deviceAddress = "";
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.nameeditBack:
					onBackPressed();
					break;
				case R.id.nameeditSave:
					String strName = mName.getText().toString().trim();
					// Whitespace-only input counts as empty, so " " shows the toast and the screen
					// stays open, while "  Front door " is saved as "Front door".
					if (strName.isEmpty()) {
						MsgBoxUtil.ShowCustomToast(LockNameEditActivity.this, R.string.cn_nea_input_name);
						break;
					}
					CBL.GetInstance().UpdateLockName(deviceAddress, strName);
					Intent intent = new Intent();
					// The chosen class only sets the result intent's component. The caller gets
					// the intent with code 201, and the new name travels in the "device_name"
					// extra.
					if (isAdminDevice) {
						intent.setClass(LockNameEditActivity.this, AdminShortCtrlActivity4Finger.class);
					}else{
						intent.setClass(LockNameEditActivity.this, NormalUserShortCtrlActivity.class);
					}
						intent.putExtra("device_name", strName);
						setResult(201, intent);
						finish();
					break;
				case R.id.nameeditDelete:
					// Only empties the field; nothing is stored until Save.
					mName.setText("");
					break;
				default:
					break;
			}
		}
	};

	private void widgetInit(){
		mBack = (LinearLayout)findViewById(R.id.nameeditBack);
		mSave = (TextView)findViewById(R.id.nameeditSave);
		mName = (EditText)findViewById(R.id.nameeditName);
		mDelete = (ImageButton)findViewById(R.id.nameeditDelete);
		mName.setFocusable(true);

		mBack.setOnClickListener(mOnClickListener);
		mSave.setOnClickListener(mOnClickListener);
		mDelete.setOnClickListener(mOnClickListener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lockname_edit);
		widgetInit();
		if(getIntent() != null) {
			String name = getIntent().getStringExtra("device_name");
			isAdminDevice = getIntent().getBooleanExtra("is_admin_device", true);
			deviceAddress = getIntent().getStringExtra("device_address");
			if (name != null) {
				mName.setText(name);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
