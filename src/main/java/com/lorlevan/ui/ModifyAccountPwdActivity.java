/*
 * Changes the account password using three password fields, each with a show/hide toggle, and a
 * submit button. A single click listener dispatches by view id. Submit validates the input
 * locally, then sends a ModifyPasswdRequest through AsyncTaskManager while a progress dialog is
 * shown. The callback closes the dialog, and on success leaves the screen, otherwise shows the
 * server's message. initWidget must run after setContentView, since it looks up the views in that
 * layout.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorlevan.api.ModifyPasswdRequest;
import com.lorlevan.api.ModifyPasswdResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class ModifyAccountPwdActivity extends Activity {
	private static final String TAG = ModifyAccountPwdActivity.class
			.getSimpleName();

	private LinearLayout mBack;
	private EditText mOldPwd;
	private EditText mNewPwd;
	private EditText mConfirmPwd;
	private ImageButton mHideOldPwd;
	private ImageButton mHideNewPwd;
	private ImageButton mHideConfirmPwd;
	private Button mCommitButton;
	private ProgressDialog mProgressDialog;

	/**
	 * True means the field is masked; all three start masked, so the first tap on a toggle reveals
	 * the text.
	 */
	private boolean isOldPwdHide = true;
	private boolean isNewPwdHide = true;
	private boolean isConfirmPwdHide = true;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.modifypwdBack:
				onBackPressed();
				break;
			// Each toggle flips its flag, swaps the icon and the input type, then puts the cursor
			// back at the end of the text.
			case R.id.modifypwdOldHide:
				if (isOldPwdHide) {
					isOldPwdHide = false;
					mHideOldPwd
							.setImageResource(R.drawable.ic_pwd_show);
					// Revealing uses TYPE_TEXT_VARIATION_VISIBLE_PASSWORD on its own; masking uses
					// TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD.
					mOldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = mOldPwd.getText();
					Selection.setSelection(etable, etable.length());
				} else {
					isOldPwdHide = true;
					mHideOldPwd
							.setImageResource(R.drawable.ic_pwd_hide);
					mOldPwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = mOldPwd.getText();
					Selection.setSelection(etable, etable.length());
				}
				break;
			case R.id.modifypwdNewHide:
				if (isNewPwdHide) {
					isNewPwdHide = false;
					mHideNewPwd
							.setImageResource(R.drawable.ic_pwd_show);
					mNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = mNewPwd.getText();
					Selection.setSelection(etable, etable.length());
				} else {
					isNewPwdHide = true;
					mHideNewPwd
							.setImageResource(R.drawable.ic_pwd_hide);
					mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = mNewPwd.getText();
					Selection.setSelection(etable, etable.length());
				}
				break;
			case R.id.modifypwdConfirmNewHide:
				if (isConfirmPwdHide) {
					isConfirmPwdHide = false;
					mHideConfirmPwd
							.setImageResource(R.drawable.ic_pwd_show);
					mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable = mConfirmPwd.getText();
					Selection.setSelection(etable, etable.length());
				} else {
					isConfirmPwdHide = true;
					mHideConfirmPwd
							.setImageResource(R.drawable.ic_pwd_hide);
					mConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable = mConfirmPwd.getText();
					Selection.setSelection(etable, etable.length());
				}
				break;
			// Checks run in order (network, old password format, new password format, confirmation
			// match), and the first failure shows a toast and returns without sending anything.
			case R.id.modifypwdCommitButton:
				// Values are trimmed, so leading and trailing spaces are never part of what is
				// checked or sent.
				String strOldPwd = mOldPwd.getText().toString().trim();
				String strNewPwd = mNewPwd.getText().toString().trim();
				String strConfirmPwd = mConfirmPwd.getText().toString().trim();
				if (!NetWork.isNetworkAvailable(ModifyAccountPwdActivity.this)) {
					MsgBoxUtil.ShowCustomToast(ModifyAccountPwdActivity.this,
							R.string.cn_network_open);
					return;
				}
				if (!FormatCheck.isAccountPwdFormat(strOldPwd)) {
					MsgBoxUtil.ShowCustomToast(ModifyAccountPwdActivity.this,
							R.string.cn_mpa_format_oldpwd);
					return;
				}
				if (!FormatCheck.isAccountPwdFormat(strNewPwd)) {
					MsgBoxUtil.ShowCustomToast(ModifyAccountPwdActivity.this,
							R.string.cn_mpa_format_newpwd);
					return;
				}
				// Only the new password and its confirmation are compared, both after trimming.
				if (!strNewPwd.equals(strConfirmPwd)) {
					MsgBoxUtil.ShowCustomToast(ModifyAccountPwdActivity.this,
							R.string.cn_format_pwd_not_match);
					return;
				}
				// The dialog opens before the request is sent, and the callback closes it.
				showWaitPd(R.string.cn_server_reset_accountpwd);
				ModifyPasswdRequest modifypwd_request = new ModifyPasswdRequest(
						GlobalParameter.UserId, strOldPwd, strNewPwd);
				AsyncTaskManager.sendServerApiRequest(modifypwd_request,
						new AsyncTaskCallback() {
							@Override
							public void onResponse(final ResponseBase resp) {
								// Runs first on every outcome, so the dialog also closes when
								// there is no response.
								cancelWaitPd();
								if (resp == null) {
									// A null response is only logged, so the user sees the dialog
									// close with no message.
									Log.e(TAG, "failed to get response");
								} else {
									// The cast relies on this request's response being a
									// ModifyPasswdResponse.
									ModifyPasswdResponse modifypwd_response = (ModifyPasswdResponse) resp;
									boolean isSuccess = modifypwd_response
											.getIsSuccess();
									if (isSuccess) {
										MsgBoxUtil
												.ShowCustomToast(
														ModifyAccountPwdActivity.this,
														R.string.cn_mpa_modify_success);
										// On success the screen is left through the same path as
										// the back button.
										onBackPressed();
									} else {
										MsgBoxUtil
												.ShowCustomToast(
														ModifyAccountPwdActivity.this,
														modifypwd_response
																.getResultMsg());
									}
								}
							}
						});
				break;
			}
		}
	};

	private void initWidget() {
		mBack = (LinearLayout) findViewById(R.id.modifypwdBack);
		mOldPwd = (EditText) findViewById(R.id.modifypwdOld);
		mNewPwd = (EditText) findViewById(R.id.modifypwdNew);
		mConfirmPwd = (EditText) findViewById(R.id.modifypwdConfirmNew);
		mHideOldPwd = (ImageButton) findViewById(R.id.modifypwdOldHide);
		mHideNewPwd = (ImageButton) findViewById(R.id.modifypwdNewHide);
		mHideConfirmPwd = (ImageButton) findViewById(R.id.modifypwdConfirmNewHide);
		mCommitButton = (Button) findViewById(R.id.modifypwdCommitButton);

		mBack.setOnClickListener(mOnClickListener);
		mHideOldPwd.setOnClickListener(mOnClickListener);
		mHideNewPwd.setOnClickListener(mOnClickListener);
		mHideConfirmPwd.setOnClickListener(mOnClickListener);
		mCommitButton.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifyaccountpwd);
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
		// Closes the dialog before the activity's window goes away.
		cancelWaitPd();
		super.onDestroy();
	}

	/**
	 * The dialog is created once and reused, with its message replaced on each call; touching
	 * outside it does not close it.
	 */
	private void showWaitPd(int resId) {
		if (null == mProgressDialog) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(resId));
		mProgressDialog.show();
	}

	/**
	 * Does nothing if the dialog was never created or is already hidden, so it can be called
	 * repeatedly.
	 */
	private void cancelWaitPd() {
		if (null != mProgressDialog && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
