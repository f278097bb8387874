/*
 * Runs the account registration screen, where the user enters a phone number, requests an SMS
 * verification code, types a password twice and submits. One shared click listener dispatches on
 * view id to the visibility toggles, the code request, the protocol page and the commit. A code
 * request first passes a confirmation dialog, then hides the request link behind a 60-second
 * countdown while the server call runs. On a successful registration the static GlobalParameter
 * login fields are filled in first, because the later steps read them. The last-user record and a
 * key derived from the server salt and password then go into the LSTO store, per-user tables and
 * the CBL database are created, and MainActivity starts in a fresh task. The one progress dialog
 * is shared by the registration wait and the protocol page loading.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.PhoneCodeResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UserRegisterRequest;
import com.lorlevan.api.UserRegisterResponse;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.bgtask.ServerParameter;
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

/**
 * Every handler runs on the UI thread, so the server callbacks below update widgets and the
 * GlobalParameter fields directly.
 */
public class RegisterActivity extends Activity {

	public static final String TAG = "RegisterActivity";

	//request verification code
	private TextView mObtainVerify;

	//resend countdown
	private TextView mCountDown;

	//whether the passwords are hidden
	private boolean isPwdHided = true;
	/**
	 * Tracked separately from isPwdHided, so each field toggles on its own; both start true, so
	 * the first tap on a toggle shows the text.
	 */
	private boolean isConfirmPwdHided = true;
	private EditText mPhone;
	private EditText mVerifyCode;
	private EditText mPassword;
	private EditText mConfirmPwd;

	//toggle password visibility
	private ImageButton mDisplayPwd;
	private ImageButton mDisplayConfirmPwd;

	//back button
	private ImageButton mBack;

	//commit button
	private Button mCommitButton;

	//user protocol
	private TextView mRegisterProtoal;

	/**
	 * Created lazily by showWaitPd and then reused, so a second show only changes the message
	 * instead of stacking dialogs.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Built once with the activity: 60000 ms in total with a tick each 1000 ms; every code request
	 * restarts this same timer.
	 */
	private MyCount mCountDownTimer = new MyCount(60000, 1000);
	// find the widgets and set their listeners
	private void widgetInit(){

		//back button
		mBack = (ImageButton)findViewById(R.id.registerBack);

		//phone number
		mPhone = (EditText)findViewById(R.id.registerPhone);

		//verification code
		mVerifyCode = (EditText)findViewById(R.id.registerVerifyCode);

		//password
		mPassword = (EditText)findViewById(R.id.registerPwd);

		//show password
		mDisplayPwd = (ImageButton)findViewById(R.id.registerDisplayPwd);

		//confirm password
		mConfirmPwd = (EditText)findViewById(R.id.registerConfirmPwd);

		//show confirm password
		mDisplayConfirmPwd = (ImageButton)findViewById(R.id.registerDisplayConfirmPwd);

		//verification code countdown
		mCountDown = (TextView)findViewById(R.id.registerCountDown);

		//request verification code
		mObtainVerify = (TextView)findViewById(R.id.registerObtainVerify);

		// commit registration
		mCommitButton = (Button)findViewById(R.id.registerCommitButton);

		//user protocol
		mRegisterProtoal = (TextView)findViewById(R.id.registerProtocal);
		//underline the text
		mRegisterProtoal.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		//bind listeners
		mBack.setOnClickListener(mOnClickListener);
		// All six widgets share one listener, which tells them apart by view id.
		mObtainVerify.setOnClickListener(mOnClickListener);
		mDisplayPwd.setOnClickListener(mOnClickListener);
		mDisplayConfirmPwd.setOnClickListener(mOnClickListener);
		mCommitButton.setOnClickListener(mOnClickListener);
		mRegisterProtoal.setOnClickListener(mOnClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		widgetInit();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		// Only the password field is cleared when the activity leaves the foreground; the phone,
		// code and confirm fields keep their text.
		mPassword.setText("");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.registerBack:			
				onBackPressed();			
				break;

			case R.id.registerDisplayPwd:
				if(isPwdHided){
					mDisplayPwd.setImageResource(R.drawable.ic_pwd_show);
					isPwdHided = false;
					//show the password
					mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					//move the cursor to the end
					Editable mEditable = mPassword.getText();
					// Changing the input type can reset the cursor, so it is put back at the end
					// and further typing appends to the existing text.
					Selection.setSelection(mEditable, mEditable.length());
				}
				else{
					mDisplayPwd.setImageResource(R.drawable.ic_pwd_hide);
					isPwdHided = true;
					//hide the password
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					//move the cursor to the end
					Editable mEditable = mPassword.getText();
					Selection.setSelection(mEditable, mEditable.length());
				}
				break;
				
			case R.id.registerDisplayConfirmPwd:
				if(isConfirmPwdHided){
					mDisplayConfirmPwd.setImageResource(R.drawable.ic_pwd_show);
					isConfirmPwdHided = false;
					//show the password
					mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					//move the cursor to the end
					Editable mEditable = mConfirmPwd.getText();
					Selection.setSelection(mEditable, mEditable.length());		
				}
				else{
					mDisplayConfirmPwd.setImageResource(R.drawable.ic_pwd_hide);
					isConfirmPwdHided = true;
					//hide the password
					mConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					//move the cursor to the end
					Editable mEditable = mConfirmPwd.getText();
					Selection.setSelection(mEditable, mEditable.length());
				}
				break;
				
			case R.id.registerObtainVerify:

				// Checked before the phone is read, so without a network no dialog, countdown or
				// request happens.
				if(!NetWork.isNetworkAvailable(RegisterActivity.this)){
					//ask the user to turn on the network
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_network_open);
					break;
				}

				String strPhone = mPhone.getText().toString().trim();

				if(!FormatCheck.isPhoneNumFormat(strPhone)){
					//invalid phone number format
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_format_phone_num);
					break;
				}

				//let the user confirm the phone number
				phoneConfirmDialog(strPhone);

				break;
			case R.id.registerProtocal:
				showRegisterProtocol();
				break;
			case R.id.registerCommitButton:
				if(!NetWork.isNetworkAvailable(RegisterActivity.this)){
					//ask the user to turn on the network
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_network_open);
					break;
				}

				// Read once and made final so the async callback can still use the phone and
				// password after the click returns.
				final String strRegPhone = mPhone.getText().toString().trim();
				final String strRegVerifyCode = mVerifyCode.getText().toString().trim();
				final String strRegPassword = mPassword.getText().toString().trim();
				String strRegConfirmPwd = mConfirmPwd.getText().toString().trim();				
				// Fetched before validation, so it may refresh the cached push id in LSTO even
				// when a later check fails.
				String strJPushRegId = getJPushRegId();
				// Checks run in this order: phone format, password format, password match, code
				// format, then push id. The first failure shows its toast and stops the commit.
				if(!FormatCheck.isPhoneNumFormat(strRegPhone)){
					//invalid format
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_format_phone_num);
					break;
				}				

				if(!FormatCheck.isAccountPwdFormat(strRegPassword)){
					//invalid format
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_format_accountpwd);
					break;
				}

				//the two passwords differ
				if(!strRegPassword.equals(strRegConfirmPwd)){
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_format_pwd_not_match);
					break;
				}

				if(!FormatCheck.isVerifyCodeFormat(strRegVerifyCode)){
					//invalid verification code format
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_format_verifycode);
					break;
				}

				// A missing push id is only logged; the user sees no message and no request is
				// sent.
				if(null == strJPushRegId || strJPushRegId.isEmpty()){

					Log.e(TAG, "not have jpush registration id");
					//registration needs the push registration id
					break;
				}														

				//start registration
				showWaitPd(R.string.cn_server_registeruser);

				// Arguments are phone, verification code, push registration id and password, in
				// that order.
				UserRegisterRequest userRegisterRequest = new UserRegisterRequest(strRegPhone, strRegVerifyCode, strJPushRegId, strRegPassword);
				AsyncTaskManager.sendServerApiRequest(userRegisterRequest, new AsyncTaskCallback() {

					@Override
					public void onResponse(ResponseBase resp) {						
						// Dismissed before the response is examined, so the wait dialog also goes
						// away when the response is null.
						cancelWaitPd();
						// A null response is only logged; the form stays as it was, so the user
						// can submit again.
						if(resp==null){
							Log.e(TAG, "failed to get response");
							return;
						}
						// The cast relies on the callback delivering the response type that
						// matches UserRegisterRequest.
						UserRegisterResponse userRegisterResponse = (UserRegisterResponse)resp;
						boolean bRegisterSuccess = userRegisterResponse.getIsSuccess();										
						if(bRegisterSuccess){
							//registration succeeded
							MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_ra_reg_success);

							//update the current login state
							GlobalParameter.UserId = userRegisterResponse.getData();
							// These must be set before setLastUserInfo, saveKeytoLSTO and the
							// table creation, since all of them read GlobalParameter.UserId or
							// UserName.
							GlobalParameter.UserName = strRegPhone;
							GlobalParameter.LoginState = true;	
							GlobalParameter.UserType = 0;

							//store the last user info
							setLastUserInfo();

							//derive and store the user's key
							String strSalt = userRegisterResponse.getSalt();
							Log.d(TAG, "salt = " + strSalt);

							// The key is derived from the server salt plus the trimmed password
							// the user typed, not from anything stored locally.
							String strKey = SecureMessage.calculateKey(strSalt,strRegPassword);
							saveKeytoLSTO(strKey);

							//create the user's tables, then open MainActivity
							if(GlobalParameter.dbmgr == null){
								// Built with the application context so the manager can outlive
								// this activity.
								GlobalParameter.dbmgr = new DBManager(getApplicationContext());
							}
							// The per-user tables are keyed by the new user id, while the ad image
							// table takes no user id.
							GlobalParameter.dbmgr.createStdKeyTable(GlobalParameter.UserId);
							GlobalParameter.dbmgr.createCityListTable(GlobalParameter.UserId);
							GlobalParameter.dbmgr.createLogTable(GlobalParameter.UserId);
                            GlobalParameter.dbmgr.createJPushMsgTable(GlobalParameter.UserId);
							GlobalParameter.dbmgr.createAdImgInfoTable();

							//the database name uses the hex form of the user id
							String strDBName  = CBL.getUserDBName(SecureMessage.string2HexString(GlobalParameter.UserId));
							// The user id goes through string2HexString before getUserDBName
							// builds the database name from it.
							CBL.GetInstance().SetupDatabase(strDBName, null);

							Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
							// NEW_TASK with CLEAR_TASK removes this activity and everything
							// beneath it, so Back from MainActivity does not return to
							// registration.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							RegisterActivity.this.startActivity(intent);
						}
						else{
							// On failure the server's own result message is shown, and the fields
							// are left as they are.
							MsgBoxUtil.ShowCustomToast(RegisterActivity.this, userRegisterResponse.getResultMsg());
						}
					}
				});
				break;
			default:
				break;
			}
		}
	};
	
	
	//countdown before the verification code can be requested again
	class MyCount extends CountDownTimer{
	    
		/**
		 * 
		 * @param millisInFuture	total time in milliseconds
		 * @param countDownInterval	tick interval in milliseconds
		 */
		public MyCount(long millisInFuture, long countDownInterval){
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Puts the views back in the same state that cancelCountDown produces.
			mObtainVerify.setVisibility(View.VISIBLE);
			mCountDown.setVisibility(View.INVISIBLE);
			mCountDown.setText("");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division gives whole seconds, so 59400 ms left shows the resend text
			// followed by (59).
			mCountDown.setText(getResources().getString(R.string.cn_resend) + "("+millisUntilFinished / 1000+")");						
		}
	}

	/**
	 *  Shows the phone number confirmation dialog
	 * @param phone	phone number
	 */
	private void phoneConfirmDialog(final String phone)
	{
		// The dialog only shows the trimmed number; the countdown and request start only from the
		// positive button.
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(RegisterActivity.this,R.style.dialog_whitebackgrd);
		// inflate the layout
		View view = getLayoutInflater().inflate(R.layout.view_register_phoneconfirm, null);

		// phone number view
		TextView confirmPhone = (TextView) view.findViewById(R.id.register_phoneconfirm_phonenum);

		//show the phone number
		confirmPhone.setText(phone);

		//dialog buttons
		mBuilder.setView(view);
		// A null listener means Cancel just dismisses the dialog, with no countdown and no
		// request.
		mBuilder.setNegativeButton(R.string.cn_cancel,null);
		mBuilder.setPositiveButton(R.string.cn_ok,	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {					
				//start the countdown and request the verification code
				startCountDown();
				requestVerifyCode(phone);
			}
		});
		mBuilder.create().show();
	}

	private void requestVerifyCode(String strRegPhone)
	{
		PhoneCodeRequest phoneCodeRequest = new PhoneCodeRequest( null, 1,strRegPhone);
		AsyncTaskManager.sendServerApiRequest(phoneCodeRequest, new AsyncTaskCallback() {

			@Override
			public void onResponse(ResponseBase resp) {
				// On a null response or a failure, the request link is shown again so the user can
				// retry without waiting for the countdown.
				if(resp==null){
					//enable the request button again
					cancelCountDown();
					Log.e(TAG,"failed to get response");
					return;
				}
				PhoneCodeResponse phoneCodeResponse = (PhoneCodeResponse)resp;
				boolean bRegisterSuccess = phoneCodeResponse.getIsSuccess();
				if(bRegisterSuccess){
					// On success the countdown keeps running, so a new code can be requested only
					// when onFinish restores the link.
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, R.string.cn_server_obtain_verify_success);			
				}
				else{
					//enable the request button again
					cancelCountDown();
					//show the error message
					MsgBoxUtil.ShowCustomToast(RegisterActivity.this, phoneCodeResponse.getResultMsg());
				}
			}
		});
	}
	
	private void showRegisterProtocol()
	{
		// The dialog must be shown before setContentView, because AlertDialog installs its own
		// content when it is first shown and would replace the custom layout.
		AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
		alertDialog.show();

		LayoutInflater inflater = getLayoutInflater();
		View dialog = inflater.inflate(R.layout.view_userprotocol, null);
		alertDialog.setContentView(dialog);

		//set up the WebView
		WebView mWebView = (WebView)dialog.findViewById(R.id.userprotocolWebView);

		//enable JavaScript
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Every progress step below 100 reshows the shared wait dialog with the wait text, and
		// reaching 100 dismisses it.
		mWebView.setWebChromeClient(new WebChromeClient() {

			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress < 100) {				
					showWaitPd(R.string.cn_wait);
				} else {				
					cancelWaitPd();
				}

			}
		});		 

		mWebView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Load errors show the WebView's error description as a toast.
				MsgBoxUtil.ShowCustomToast(RegisterActivity.this, description);
			}
		});

		mWebView.loadUrl(ServerParameter.URL_USER_PROTOCOL);
	}
	
	private void showWaitPd(int resId)
	{
		// The dialog ignores taps outside it, but Back can still close it because it stays
		// cancelable.
		if(mProgressDialog == null){
			mProgressDialog = new ProgressDialog(RegisterActivity.this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(resId));
		mProgressDialog.show();
	}
	
	private void cancelWaitPd()
	{
		// Safe to call when no dialog was ever created or it is already hidden.
		if(mProgressDialog !=null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	
	//start the countdown; the code cannot be requested again meanwhile
	private void startCountDown()
	{
		// Hides the link and shows the countdown text in its place until onFinish or
		// cancelCountDown swaps them back.
		mObtainVerify.setVisibility(View.INVISIBLE);
		mCountDown.setVisibility(View.VISIBLE);

		//start counting down
		mCountDownTimer.start();
	}
			
	private void cancelCountDown()
	{
		// Only the views change here; the request link becomes tappable again and the countdown
		// text is emptied.
		mObtainVerify.setVisibility(View.VISIBLE);
		mCountDown.setVisibility(View.INVISIBLE);
		mCountDown.setText("");
	}
	
	private void setLastUserInfo()
	{
		// Without an LSTO instance nothing is stored, and registration goes on using only
		// GlobalParameter.
		if(LSTO.GetInstance() != null){
			STOData.UserInfo userInfo = LSTO.GetInstance().getUserInfo();
    		userInfo.userLoginState = true;
    		userInfo.UserId = GlobalParameter.UserId; 
    		userInfo.UserName = GlobalParameter.UserName;
    		// Login time is stored in seconds, from the millisecond clock divided by 1000.
    		userInfo.LastLoginTime = System.currentTimeMillis()/1000;
    		// Matches the UserType of 0 that the registration callback sets in GlobalParameter.
    		userInfo.mUserType = 0;
    		LSTO.GetInstance().setUserInfo(userInfo);
		}     	        	
	}
	
	private String getJPushRegId()
	{
		// Stays null when LSTO has no instance; in that case JPush is not asked either, and the
		// commit stops at the push id check.
		String jpush_regid	=	null;
		if(LSTO.GetInstance() != null){
        	STOData.JPushRegId strJPushRedId = LSTO.GetInstance().getJPushRegId();
        	jpush_regid = strJPushRedId.jpush_regid;
        	// The cached id is used first; JPush is asked only when it is missing, and only a
        	// non-empty answer is written back.
        	if(null ==jpush_regid || jpush_regid.isEmpty()){
        		//not cached yet, ask JPush directly
        		jpush_regid = JPushInterface.getRegistrationID(RegisterActivity.this);
        		if(null != jpush_regid && !jpush_regid.isEmpty()){
        			//update the cache
        			strJPushRedId.jpush_regid = jpush_regid;
        			LSTO.GetInstance().setJPushRegId(strJPushRedId);
        		}
        	}
        }
		return jpush_regid;
	}
	
	//store the key derived from the user's password in LSTO
	private void saveKeytoLSTO(String strKey)
	{
		// A null or empty key is logged and nothing is written, so any existing stored key stays
		// in place.
		if(null == strKey || strKey.isEmpty()){
			Log.e(TAG, "input key is null");
			return;
		}
		if(LSTO.GetInstance() == null) {
			Log.e(TAG, "LSTO.GetInstance = null");
		}
		else {
			// The record is read for the current user, only mKeyRemoteSend is replaced, and the
			// rest of the record is written back unchanged.
			STOData.EncrptKey EncrptKeyData = LSTO.GetInstance().getEncrptyKey(GlobalParameter.UserId);
			EncrptKeyData.mKeyRemoteSend = strKey;
			LSTO.GetInstance().setEncryptKey(GlobalParameter.UserId, EncrptKeyData);
		}
	}
}
