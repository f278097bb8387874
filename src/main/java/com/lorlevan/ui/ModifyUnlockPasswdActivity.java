/*
 * Lets the user type a new unlock password twice, show or mask each entry, and send it to the
 * connected lock. A single click listener handles all four buttons: submit checks both fields with
 * FormatCheck, requires them to match, then calls applyPasswd, which passes the characters to
 * M2MBLEController. The lock's answer arrives later through onUserPasswordApplyHandle, a callback
 * from the parent activity. On success it stores the password in CBL under the lock's address and
 * closes the screen; on failure it shows a toast and stays open. Connection callbacks give user
 * feedback; the other callbacks do nothing here.
 */
package com.lorlevan.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.MsgBoxUtil;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.util.List;

public class ModifyUnlockPasswdActivity extends ILockShortCtrlParentActivity{
	
	private EditText mNewPwd;
	private EditText mConfirmPwd;
	private ImageButton mNewPwdHide;
	private ImageButton mConfirmPwdHide;
	private Button mCommitButton;
	private LinearLayout mBack;
	/**
	 * Each flag holds whether its field is masked right now and flips on every click of its eye
	 * button; both start true, so the first click reveals the text.
	 */
	private boolean isNewPwdHide = true;
	private boolean isConfirmPwdHide = true;
	
	/**
	 * Must run after setContentView, because findViewById searches the inflated layout; every
	 * button shares mOnClickListener, which tells them apart by view id.
	 */
	private void initWidget(){
		mBack = (LinearLayout)findViewById(R.id.modifyunlockpwdBack);
		
		mNewPwd = (EditText)findViewById(R.id.modifyunlockpwdNew);	
		mConfirmPwd = (EditText)findViewById(R.id.modifyunlockpwdConfirmNew);
		mNewPwdHide = (ImageButton)findViewById(R.id.modifyunlockpwdNewHide);
		mConfirmPwdHide = (ImageButton)findViewById(R.id.modifyunlockpwdConfirmNewHide);
		mCommitButton = (Button)findViewById(R.id.modifyunlockpwdConfirmButton);
		
		mBack.setOnClickListener(mOnClickListener);
		
		mNewPwdHide.setOnClickListener(mOnClickListener);
		mConfirmPwdHide.setOnClickListener(mOnClickListener);		
		mCommitButton.setOnClickListener(mOnClickListener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyunlockpasswd);
		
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
	
	/**
	 * One listener serves the back button, both visibility toggles and submit, so each case below
	 * is picked by the clicked view's id.
	 */
	private View.OnClickListener mOnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			String strNewPwd;
			String strConfirmPwd;
			Editable mEdtNewEditable;
			Editable mEdtConfirmEdit;
			
			switch(v.getId()){
			case R.id.modifyunlockpwdBack: //返回
				onBackPressed();
				break;		
			case R.id.modifyunlockpwdNewHide: //是否显示
				if(isNewPwdHide==true)
				{
					isNewPwdHide = false;
					mNewPwdHide.setImageResource(R.drawable.ic_pwd_show);
					// The visible variant is set on its own; after the type change, setSelection
					// puts the cursor back at the end of the existing text so typing continues
					// after it.
					mNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mEdtNewEditable = mNewPwd.getText();
				    Selection.setSelection(mEdtNewEditable, mEdtNewEditable.length());
				}
				else
				{
					isNewPwdHide = true;
					mNewPwdHide.setImageResource(R.drawable.ic_pwd_hide);	
					// Masking needs TYPE_CLASS_TEXT combined with the password variation.
					mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEdtNewEditable = mNewPwd.getText();
				    Selection.setSelection(mEdtNewEditable, mEdtNewEditable.length());
				}
				break;
			case R.id.modifyunlockpwdConfirmNewHide:
				if(isConfirmPwdHide==true)
				{
					isConfirmPwdHide = false;
					mConfirmPwdHide.setImageResource(R.drawable.ic_pwd_show);
					mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mEdtConfirmEdit = mConfirmPwd.getText();
				    Selection.setSelection(mEdtConfirmEdit, mEdtConfirmEdit.length());
				}
				else
				{
					isConfirmPwdHide = true;
					mConfirmPwdHide.setImageResource(R.drawable.ic_pwd_hide);
					mConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEdtConfirmEdit = mConfirmPwd.getText();
				    Selection.setSelection(mEdtConfirmEdit, mEdtConfirmEdit.length());
				}
				break;
			case R.id.modifyunlockpwdConfirmButton: //提交
				// Both values are trimmed, so surrounding spaces never count;
				// onUserPasswordApplyHandle trims the field the same way before saving.
				strNewPwd     = mNewPwd.getText().toString().trim();
				strConfirmPwd = mConfirmPwd.getText().toString().trim();
				
				// The checks are nested so each failure gets its own toast, in this order: new
				// password format, confirm format, then equality. Only when all three pass is the
				// password sent.
				if(FormatCheck.isUnlockPasswdFormat(strNewPwd)){
					if(FormatCheck.isUnlockPasswdFormat(strConfirmPwd)){
						if(strNewPwd.equals(strConfirmPwd)){
							applyPasswd(strNewPwd);
						}else{
							MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this,
									R.string.cn_pma_pwd_not_match);
						}
					}else{
						MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this,
									R.string.cn_pma_confirmpwd_check_format);
					}
				}else{
					MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this,
							R.string.cn_pma_newpwd_check_format);
				}

				break;
			}
		}
	};
	
	private void applyPasswd(String passwd){
		// The null, empty and format checks are repeated here; on failure both fields are cleared
		// so the user starts over.
		if((passwd==null)||passwd.isEmpty()||!FormatCheck.isUnlockPasswdFormat(passwd)){
			MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this, R.string.cn_pma_input_newpwd);
			mNewPwd.setText("");
			mConfirmPwd.setText("");
			return;
		}

		// The characters go into a fixed six-slot array, and six is always passed as the length.
		// Slots past a shorter string keep the char default: "1234" becomes
		// '1','2','3','4','\0','\0'.
		char[] mPasswd = new char[6];
		for(int i=0;i<passwd.length();i++){
			mPasswd[i] = passwd.charAt(i);
		}
		// This only starts the request; success or failure is reported later through
		// onUserPasswordApplyHandle.
		M2MBLEController.getController().setPermanentCombination(mPasswd, 6);
	}
	
	/**
	 * Empty overrides like this one are required by the parent activity; this screen takes no
	 * action on these events.
	 */
	@Override
	protected void onTimeSyncedHandle() {

	}

	@Override
	protected void onNoActionDisconnectHandle() {

	}

	@Override
	protected void onLockConnectedHandle(boolean isConnected) {
		// A success gets a short toast, but a failure opens an alert, which needs the user to
		// dismiss it.
		if(isConnected){
			MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this, R.string.cn_slock_connect_success);			
		}else{
			MsgBoxUtil.ShowAlert(ModifyUnlockPasswdActivity.this,
					R.string.cn_tip,
					R.string.cn_slock_connect_fail_wait);
		}
	}

	@Override
	protected void onLockReconnecting() {
		MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this, R.string.cn_slock_connecting);
	}

	@Override
	protected void onLockConnTimeoutHandle() {

	}

	@Override
	protected void onUserPasswordApplyHandle(boolean result) {
		if(result){
			MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this, R.string.cn_pma_apply_ok);
			// The password is read again from the field rather than passed along, and it is saved
			// before finish() so the stored copy exists once the screen closes.
			String passwd = mNewPwd.getText().toString().trim();
			CBL.GetInstance().addPassword(mM2MLock.getAddress(), 1, passwd, "onlyone");
			finish();
		}else{
			MsgBoxUtil.ShowCustomToast(ModifyUnlockPasswdActivity.this, R.string.cn_pma_apply_fail);
		}
	}

	@Override
	protected void onFingerprintResetHandle(int result, int cause) {

	}

	@Override
	protected void onFingerprintDelHandle(int result, int cause) {

	}

	@Override
	protected void onFingerprintAddHandle(int result, int index, int time) {

	}

	@Override
	protected void onMKeyErrorHandle(M2MBLEController.mKeyError error) {

	}

	@Override
	protected void onMKeyReceivedHandle(int index, String key) {

	}

	@Override
	protected void onMKeyReclaimedHandle(int h) {

	}

	@Override
    protected void onBluetoothDisabledHandle() {

    }

	@Override
	protected void onDeviceOutofRangeHandle() {

	}

	@Override
	protected void onLockStateChangedHandle() {

	}

	@Override
	protected void onMKeyResetHandle() {

	}

	@Override
	protected void onAdminPasswdModifiedHandle() {

	}

    @Override
    protected void onLogReadHandle(List<M2MLog> logs) {

    }

    @Override
    protected void onLogReadTimeoutHandle() {

    }
}
