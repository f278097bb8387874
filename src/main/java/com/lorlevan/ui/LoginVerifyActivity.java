/*
 * Finishes a phone-code login: it shows the phone number passed in by intent, asks the server for
 * a login code, and submits the typed code for verification. After each code request, a 60-second
 * countdown replaces the "obtain code" link, and the link comes back when the countdown ends or
 * the server reports failure. On a successful verification the user is recorded in GlobalParameter
 * and the local store, the per-user tables and the per-user CBL database are set up, and the user
 * goes either to lock-pattern creation or to the main screen. Both server calls run through
 * AsyncTaskManager and report back through AsyncTaskCallback.onResponse.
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
import android.widget.TextView;

import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.PhoneCodeResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.VerifyPhoneCodeRequestV2;
import com.lorlevan.api.VerifyPhoneCodeResponseV2;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.DBManager;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.SecureMessage;

public class LoginVerifyActivity extends Activity {
	private static final String TAG = "LoginVerifyActivity";
	
	//widget variables
	private LinearLayout mBack;
	private TextView mPhone;
	private EditText mVerifyCode;
	private TextView mCountDown;
	private TextView mObtainVerify;
	private Button mLogin;

	//self-defined variables
	private boolean isPhoneVerify= true;
	private String  mPhoneNum;
	private String  mUserId;
	/**
	 * onCreate overwrites this with the intent extra, which is null when the extra is absent.
	 */
	private String  mMobileId = "";
	private ProgressDialog mProgressDialog = null;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.loginVerifyBack:
				onBackPressed();
				break;
				
			case R.id.loginVerifyObtainVerify:
				if (!NetWork.isNetworkAvailable(LoginVerifyActivity.this)) {
					MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, R.string.cn_network_open);
					break;
				}
				// The countdown starts before the request is sent, so the link is hidden at once;
				// the failure branch below brings it back through cancelCountDown.
				startCountDown();
				if (isPhoneVerify) {
		    		//phone verify, request type 3 is login
		    		PhoneCodeRequest  request=new PhoneCodeRequest(mUserId,3,mPhoneNum); 
		    		// Request type 3 asks for a login code for this user id and phone number.
		    		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback(){
						@Override
						public void onResponse(ResponseBase resp) {
							// A null response is only logged; the countdown keeps running, and
							// onFinish brings the link back after 60 seconds.
							if (resp == null)
								Log.e(TAG, "failed to get response");
							else {
								PhoneCodeResponse phone_code_response=(PhoneCodeResponse)resp;
								if(phone_code_response.getIsSuccess()){
									MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, R.string.cn_server_obtain_verify_success);
								}else{
									MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, phone_code_response.getResultMsg());
									cancelCountDown();
								}
							}
						}
		    			
		    		});
		    	}
				break;
				
			case R.id.loginVerifyLoginButton:
				if (!NetWork.isNetworkAvailable(LoginVerifyActivity.this)) {
					MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, R.string.cn_network_open);
					break;
				}
				
				final String strVerifyCode;
				
				// Trimming first makes input of only spaces count as empty, so it gets the "input
				// code" message rather than the format message.
				strVerifyCode = mVerifyCode.getText().toString().trim();
				if (strVerifyCode == null || strVerifyCode.isEmpty()) {
					MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, R.string.cn_input_verifycode);
					break;
				}
				if(!FormatCheck.isVerifyCodeFormat(strVerifyCode)) {
					MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, R.string.cn_format_verifycode);
					break;
				}
				
				// The dialog cannot be dismissed by touching outside it, so no second login can
				// start until the response callback closes it.
				showWaitPd(R.string.cn_la_loging,false);
				VerifyPhoneCodeRequestV2 request = new VerifyPhoneCodeRequestV2(mUserId, mMobileId, mPhoneNum, strVerifyCode);
	            AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {

	                @Override
	                public void onResponse(ResponseBase resp) {
	                	// The dialog is dismissed before any branch, so it closes on success, on
	                	// failure and on a null response alike.
	                	cancelWaitPd();
	                	
	                	if (resp == null)
							Log.e(TAG, "failed to get response");
						else {
							VerifyPhoneCodeResponseV2 response = (VerifyPhoneCodeResponseV2)resp;
							if(response.getIsSuccess()){
								MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, R.string.cn_server_login_success); 
								//set local user-info and login-state
								GlobalParameter.UserId  = mUserId;
								// The phone number serves as the user name, here and in
								// setLastUserInfo.
								GlobalParameter.UserName= mPhoneNum;
								GlobalParameter.LoginState = true;
								GlobalParameter.UserType = 0;
								// Stores the same identity in LSTO, together with the login time,
								// so it is kept beyond this process's GlobalParameter values.
								setLastUserInfo(); 
								
								//create userid-ralated tables
								if(GlobalParameter.dbmgr == null) {
									// Built on the application context so the manager is not tied
									// to this activity, which the next screen clears.
									GlobalParameter.dbmgr = new DBManager(LoginVerifyActivity.this.getApplicationContext());
								}
								// These tables are keyed by user id; the ad-image table created
								// after them takes no user id.
								GlobalParameter.dbmgr.createStdKeyTable(GlobalParameter.UserId);
								GlobalParameter.dbmgr.createCityListTable(GlobalParameter.UserId);
								GlobalParameter.dbmgr.createLogTable(GlobalParameter.UserId);
								GlobalParameter.dbmgr.createJPushMsgTable(GlobalParameter.UserId);
								GlobalParameter.dbmgr.createAdImgInfoTable();
								
								//init cbl db
								CBL.GetInstance().SetupDatabase(
										CBL.getUserDBName(SecureMessage.string2HexString(GlobalParameter.UserId)),
										null);
								//whether setup lock-pattern
								STOData.LockPatternInfo patternInfo = LSTO.GetInstance().getLockPatternInfo(GlobalParameter.UserId);
								// An enabled pattern shorter than 4 characters counts as not set
								// up. For example, enabled with a 2-character pattern goes to
								// "mode_create", enabled with a 5-character pattern goes to the
								// main screen, and disabled always goes to the main screen.
								if (patternInfo.enablePattern && patternInfo.lockPattern.length()<4)
									toLockPatternActivity("mode_create");
								else
									toMainActivity();
							}else{
								MsgBoxUtil.ShowCustomToast(LoginVerifyActivity.this, response.getResultMsg());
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
	
	//timer definition
	private MyCount mCountDownTimer = new MyCount(60000, 1000);
	
	/**
	 * Binds the three clickable views to the one shared listener, which tells them apart by view
	 * id.
	 */
	private void initWidget() {
		mBack = (LinearLayout) findViewById(R.id.loginVerifyBack);
		mPhone = (TextView) findViewById(R.id.loginVerifyPhoneNum);
		mVerifyCode = (EditText) findViewById(R.id.loginVerifyCode);
		mCountDown = (TextView) findViewById(R.id.loginVerifyCountDown);
		mObtainVerify = (TextView) findViewById(R.id.loginVerifyObtainVerify);
		mLogin = (Button) findViewById(R.id.loginVerifyLoginButton);
		
		mBack.setOnClickListener(mOnClickListener);
		mObtainVerify.setOnClickListener(mOnClickListener);
		mLogin.setOnClickListener(mOnClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loginverify);
		
		initWidget();
		
		// The user id, phone number and push registration id all come from extras set by the
		// screen that started this one.
		if(getIntent() != null) {
			mUserId = getIntent().getStringExtra("server_userinfo_userid");
			mPhoneNum = getIntent().getStringExtra("server_userinfo_phonenum"); 
			mMobileId = getIntent().getStringExtra("jpush_registration_id");
			
			//update ui display
			mPhone.setText(mPhoneNum);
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
    
    /**
     * One dialog is created and then reused, so the cancel-on-outside-touch flag from the first
     * call stays in force for later calls.
     */
    private void showWaitPd(int resid,boolean cancel_on_touch_outside) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this,R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(cancel_on_touch_outside);
		}
		
		mProgressDialog.setMessage(this.getResources().getString(resid));
		mProgressDialog.show();
	}
    
    private void cancelWaitPd() {
    	if(mProgressDialog != null && mProgressDialog.isShowing()) {
    		mProgressDialog.dismiss();
    	}
    }
    
    private void setLastUserInfo() {
		if (LSTO.GetInstance() != null) {
			STOData.UserInfo userInfo = LSTO.GetInstance().getUserInfo();
			userInfo.userLoginState  = true;
			userInfo.UserId       = mUserId;
			userInfo.UserName     = mPhoneNum;
			// Login time is stored in whole seconds, not milliseconds.
			userInfo.LastLoginTime= System.currentTimeMillis()/1000;
			userInfo.mUserType    = 0;
			LSTO.GetInstance().setUserInfo(userInfo);
		}
	}
    
    private void toLockPatternActivity(String patternModeType) {
		Intent intent = new Intent(this,LockPatternActivity.class);
		// Clearing the task means Back from the next screen does not return to this login screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("intent_mode", patternModeType);
		intent.putExtra("intent_from", "from_login");
		startActivity(intent);  
	}
	
	private void toMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		startActivity(intent);
	}
	
	//OnCountDown Timer definition
	class MyCount extends CountDownTimer {
		/**
		 * The field above builds this timer with 60000 ms in total and one tick every 1000 ms.
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			mObtainVerify.setVisibility(View.VISIBLE);
			mCountDown.setVisibility(View.INVISIBLE);
			mCountDown.setText("");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left; for example, 59000 ms remaining is shown as the resend
			// text followed by "(59)".
			mCountDown.setText(getResources().getString(R.string.cn_resend) + "("+
					+millisUntilFinished /1000+")");
		}
	}

	private void startCountDown() {
		mObtainVerify.setVisibility(View.INVISIBLE);	//cannot be seen and occupy space
		mCountDown.setVisibility(View.VISIBLE);
		mCountDownTimer.start();
	}
	
	/**
	 * Puts the views back into the same state that onFinish leaves them in.
	 */
	private void cancelCountDown() {
		mObtainVerify.setVisibility(View.VISIBLE);
		mCountDown.setVisibility(View.INVISIBLE);	//cannot be seen and occupy space
		mCountDown.setText("");
	}
}
