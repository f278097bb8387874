/*
 * Lets the user enter a real name and ID card number and submit them to the server for the current
 * user. onCreate pre-fills both fields from GlobalParameter, and the commit click checks network
 * and input, then sends an UpdateIdCardRequest through AsyncTaskManager while a progress dialog is
 * shown. On a successful reply the values are written back to GlobalParameter and the LSTO user
 * info, returned to the caller as the activity result, and the page closes.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UpdateIdCardRequest;
import com.lorlevan.api.UpdateIdCardResponse;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class UserIdInfoActivity extends Activity {
	private LinearLayout mBack;
	private EditText mRealName;
	private EditText mIdNum;
	private Button mCommit;
	/**
	 * Created once by showWaitPd and reused for each submit.
	 */
	private ProgressDialog mProgressDialog;
	private final static String TAG = "UserIdInfoActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_idinfo);
		widgetInit();
		// Only non-empty stored values replace the layout's default field contents.
		if(GlobalParameter.realName != null &&
				!GlobalParameter.realName.isEmpty()) {
			mRealName.setText(GlobalParameter.realName);
		}
		if(GlobalParameter.idCardNum != null &&
				!GlobalParameter.idCardNum.isEmpty()) {
			mIdNum.setText(GlobalParameter.idCardNum);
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
	
	private void widgetInit() {
		mBack = (LinearLayout)findViewById(R.id.useridinfoBack);
		mRealName = (EditText)findViewById(R.id.useridinfoName);
		mIdNum = (EditText)findViewById(R.id.useridinfoIdNum);
		mCommit = (Button)findViewById(R.id.useridinfoCommitButton);
		mBack.setOnClickListener(mOnClickListener);
		mCommit.setOnClickListener(mOnClickListener);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.useridinfoBack:
				onBackPressed();
				break;
			case R.id.useridinfoCommitButton:
				// Checks run in order and stop at the first failure, each with its own toast:
				// network, empty name, empty ID number, then ID format via
				// FormatCheck.isValidIDFormat; a request is sent only when all of them pass.
				if(!NetWork.isNetworkAvailable(UserIdInfoActivity.this)) {
					MsgBoxUtil.ShowCustomToast(UserIdInfoActivity.this, R.string.cn_network_open);
					break;
				}
				// The trimmed values are both validated and sent, so surrounding spaces never
				// reach the server or GlobalParameter.
				final String strRealName = mRealName.getText().toString().trim();
				final String strIdNum = mIdNum.getText().toString().trim();
				if(strRealName == null || strRealName.isEmpty()) {
					MsgBoxUtil.ShowCustomToast(UserIdInfoActivity.this, R.string.cn_input_realname);
					break;
				} else if(strIdNum == null || strIdNum.isEmpty()) {
					MsgBoxUtil.ShowCustomToast(UserIdInfoActivity.this, R.string.cn_input_useridnumber);
					break;
				} else if(!FormatCheck.isValidIDFormat(strIdNum)) {
					MsgBoxUtil.ShowCustomToast(UserIdInfoActivity.this, R.string.cn_input_real_userid);
					break;
				}
				// The dialog is shown before sending and dismissed first thing in the callback,
				// whatever the outcome.
				showWaitPd(R.string.cn_server_processing);
				UpdateIdCardRequest request = new UpdateIdCardRequest(GlobalParameter.UserId, strRealName, strIdNum);
				AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
					@Override
					public void onResponse(ResponseBase resp) {
						cancelWaitPd();
						// A null response only logs an error; the user gets no message and the
						// page stays open for another try.
						if(resp == null) {
							Log.e(TAG, "failed to get response");
						} else {
							UpdateIdCardResponse update_id_response = (UpdateIdCardResponse)resp;
							boolean isSuccess = update_id_response.getIsSuccess();
							if(isSuccess) {
								GlobalParameter.realName = strRealName;
								GlobalParameter.idCardNum = strIdNum;
								Intent intent = new Intent(UserIdInfoActivity.this, SettingsActivity.class);
								intent.putExtra("userinfo_realname", strRealName);
								intent.putExtra("userinfo_idcardnum", strIdNum);
								// Result code 181 carries the name and number as extras for the
								// activity that started this page.
								setResult(181, intent);
								// The stored user info is updated only when LSTO has an instance;
								// GlobalParameter is updated either way.
								if(LSTO.GetInstance() != null) {
									STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
									userinfo.extrainfoRealName = strRealName;
									userinfo.extrainfoIdNum = strIdNum;
									LSTO.GetInstance().setUserInfo(userinfo);
								}
								finish();
							} else {
								// On a server-side failure the server's own result message is
								// shown and the page stays open with the entered values.
								MsgBoxUtil.ShowCustomToast(UserIdInfoActivity.this, update_id_response.getResultMsg());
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
	
	private void showWaitPd(int msgId) {
		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(UserIdInfoActivity.this, R.style.dialog_whitebackgrd);
			// Back can dismiss the dialog while the request is still running; cancelWaitPd then
			// finds it not showing and skips dismiss.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(msgId));
		mProgressDialog.show();
	}
	
	private void cancelWaitPd() {
		if(mProgressDialog != null &&
				mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
