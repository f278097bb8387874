/*
 * Lets the user type a six-digit unlock combination on an on-screen keypad, sends it to the
 * connected lock through M2MBLEController, and records it locally once the lock reports success.
 * Keypad clicks fill six single-character EditText boxes left to right through showPasswd. Apply
 * checks that all six are filled, copies their first characters into mPasswd and passes that array
 * on. The result arrives later in onUserPasswordApplyHandle, which reads the same mPasswd, so that
 * array is the state shared between sending and recording. Most other lock callbacks inherited
 * from ILockShortCtrlParentActivity are left empty; only connection results and reconnection show
 * messages.
 */
package com.lorlevan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.MsgBoxUtil;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.util.ArrayList;
import java.util.List;

/**
 * User password management page class
 */
public class UnlockPasswdManageActivity extends ILockShortCtrlParentActivity {
	private LinearLayout mBack;
	private Button mApplyButton;
	private Button mClearButton;
	/**
	 * Reused while registering the ten digit buttons, so after initWidget it only refers to
	 * pwdManageButton9; the buttons themselves are told apart by id in mOnClickListener.
	 */
	private Button mNumButton;
	/**
	 * Six-character buffer holding the digits last sent to the lock; initWidget fills it with '0',
	 * applyPasswd overwrites it, and onUserPasswordApplyHandle turns it into the stored password
	 * string.
	 */
	private char [] mPasswd = new char [6];
	/**
	 * The six digit boxes in display order, with index 0 being pwdManageEditText1; showPasswd
	 * relies on this order for fill order and applyPasswd for digit position.
	 */
	private List<EditText> mEditTextList = new ArrayList<EditText>();
	
	/**
	 * Initialize page control
	 */
	private void initWidget() {
		mBack = (LinearLayout)findViewById(R.id.pwdManageBack);
		mApplyButton = (Button)findViewById(R.id.pwdManageApply);
		mClearButton = (Button)findViewById(R.id.pwdManageClear);
		mBack.setOnClickListener(mOnClickListener);
		mApplyButton.setOnClickListener(mOnClickListener);
		mClearButton.setOnClickListener(mOnClickListener);
		EditText editText = null;
		// Added in on-screen order so list index i maps to the i-th digit of the combination.
		editText = (EditText)findViewById(R.id.pwdManageEditText1);
		mEditTextList.add(editText);
		editText = (EditText)findViewById(R.id.pwdManageEditText2);
		mEditTextList.add(editText);
		editText = (EditText)findViewById(R.id.pwdManageEditText3);
		mEditTextList.add(editText);
		editText = (EditText)findViewById(R.id.pwdManageEditText4);
		mEditTextList.add(editText);
		editText = (EditText)findViewById(R.id.pwdManageEditText5);
		mEditTextList.add(editText);
		editText = (EditText)findViewById(R.id.pwdManageEditText6);
		mEditTextList.add(editText);
		mNumButton = (Button)findViewById(R.id.pwdManageButton0);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton1);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton2);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton3);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton4);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton5);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton6);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton7);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton8);
		mNumButton.setOnClickListener(mOnClickListener);
		mNumButton = (Button)findViewById(R.id.pwdManageButton9);
		mNumButton.setOnClickListener(mOnClickListener);
		// Starts with all six boxes empty, so the first keypad press fills box one.
		clearPasswd();
		
		// mPasswd starts as six '0' characters and is replaced only by applyPasswd, which runs
		// before any combination is sent.
		for(int i = 0; i < 6; ++i) {
			mPasswd[i] = '0';
		}
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passwdmanage);
		initWidget();
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}


	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Click the event handler
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Every clickable view on this page shares this listener, so the action is chosen by
			// view id; ids not listed fall to default and do nothing.
			switch(v.getId()) {
			case R.id.pwdManageBack:
				onBackPressed();
				break;
			case R.id.pwdManageApply:
				// Apply sends only when all six boxes hold a digit; otherwise an alert reports the
				// format problem and nothing reaches the lock.
				if(isPasswdCorrect()) {
					applyPasswd();
				} else {
					MsgBoxUtil.ShowAlert(UnlockPasswdManageActivity.this, R.string.cn_tip, R.string.cn_pma_passwd_format_incorrect);
				}
				break;
			case R.id.pwdManageClear:
				clearPasswd();
				break;
			// Each digit button passes its own value, e.g. pwdManageButton7 passes 7, which
			// showPasswd writes into the next empty box.
			case R.id.pwdManageButton0:
				showPasswd(0);
				break;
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
			default:
				break;
			}
		}
	};
	
	/**
	 * Empty password
	 */
	private void clearPasswd() {
		// Clears only the displayed boxes; mPasswd keeps whatever was last sent, or its initial
		// '0' characters.
		for(EditText et: mEditTextList) {
			et.setText("");
		}
	}
	
	/**
	 * Display the password on the screen
	 * @param number Figures on your keypad to add password
	 */
	private void showPasswd(int number) {
		// Assumed full until an empty box is found.
		boolean passwd_full = true;
		// Scans boxes in order, writes the digit into the first empty one and stops, so one press
		// fills exactly one box. Example: boxes "4","2" and four empty, a press of 9 gives
		// "4","2","9" and three empty; a press with all six filled finds no empty box and shows
		// the format tip instead.
		for(EditText et: mEditTextList) {
			if(et.getText().toString().isEmpty()) {
				et.setText("" + number);
				passwd_full = false;
				break;
			}
		}
		if(passwd_full) {
			MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_pma_passwd_format_tip);
		}
	}
	
	/**
	 * To determine whether the format of the password is correct
	 * @return The password is correct, return to true. Otherwise false
	 */
	private boolean isPasswdCorrect() {
		// Returns false as soon as any box is empty; it checks presence only, not content.
		boolean correct = true;
		for(EditText et: mEditTextList) {
			if(et.getText().toString().isEmpty()) {
				correct = false;
				break;
			}
		}
		return correct;
	}
	
	/**
	 * Password application
	 */
	private void applyPasswd() {
		// Copies the boxes into mPasswd before sending, because onUserPasswordApplyHandle later
		// reads this same array to record the combination; clearing the boxes afterwards does not
		// change what gets recorded, only another Apply does.
		for(int i = 0; i < 6; ++i) {
			// Takes only the first character of each box; when reached from Apply, isPasswdCorrect
			// has already rejected empty boxes, so charAt(0) always has a character to read.
			mPasswd[i] = mEditTextList.get(i).getText().toString().charAt(0);
		}
		//Send the password data to the lock
		M2MBLEController.getController().setPermanentCombination(mPasswd, 6);	
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onUserPasswordApplyHandle(boolean)
	 */
	@Override
	protected void onUserPasswordApplyHandle(boolean isSuccess) {
		// On success the six digits in mPasswd are saved through CBL against the address of the
		// inherited mM2MLock with the values 1 and "onlyone", a toast confirms, and the page
		// closes; on failure the page stays open so the user can try again.
		if(isSuccess) {
			//Record the password for this lock
			CBL.GetInstance().addPassword(mM2MLock.getAddress(), 1, new String(mPasswd), "onlyone");
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_pma_apply_ok);
			finish();
		} else {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_pma_apply_fail);
		}
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onTimeSyncedHandle()
	 */
	@Override
	protected void onTimeSyncedHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onNoActionDisconnectHandle()
	 */
	@Override
	protected void onNoActionDisconnectHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyErrorHandle(com.norrira.stcontrol.M2MBLEController.mKeyError)
	 */
	@Override
	protected void onMKeyErrorHandle(M2MBLEController.mKeyError error) {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockStateChangedHandle()
	 */
	@Override
	protected void onLockStateChangedHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockConnectedHandle(boolean)
	 */
	@Override
	protected void onLockConnectedHandle(boolean success) {
		// Success gets only a short toast, while failure uses an alert the user must dismiss.
		if(success) {
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connect_success);
		} else {
			MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait);
		}
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockConnTimeoutHandle()
	 */
	@Override
	protected void onLockConnTimeoutHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onFingerprintResetHandle(int, int)
	 */
	@Override
	protected void onFingerprintResetHandle(int index, int result) {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onFingerprintDelHandle(int, int)
	 */
	@Override
	protected void onFingerprintDelHandle(int index, int result) {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onFingerprintAddHandle(int, int, int)
	 */
	@Override
	protected void onFingerprintAddHandle(int index, int result, int newIndex) {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onDeviceOutofRangeHandle()
	 */
	@Override
	protected void onDeviceOutofRangeHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onAdminPasswdModifiedHandle()
	 */
	@Override
	protected void onAdminPasswdModifiedHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockReconnecting()
	 */
	@Override
	protected void onLockReconnecting() {
		// Shows a toast each time the parent reports a reconnect attempt.
		MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connecting);
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyResetHandle()
	 */
	@Override
	protected void onMKeyResetHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyReclaimedHandle(int)
	 */
	@Override
	protected void onMKeyReclaimedHandle(int nKeyIndex) {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyReceivedHandle(int, java.lang.String)
	 */
	@Override
	protected void onMKeyReceivedHandle(int nKeyIndex, String mKey) {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLogReadTimeoutHandle()
	 */
	@Override
	protected void onLogReadTimeoutHandle() {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLogReadHandle(java.util.List)
	 */
	@Override
	protected void onLogReadHandle(List<M2MLog> logList) {
	}

	/* (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onBluetoothDisabledHandle()
	 */
	@Override
	protected void onBluetoothDisabledHandle() {
	}
}
