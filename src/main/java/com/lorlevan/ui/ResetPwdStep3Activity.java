/*
 * Final step of a password reset: takes the user ID, verification code and phone number passed in
 * by the previous screen and collects a new password typed twice. One click listener serves the
 * back button, the two show/hide toggles and the commit button. On commit it validates locally,
 * shows a wait dialog and sends a reset request through the async task manager. On success it
 * stores the user ID and phone number in the global parameters and restarts the login screen as a
 * fresh task.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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

/**
 * 将根据UserID和验证码来重置密码
 */
public class ResetPwdStep3Activity extends Activity
{
	private static final String TAG = "ResetPwdStep3Activity";
	private ProgressDialog mProgressDialog;
	private ImageButton mBack;
	private EditText mNewPwd;								//新密码
	private EditText mConfirmPwd;							//确认密码
	private TextView mNewPwdDisplay;						//切换明文密码显示
	private TextView mConfirmPwdDisplay;					//切换明文密码显示
	private Button mCommitButton;							//提交按钮
	
	/**
	 * Default to empty strings, then overwritten in onCreate with the extras from the launching
	 * intent.
	 */
	private String mUserId = "";
	private String mVerifyCode = "";
	private String mPhoneNum;

	/**
	 * Dispatches on view ID, so each of the four registered views must have a distinct case here.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.resetpwd3Back:
				{
					onBackPressed();
				}
				break;
				// The toggle's own label is the only record of the field's state: a label equal to
				// the "display" string means the text is currently hidden.
				case R.id.resetpwd3NewPwdHide:
				{
					String strNewPwdDisplay = mNewPwdDisplay.getText().toString();
					// A label matching neither string leaves both the label and the field
					// unchanged.
					if(strNewPwdDisplay.equals(getResources().getString(R.string.cn_display)))
					{
						mNewPwdDisplay.setText(R.string.cn_hide);
						mNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						Editable etable = mNewPwd.getText();
						// Changing the input type can move the cursor, so it is put back after the
						// last character.
						Selection.setSelection(etable,etable.length());
					}
					else if(strNewPwdDisplay.equals(getResources().getString(R.string.cn_hide)))
					{
						mNewPwdDisplay.setText(R.string.cn_display);
						mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						Editable etable = mNewPwd.getText();
						Selection.setSelection(etable,etable.length());
					}
				}
				break;
				case R.id.resetpwd3ConfirmPwdHide:
				{
					String strConfirmPwdDisplay = mConfirmPwdDisplay.getText().toString();
					if(strConfirmPwdDisplay.equals(getResources().getString(R.string.cn_display)))
					{
						mConfirmPwdDisplay.setText(R.string.cn_hide);
						mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						Editable etable = mConfirmPwd.getText();
						Selection.setSelection(etable,etable.length());
					}
					else if(strConfirmPwdDisplay.equals(getResources().getString(R.string.cn_hide)))
					{
						mConfirmPwdDisplay.setText(R.string.cn_display);
						mConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						Editable etable = mConfirmPwd.getText();
						Selection.setSelection(etable,etable.length());
					}
					
				}
				break;
				case R.id.resetpwd3CommitButton:
				{
					// Checks run in a fixed order and stop at the first failure, each showing its
					// own toast: network, user ID, verification code, password format, then
					// matching confirmation.
					if (!NetWork.isNetworkAvailable(ResetPwdStep3Activity.this))
					{
						MsgBoxUtil.ShowCustomToast(ResetPwdStep3Activity.this,R.string.cn_network_open);
						break;
					}
					
					// Both inputs are trimmed before checking and sending, so leading or trailing
					// spaces never reach the server or affect the comparison.
					String strNewPwd = mNewPwd.getText().toString().trim();
					String strConfirmPwd = mConfirmPwd.getText().toString().trim();
					
					if (mUserId.isEmpty())
					{
						Log.e(TAG,"user id is empty");
						MsgBoxUtil.ShowCustomToast(ResetPwdStep3Activity.this,R.string.cn_rpa_data_miss);
						break;
					}
					
					if (mVerifyCode.isEmpty())
					{
						Log.e(TAG,"verify code is empty");
						MsgBoxUtil.ShowCustomToast(ResetPwdStep3Activity.this,R.string.cn_rpa_data_miss);
						break;
					}
					
					if (!FormatCheck.isAccountPwdFormat(strNewPwd))
					{
						MsgBoxUtil.ShowCustomToast(ResetPwdStep3Activity.this,R.string.cn_format_accountpwd);
						break;
					}
					
					if (!strNewPwd.equals(strConfirmPwd))
					{
						MsgBoxUtil.ShowCustomToast(ResetPwdStep3Activity.this,R.string.cn_format_pwd_not_match);
						break;
					}
					
					// The dialog is shown before the request and dismissed first thing in the
					// callback, whatever the outcome.
					showWaitPd(R.string.cn_server_reset_accountpwd);
					
					ResetPasswdRequest request = new ResetPasswdRequest(mUserId, mVerifyCode, strNewPwd); 
					AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback()
					{
						@Override
						public void onResponse(ResponseBase resp)
						{
							cancelWaitPd();
							// A null response is only logged; the user gets no toast and stays on
							// this screen.
							if (resp == null)
							{
								Log.e(TAG,"failed to get response");
							}
							else
							{
								// The cast relies on the task manager answering this request type
								// with its matching response class.
								ResetPasswdResponse resetpasswd_code_response = (ResetPasswdResponse) resp;
								if (resetpasswd_code_response.getIsSuccess())
								{
									MsgBoxUtil.ShowCustomToast(ResetPwdStep3Activity.this,R.string.cn_server_resetpwd_success);
									//重新设置GP的用户名和ID
									GlobalParameter.UserId = mUserId;
									// Updates the global user name with the phone number so the
									// login screen can prefill it.
									GlobalParameter.UserName = mPhoneNum;
									//返回到登录界面
									Intent intent = new Intent(ResetPwdStep3Activity.this,LoginActivity.class);
									// NEW_TASK together with CLEAR_TASK removes the whole reset
									// flow from the back stack, so pressing back on login cannot
									// return here.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.putExtra("last_login_username",GlobalParameter.UserName);
									startActivity(intent);
								}
								else
									MsgBoxUtil.ShowCustomToast(ResetPwdStep3Activity.this,resetpasswd_code_response.getResultMsg());
							}
						}
					});
				}
				break;
				default:
					break;
			}
		}

	};
	
	/**
	 * Must run after setContentView, since every lookup reads the inflated layout.
	 */
	private void widgetInit()
	{
		mBack = (ImageButton)findViewById(R.id.resetpwd3Back);
		mNewPwd = (EditText)findViewById(R.id.resetpwd3NewPwd);
		mConfirmPwd = (EditText)findViewById(R.id.resetpwd3ConfirmPwd);
		mNewPwdDisplay = (TextView)findViewById(R.id.resetpwd3NewPwdHide);
		mConfirmPwdDisplay = (TextView)findViewById(R.id.resetpwd3ConfirmPwdHide);
		mCommitButton = (Button)findViewById(R.id.resetpwd3CommitButton);
		
		mBack.setOnClickListener(mOnClickListener);
		mNewPwdDisplay.setOnClickListener(mOnClickListener);
		mConfirmPwdDisplay.setOnClickListener(mOnClickListener);
		mCommitButton.setOnClickListener(mOnClickListener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd_step3);
		widgetInit();
		
		// Keys must match those the previous step writes; an absent extra leaves the field null.
		if (getIntent()!= null)
		{
			mUserId = getIntent().getStringExtra("server_userinfo_userid");
			mVerifyCode = getIntent().getStringExtra("server_userinfo_verifycode");
			mPhoneNum = getIntent().getStringExtra("server_userinfo_phonenum"); 
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Only the new-password field is cleared when the screen leaves the foreground, so after
		// returning it must be typed again.
		mNewPwd.setText("");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Creates the dialog once and reuses it; each call only replaces the message text, and touches
	 * outside do not dismiss it.
	 */
	private void showWaitPd(int resId)
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(resId));
		mProgressDialog.show();
	}
	
	/**
	 * Safe to call when no dialog was ever created or it is already hidden.
	 */
	private void cancelWaitPd()
	{
		if(mProgressDialog!=null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
	}
}
