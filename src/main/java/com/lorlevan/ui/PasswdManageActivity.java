/*
 * Lets the user set a six-digit lock password, typed twice on an on-screen keypad into six
 * single-digit boxes. Each digit goes into the first empty box. Apply needs all six boxes filled.
 * The first Apply keeps the digits in mFirstPwd and asks again; the second compares the two
 * entries and, if they match, sends the digits to the lock through M2MBLEController. The lock's
 * answer comes back in onUserPasswordApplyHandle, which records the password in CBL and closes the
 * screen on success. A mismatch or an incomplete entry sends the user back to the first entry.
 */
package com.lorlevan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.MsgBoxUtil;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.util.ArrayList;
import java.util.List;

public class PasswdManageActivity extends ILockShortCtrlParentActivity {
	
	private LinearLayout mBack;
	
	private TextView mInputTip;
	
	private Button mApplyButton;
	private Button mNumButton;
	private Button mClearButton;
	
	// 密码框
	private List<EditText> mEditTextList = new ArrayList<EditText>();	
	
	// first input set
	private String mFirstPwd;
	/**
	 * Holds the last digits read from the boxes. onUserPasswordApplyHandle turns these into the
	 * password it records, so they must be the digits that were sent.
	 */
	private char[] mPasswd = new char[6];
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.pwdManageBack:
				onBackPressed();	// 退出当前Activity
				break;
				
			// 点击数字键盘
			case R.id.pwdManageButton1:
				showPasswd(1);
				break;
				
			case R.id.pwdManageButton2:
				showPasswd(2);
				break;
				
			case R.id.pwdManageButton3:
				showPasswd(3);
				break;
				
			case R.id.pwdManageButton4:
				showPasswd(4);
				break;
				
			case R.id.pwdManageButton5:
				showPasswd(5);
				break;
				
			case R.id.pwdManageButton6:
				showPasswd(6);
				break;
				
			case R.id.pwdManageButton7:
				showPasswd(7);
				break;
				
			case R.id.pwdManageButton8:
				showPasswd(8);
				break;
				
			case R.id.pwdManageButton9:
				showPasswd(9);
				break;
				
			case R.id.pwdManageButton0:
				showPasswd(0);
				break;				
				
			case R.id.pwdManageClear:
				clearPasswd();
				break;
				
			case R.id.pwdManageApply:
				// 检测输入是否正确
				if (isPasswdCorrect()) {
					// 检测首次录入还是再次录入
					if ((mFirstPwd == null) || (mFirstPwd.isEmpty())) {
						// first input set
						mFirstPwd = getPasswd();
						// The boxes are cleared so the second entry starts empty; break skips the
						// comparison below.
						clearPasswd();
						mInputTip.setText(R.string.cn_pma_input_again);
						break;
					}
					
					// second input set
					String mSecondPwd = getPasswd();
					// Example: a first entry of "123456" and a second entry of "123456" match and
					// are sent; a second entry of "123457" clears everything and goes back to the
					// first entry.
					if (mSecondPwd.equals(mFirstPwd)) {
						// 两次密码输入一致
						applyPasswd();
					} else {
						// 两次输入密码不一致，清空所有输入
						MsgBoxUtil.ShowAlert(PasswdManageActivity.this, R.string.cn_tip, R.string.cn_pma_pwd_not_match, true);
						mFirstPwd = "";
						clearPasswd();
						mInputTip.setText(R.string.cn_pma_input_newpwd);
					}
				} else {
					// 有未输入密码框，提示密码格式不正确
					MsgBoxUtil.ShowAlert(PasswdManageActivity.this, R.string.cn_tip, R.string.cn_pma_passwd_format_incorrect);
					// Clearing mFirstPwd here means an incomplete second entry also throws away
					// the first entry.
					if (mFirstPwd != null) {
						mFirstPwd = "";
					}
					clearPasswd();
				}
				break;								
				
				default:
					break;
			}
		}
	};
	
	private void initWidget() {
		mBack = (LinearLayout) findViewById(R.id.pwdManageBack);
		mInputTip = (TextView) findViewById(R.id.pwdManageInputTip);
		mInputTip.setText(R.string.cn_pma_input_newpwd);
		
		mApplyButton = (Button) findViewById(R.id.pwdManageApply);
		mClearButton = (Button) findViewById(R.id.pwdManageClear);
		mBack.setOnClickListener(mOnClickListener);
		mApplyButton.setOnClickListener(mOnClickListener);
		mClearButton.setOnClickListener(mOnClickListener);
		
		EditText editText1 = (EditText) findViewById(R.id.pwdManageEditText1);
		mEditTextList.add(editText1);
		EditText editText2 = (EditText) findViewById(R.id.pwdManageEditText2);
		mEditTextList.add(editText2);
		EditText editText3 = (EditText) findViewById(R.id.pwdManageEditText3);
		mEditTextList.add(editText3);
		EditText editText4 = (EditText) findViewById(R.id.pwdManageEditText4);
		mEditTextList.add(editText4);
		EditText editText5 = (EditText) findViewById(R.id.pwdManageEditText5);
		mEditTextList.add(editText5);
		EditText editText6 = (EditText) findViewById(R.id.pwdManageEditText6);
		mEditTextList.add(editText6);		
		
		mNumButton = (Button) findViewById(R.id.pwdManageButton0);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton1);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton2);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton3);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton4);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton5);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton6);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton7);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton8);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button) findViewById(R.id.pwdManageButton9);
		mNumButton.setOnClickListener(mOnClickListener);
		
		// Runs after all six boxes are in the list, so every box starts empty.
		clearPasswd();
		
		// initial passwd
		for(int i = 0; i < 6; i++) {
			mPasswd[i] = '0';
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwdmanage);
		
		initWidget();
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
	
	private void clearPasswd() {
		for (EditText et : mEditTextList) {
			et.setText("");
		}
	}
	
	/**
	 * Example: with boxes "1", "2" and four empty, pressing 7 puts "7" in the third box. When all
	 * six are full, nothing changes and an alert is shown.
	 */
	private void showPasswd(int number) {
		boolean passwd_full = true;
		for (EditText et : mEditTextList) {
			if (et.getText().toString().isEmpty()) {
				et.setText("" + number);
				passwd_full = false;
				break;
			}
		}
		
		// the passwd is full
		if (passwd_full) {
			MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_pma_passwd_format_tip);
		}
	}
	
	/**
	 * Returns true only when none of the six boxes is empty.
	 */
	private boolean isPasswdCorrect() {
		boolean correct = true;
		for(EditText et : mEditTextList) {
			if (et.getText().toString().isEmpty()) {
				correct = false;
				break;
			}
		}
		
		return correct;
	}
	
	/**
	 * Takes the first character of each box, so isPasswdCorrect must have returned true first, or
	 * charAt(0) throws on an empty box. Boxes 1 to 6 give "123456", and mPasswd receives the same
	 * six characters.
	 */
	private String getPasswd() {
		String passwd = "";
		for(int i = 0; i < 6; i++) {
			mPasswd[i] = mEditTextList.get(i).getText().toString().charAt(0);
			passwd += mPasswd[i];
		}
		
		return passwd;
	}

	/**
	 * Rereads the boxes, which still hold the confirmed second entry, so mPasswd matches what was
	 * compared.
	 */
	private void applyPasswd() {
		for(int i = 0; i < 6; i++) {
			mPasswd[i] = mEditTextList.get(i).getText().toString().charAt(0);
		}
		
		// The boxes are not cleared here. If the lock rejects the password, pressing Apply again
		// compares against mFirstPwd again and resends the same digits.
		M2MBLEController.getController().setPermanentCombination(mPasswd, 6);
	}
	
	@Override
	protected void onBluetoothDisabledHandle() {
	}

	@Override
	protected void onTimeSyncedHandle() {
	}

	@Override
	protected void onNoActionDisconnectHandle() {
	}

	@Override
	protected void onMKeyErrorHandle(M2MBLEController.mKeyError error) {
	}

	@Override
	protected void onLockStateChangedHandle() {
	}

	/**
	 * A failed connection shows a blocking alert; a successful one shows only a toast.
	 */
	@Override
	protected void onLockConnectedHandle(boolean isConnected) {
		if (isConnected) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connect_success);
		} else {
			MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait);
		}
	}

	@Override
	protected void onLockConnTimeoutHandle() {
	}

	@Override
	protected void onLogReadTimeoutHandle() {
	}

	@Override
	protected void onLogReadHandle(List<M2MLog> logs) {
	}

	@Override
	protected void onFingerprintResetHandle(int result, int code) {
	}

	@Override
	protected void onFingerprintDelHandle(int result, int code) {
	}

	@Override
	protected void onFingerprintAddHandle(int result, int code, int data) {
	}

	@Override
	protected void onDeviceOutofRangeHandle() {
	}

	@Override
	protected void onAdminPasswdModifiedHandle() {
	}

	@Override
	protected void onLockReconnecting() {
		MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connecting);
	}

	@Override
	protected void onMKeyResetHandle() {
	}

	@Override
	protected void onMKeyReclaimedHandle(int index) {
	}

	@Override
	protected void onMKeyReceivedHandle(int index, String key) {
	}

	@Override
	protected void onUserPasswordApplyHandle(boolean result) {
		if (result) {
			// 将输入的密码记录到CBL
			CBL.GetInstance().addPassword(mM2MLock.getAddress(), 1, new String(mPasswd), "onlyone");
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_pma_apply_ok);
			// The screen closes only on success. On failure it stays open with both entries kept.
			finish();
		} else {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_pma_apply_fail);
		}
	}
}
