/*
 * Runs a password-reset screen: the user requests a verification code by email, then submits that
 * code with a new password. One click listener handles every clickable view. The obtain-code
 * branch checks the email, starts a 60-second countdown that hides the obtain link, and sends an
 * EmailCodeRequest through AsyncTaskManager. The commit branch checks all fields, shows a progress
 * dialog and sends a ResetPasswdRequest. Results come back through AsyncTaskCallback and are shown
 * as toasts, and a successful reset opens LoginActivity as a fresh task.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.api.EmailCodeRequest;
import com.lorlevan.api.EmailCodeResponse;
import com.lorlevan.api.ResetPasswdRequest;
import com.lorlevan.api.ResetPasswdResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class ResetPwdByEmailActivity extends Activity{

	private static final String TAG = "ResetPwdByEmailActivity";
	/**
	 * Created on the first showWaitPd call and reused after that, so it stays null until a reset
	 * is first submitted.
	 */
	private ProgressDialog mProgressDialog;

	private LinearLayout mBack;
	private TextView mObtainVerify;
	private TextView mCountDown;
	private EditText mEmail;
	private EditText mVerifyCode;
	private EditText mNewPwd;
	private ImageButton mNewPwdDisplay;
	private EditText mConfirmPwd;
	private ImageButton mConfirmPwdDisplay;
	private Button mCommitButton;
	/**
	 * True while the new-password field is masked; each click on its eye button flips it and swaps
	 * the icon and input type together.
	 */
	private Boolean mpwdState = true;
	/**
	 * Same toggle flag for the confirm-password field, kept apart from mpwdState so each field is
	 * shown or hidden on its own.
	 */
	private Boolean mcodeState = true;

	/**
	 * One listener serves all five wired views and dispatches on view id; each failed check shows
	 * a toast and breaks out, so nothing later in that branch runs.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.resetbyemailBack:
				onBackPressed();
				break;
			case R.id.resetbyemailObtainVerify:
				// Network is checked before the input is read, so no countdown starts when the
				// request cannot go out.
				if (!NetWork.isNetworkAvailable(ResetPwdByEmailActivity.this)) {
					MsgBoxUtil.ShowCustomToast(ResetPwdByEmailActivity.this,
							R.string.cn_network_open);
					break;
				}

				String mStrEmail = mEmail.getText().toString().trim();
				if (mStrEmail == null || mStrEmail.isEmpty()
						|| !FormatCheck.isEmailFormat(mStrEmail)) {
					MsgBoxUtil.ShowCustomToast(ResetPwdByEmailActivity.this,
							R.string.cn_format_email);
					break;
				}
				
				// The countdown starts before the request is sent, so the obtain link is hidden at
				// once and cannot be tapped again while the request is pending.
				startCountDown();
				
				// The email is passed as both the first and the third argument, with the constant
				// 2 between them.
				EmailCodeRequest emailcode_request = new EmailCodeRequest(
						mStrEmail, 2, mStrEmail);
				AsyncTaskManager.sendServerApiRequest(emailcode_request,
						new AsyncTaskCallback() {

							@Override
							public void onResponse(ResponseBase resp) {
								// A null response is only logged: no toast appears and the
								// countdown runs on to its end.
								if (resp == null) {
									Log.e(TAG,
											"reset passwd by email failed to get response");
								} else {
									EmailCodeResponse email_code_response = (EmailCodeResponse) resp;
									if (email_code_response.getIsSuccess()) {
										MsgBoxUtil
												.ShowCustomToast(
														ResetPwdByEmailActivity.this,
														R.string.cn_server_obtain_verify_success);
									} else {
										// On a failure reported by the server, its own message is
										// shown and the obtain link comes back, so the user can
										// retry without waiting out the 60 seconds.
										MsgBoxUtil.ShowCustomToast(
												ResetPwdByEmailActivity.this,
												email_code_response
														.getResultMsg());
										cancelCountDown();
									}
								}
							}

						});
				break;
			case R.id.resetbyemailNewPwdHide:
				// After the input type changes, the selection is moved to the end of the text so
				// the caret stays after the last character.
				if (mpwdState) {
					mNewPwdDisplay
							.setImageResource(R.drawable.ic_pwd_show);
					mpwdState = false;
					mNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable1 = mNewPwd.getText();
					Selection.setSelection(etable1, etable1.length());
				} else {
					mNewPwdDisplay
							.setImageResource(R.drawable.ic_pwd_hide);
					mpwdState = true;
					mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable1 = mNewPwd.getText();
					Selection.setSelection(etable1, etable1.length());
				}
				break;
			case R.id.resetbyemailConfirmPwdHide:
				if (mcodeState) {
					mConfirmPwdDisplay.setImageResource(R.drawable.ic_pwd_show);
					mcodeState = false;
					mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Editable etable2 = mConfirmPwd.getText();
					Selection.setSelection(etable2, etable2.length());
				} else {
					mConfirmPwdDisplay.setImageResource(R.drawable.ic_pwd_hide);
					mcodeState = true;
					mConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Editable etable2 = mConfirmPwd.getText();
					Selection.setSelection(etable2, etable2.length());
				}
				break;
			case R.id.resetbyemailCommit:
				if (!NetWork.isNetworkAvailable(ResetPwdByEmailActivity.this)) {
					MsgBoxUtil.ShowCustomToast(ResetPwdByEmailActivity.this,
							R.string.cn_network_open);
					break;
				}

				// All four fields are trimmed. The checks then run in this order: email, code,
				// password format, password match. The first one that fails decides the toast.
				String strVerifyCode = mVerifyCode.getText().toString().trim();
				final String strNewPwd = mNewPwd.getText().toString().trim();
				final String strConfirmPwd = mConfirmPwd.getText().toString()
						.trim();

				final String strEmail = mEmail.getText().toString().trim();
				if (strEmail == null || strEmail.isEmpty()
						|| !FormatCheck.isEmailFormat(strEmail)) {
					MsgBoxUtil.ShowCustomToast(ResetPwdByEmailActivity.this,
							R.string.cn_format_email);
					break;
				}

				if (!FormatCheck.isVerifyCodeFormat(strVerifyCode)) {
					MsgBoxUtil.ShowCustomToast(ResetPwdByEmailActivity.this,
							R.string.cn_format_verifycode);
					break;
				}

				if (!FormatCheck.isAccountPwdFormat(strNewPwd)) {
					MsgBoxUtil.ShowCustomToast(ResetPwdByEmailActivity.this,
							R.string.cn_format_accountpwd);
					break;
				} else if (!strNewPwd.equals(strConfirmPwd)) {
					MsgBoxUtil.ShowCustomToast(ResetPwdByEmailActivity.this,
							R.string.cn_format_pwd_not_match);
					break;
				}

				// The dialog is shown before sending, and the callback dismisses it first,
				// whatever the response.
				showWaitPd(R.string.cn_server_reset_accountpwd); // 弹出进度框

				ResetPasswdRequest resetpwd_request = new ResetPasswdRequest(
						strEmail, strVerifyCode, strNewPwd);

				AsyncTaskManager.sendServerApiRequest(resetpwd_request,
						new AsyncTaskCallback() {

							@Override
							public void onResponse(ResponseBase resp) {
								cancelWaitPd();
								if (resp == null) {
									Log.e(TAG, "failed to get response");
								} else {
									ResetPasswdResponse resetpasswd_code_response = (ResetPasswdResponse) resp;
									if (resetpasswd_code_response
											.getIsSuccess()) {
										MsgBoxUtil
												.ShowCustomToast(
														ResetPwdByEmailActivity.this,
														R.string.cn_server_resetpwd_success);
										Intent intent = new Intent(
												ResetPwdByEmailActivity.this,
												LoginActivity.class);
										// NEW_TASK together with CLEAR_TASK makes LoginActivity
										// the root of a fresh task, so this screen is no longer on
										// the back stack.
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
														| Intent.FLAG_ACTIVITY_CLEAR_TOP
														| Intent.FLAG_ACTIVITY_CLEAR_TASK);
										startActivity(intent);
									} else {
										MsgBoxUtil
												.ShowCustomToast(
														ResetPwdByEmailActivity.this,
														resetpasswd_code_response
																.getResultMsg());
									}
								}
							}

						});
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 60000 ms in all, with one tick every 1000 ms; a single instance is created with the activity
	 * and started by startCountDown.
	 */
	private MyCount mCountDownTimer = new MyCount(60*1000, 1*1000); 
	
    /**
     * Each tick rewrites the countdown label, and onFinish returns the views to the same state
     * that cancelCountDown sets.
     */
    class MyCount extends CountDownTimer{  
        public MyCount(long millisInFuture, long countDownInterval) {  
            super(millisInFuture, countDownInterval);  
        }  
  
        @Override  
        public void onFinish() {  
        	// 计时完毕时触发
        	mObtainVerify.setVisibility(View.VISIBLE);
        	mCountDown.setVisibility(View.INVISIBLE);
        	mCountDown.setText("");
        }  
  
        @Override  
        public void onTick(long millisUntilFinished){  
        	// 计时过程显示
        	mCountDown.setText(getResources().getString(R.string.cn_resend)+"("+(millisUntilFinished / 1000)+")");
        }  
    }  

	/** 控件初始化 */
	private void widgetInit() {
		mBack = (LinearLayout) findViewById(R.id.resetbyemailBack);
		mEmail = (EditText) findViewById(R.id.resetbyemailAccount);
		mVerifyCode = (EditText) findViewById(R.id.resetbyemailVerifyCode);
		mObtainVerify = (TextView) findViewById(R.id.resetbyemailObtainVerify);
		mCountDown = (TextView) findViewById(R.id.resetbyemailCountDown);
		mNewPwd = (EditText) findViewById(R.id.resetbyemailNewPwd);
		mNewPwdDisplay = (ImageButton) findViewById(R.id.resetbyemailNewPwdHide);
		mConfirmPwd = (EditText) findViewById(R.id.resetbyemailConfirmPwd);
		mConfirmPwdDisplay = (ImageButton) findViewById(R.id.resetbyemailConfirmPwdHide);
		mCommitButton = (Button) findViewById(R.id.resetbyemailCommit);
		// Only these five views get the listener; the email, code and password fields are read
		// directly when a click happens.
		mBack.setOnClickListener(mOnClickListener);
		mObtainVerify.setOnClickListener(mOnClickListener);
		mNewPwdDisplay.setOnClickListener(mOnClickListener);
		mConfirmPwdDisplay.setOnClickListener(mOnClickListener);
		mCommitButton.setOnClickListener(mOnClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd_byemail);
		// Comes after setContentView because widgetInit looks up its views in the inflated layout.
		widgetInit();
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

	private void showWaitPd(int resId) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			// Tapping outside cannot close the dialog while a reset request is pending.
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(this.getResources().getString(resId));
		mProgressDialog.show();
	}

	private void cancelWaitPd() {
		// The check covers the case where the dialog was never created or is no longer on screen.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private void startCountDown() {
		// Hides the obtain link and shows the countdown label, which onTick fills on each tick.
		mObtainVerify.setVisibility(View.INVISIBLE);
		mCountDown.setVisibility(View.VISIBLE);
		mCountDownTimer.start();
	}

	private void cancelCountDown() {
		// Brings back the obtain link and clears the label; the views end up as they are after
		// MyCount.onFinish.
		mObtainVerify.setVisibility(View.VISIBLE);
		mCountDown.setVisibility(View.INVISIBLE);
		mCountDown.setText("");
	}

}
