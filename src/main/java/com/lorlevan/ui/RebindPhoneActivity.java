/*
 * Lets the user move the account's phone binding from an old number to a new one after confirming
 * with a verification code. Tapping the obtain-code view checks the network and the old number's
 * format and starts a 60-second resend countdown. It then asks the server for a code by phone or
 * email, depending on the radio choice held in isPhoneVerify. Tapping commit checks all three
 * fields, shows a wait dialog and sends the old number, the new number and the code. On success it
 * returns result code 71 with the new number to the caller and finishes; a failure reply shows a
 * toast and restores the obtain-code view.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorlevan.api.EmailCodeRequest;
import com.lorlevan.api.EmailCodeResponse;
import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.PhoneCodeResponse;
import com.lorlevan.api.ResetPasswdRequest;
import com.lorlevan.api.ResetPasswdResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class RebindPhoneActivity extends Activity {
	private static final String TAG = "RebindPhoneActivity";
	private LinearLayout mBack;
	private EditText mOldPhone;
	private EditText mNewPhone;
	private EditText mVerifyCode;
	private Button mCommitButton;
	private TextView mCountDown;
	private TextView mObtainVerify;
	private RadioGroup mRgVerifyOptions;
	/**
	 * Set by the radio group; decides whether the code request goes by phone or by email. It
	 * starts true, so a code is requested by phone until the user picks email.
	 */
	private boolean isPhoneVerify = true;
	private ProgressDialog mProgressDialog;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.rebindphoneBack:
				onBackPressed();
				break;
			case R.id.rebindphoneObtainVerify:
				//some check operation
				if(!NetWork.isNetworkAvailable(RebindPhoneActivity.this)){
					MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_network_open);
					break;
				}
				String strOldPhone = mOldPhone.getText().toString().trim();
				if(!FormatCheck.isPhoneNumFormat(strOldPhone)){
					MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_format_phone_num);
					break;
				}
				//-->to send request
				//-->a failed response cancels the count down
				startCountDown();
				
				if(isPhoneVerify){
					// The constant 2 is passed as given, along with the current user id and the
					// trimmed old number.
					PhoneCodeRequest request =  new PhoneCodeRequest(GlobalParameter.UserId, 2, strOldPhone);
					AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback(){
						@Override
						public void onResponse(ResponseBase resp) {
							// A null response is only logged; the countdown keeps running until it
							// finishes.
							if(null == resp){
								Log.e(TAG, "failed to get response");
							}
							else{
								PhoneCodeResponse phone_code_response = (PhoneCodeResponse)resp;
								if(phone_code_response.getIsSuccess() == true){
									MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_server_obtain_verify_success);
								}
								else{
									MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_server_obtain_verify_fail);
									cancelCountDown();
								}
							}
						}
					});
				}else{
					// The email request is built with the same arguments, including the old phone
					// text.
					EmailCodeRequest request =  new EmailCodeRequest(GlobalParameter.UserId, 2, strOldPhone);
					AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback(){
						@Override
						public void onResponse(ResponseBase resp) {
							if(null == resp){
								Log.e(TAG, "failed to get response");
							}
							else{
								EmailCodeResponse email_code_response = (EmailCodeResponse)resp;
								if(email_code_response.getIsSuccess() == true){
									MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_server_obtain_verify_success);
								}
								else{
									MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_server_obtain_verify_fail);
									cancelCountDown();
								}
							}
						}
					});
				}			
				break;
			case R.id.rebindphoneCommitButton:
				String strOldPhone2 = mOldPhone.getText().toString().trim();
				String strNewPhone =  mNewPhone.getText().toString().trim();
				String strVerifyCode =  mVerifyCode.getText().toString().trim();
				
				// Checks run in order and stop at the first failing field, each with its own
				// toast.
				if(!FormatCheck.isPhoneNumFormat(strOldPhone2)){
					MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_format_old_phone);
					break;
				}
				if(!FormatCheck.isPhoneNumFormat(strNewPhone)){
					MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_format_new_phone);
					break;
				}
				if(!FormatCheck.isVerifyCodeFormat(strVerifyCode)){
					MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_format_verifycode);
					break;
				}
				
				// The dialog stays up until onResponse dismisses it, which it does first for every
				// reply, null included.
				showWaitPd(R.string.cn_server_processing);
				ResetPasswdRequest request = new ResetPasswdRequest(strOldPhone2, strNewPhone, strVerifyCode);
				AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback(){
					@Override
					public void onResponse(ResponseBase resp) {
						cancelWaitPd();
						if(null == resp){
							Log.e(TAG, "failed to get response");
						}
						else{
							ResetPasswdResponse resetpasswd_code_response = (ResetPasswdResponse)resp;
							if(resetpasswd_code_response.getIsSuccess() == true){
								MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_server_rebind_success);
								Intent intent = new Intent(RebindPhoneActivity.this,AccountSyncActivity.class);
								// The new number goes back under this extra key, with 71 as the
								// result code.
								intent.putExtra("rebind_new_phonenum", strNewPhone);
								setResult(71,intent);
								finish();
							}
							else{
								MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_server_rebind_fail);
								// A rejected rebind also restores the obtain-code view so that a
								// fresh code can be requested.
								cancelCountDown();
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
	private void initWidget(){
		mBack = (LinearLayout) findViewById(R.id.rebindphoneBack);
		mOldPhone = (EditText) findViewById(R.id.rebindphoneOldPhone);
		mNewPhone = (EditText) findViewById(R.id.rebindphoneNewPhone);
		mVerifyCode = (EditText) findViewById(R.id.rebindphoneVerifyCode);
		mCountDown = (TextView) findViewById(R.id.rebindphoneCountDown);
		mObtainVerify = (TextView) findViewById(R.id.rebindphoneObtainVerify);
		mRgVerifyOptions = (RadioGroup) findViewById(R.id.rebindphoneVerifyOptions);
		mCommitButton = (Button) findViewById(R.id.rebindphoneCommitButton);
		
		mBack.setOnClickListener(mOnClickListener);
		mObtainVerify.setOnClickListener(mOnClickListener);
		mCommitButton.setOnClickListener(mOnClickListener);
		
		mRgVerifyOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching the method makes any code already requested unusable, so a toast asks
				// for a new one once an old number has been typed.
				if(!mOldPhone.getText().toString().isEmpty()){
					MsgBoxUtil.ShowCustomToast(RebindPhoneActivity.this, R.string.cn_rpa_reobtain_verifycode);
				}
				switch (checkedId) {
				case R.id.rebindphoneEmailVerify:
					isPhoneVerify = false;
					mVerifyCode.setHint(R.string.cn_input_email_verifycode);
					break;
				case R.id.rebindphonePhoneVerify:
					isPhoneVerify = true;
					mVerifyCode.setHint(R.string.cn_input_phone_verifycode);
					break;
				}
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rebindphone);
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
	private void showWaitPd(int resId){
		// The dialog is built once and reused; only its message changes per call.
		if(null == mProgressDialog){
    		mProgressDialog = new ProgressDialog(this);
    		mProgressDialog.setCanceledOnTouchOutside(false);
    	}
		mProgressDialog.setMessage(getResources().getString(resId));
    	mProgressDialog.show();
	}
	private void cancelWaitPd(){
		// Does nothing when the dialog was never created or is already hidden.
		if(null != mProgressDialog && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	private void startCountDown(){
		mObtainVerify.setVisibility(View.INVISIBLE);
		mCountDown.setVisibility(View.VISIBLE);
		mCountDownTimer.start();
	}
	
	/**
	 * Shows the obtain-code view again and clears the countdown text.
	 */
	private void cancelCountDown(){
		mObtainVerify.setVisibility(View.VISIBLE);
		mCountDown.setVisibility(View.INVISIBLE);
		mCountDown.setText("");
	}
	
	/**
	 * Runs for 60 seconds with a tick each second; it is created along with the activity.
	 */
	private MyCount mCountDownTimer = new MyCount(60000, 1000);
	
    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
        	// Same view reset as cancelCountDown once the full time has run out.
        	mObtainVerify.setVisibility(View.VISIBLE);
        	mCountDown.setVisibility(View.INVISIBLE);
        	mCountDown.setText("");
        }

        @Override
        public void onTick(long millisUntilFinished) {
        	// Shows the whole seconds left, e.g. 59000 ms gives the resend label followed by (59).
        	mCountDown.setText(getResources().getString(R.string.cn_resend)+"(" + millisUntilFinished / 1000+")");
        }
    }
}
