/*
 * Shows the email bound to the current user and asks the server to unbind it. The address comes
 * from the "userinfo_binded_email" intent extra, and the text shown is sent with
 * GlobalParameter.UserId. On success it clears the email in GlobalParameter and in the user info
 * stored through LSTO, returns a result carrying an empty email and finishes; on failure it shows
 * the server's message and stays open.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UnbindEmailRequest;
import com.lorlevan.api.UnbindEmailResponse;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class UnbindEmailActivity extends Activity {

	private static final String TAG = "UnbindEmailActivity";

	private LinearLayout mBack;
	private TextView mMailAddress;
	private Button mUnbindButton;

	private ProgressDialog mProgressDialog;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.unbindmailBack:
				onBackPressed();
				break;
			case R.id.unbindmailButton:
				// The network check runs first, so with no connection nothing is sent and no wait
				// dialog appears.
				if (!NetWork.isNetworkAvailable(UnbindEmailActivity.this)) {
					MsgBoxUtil.ShowCustomToast(UnbindEmailActivity.this, R.string.cn_network_open);
				} else {
					showWaitPd(R.string.cn_server_processing);
					// Sends whatever the text view holds, trimmed; if onCreate found no email, the
					// view keeps its layout text.
					String email = mMailAddress.getText().toString().trim();	
					UnbindEmailRequest request = new UnbindEmailRequest(GlobalParameter.UserId, email);
					AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
						
						@Override
						public void onResponse(ResponseBase resp) {
							// Dismissed before any branch, so a null response, which only logs,
							// still closes the wait dialog.
							cancelWaitPd();
							if (resp == null) {
								Log.e(TAG, "failed to get response");
							} else {
								UnbindEmailResponse unbind_email_resp = (UnbindEmailResponse) resp;
								boolean isSuccess = unbind_email_resp.getIsSuccess();
								if (isSuccess) {
									GlobalParameter.bindedEmail = "";
									Intent intent = new Intent(UnbindEmailActivity.this, SettingsActivity.class);
									intent.putExtra("userinfo_binded_email", "");
									// The intent only carries data back to the caller through
									// setResult and is not started; the result code is 191.
									setResult(191,intent);

									// Without an LSTO instance the stored user info keeps the old
									// email, though the global value is already cleared.
									if(LSTO.GetInstance()!= null){
										STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
										userinfo.extrainfoEmail = "";
										LSTO.GetInstance().setUserInfo(userinfo);
									}
									finish();
								} else {
									MsgBoxUtil.ShowCustomToast(UnbindEmailActivity.this, unbind_email_resp.getResultMsg());
								}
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

	private void widgetInit() {
		mBack = (LinearLayout) findViewById(R.id.unbindmailBack);
		mMailAddress = (TextView) findViewById(R.id.unbindmailMailAddress);
		mUnbindButton = (Button) findViewById(R.id.unbindmailButton);

		mBack.setOnClickListener(mOnClickListener);
		mUnbindButton.setOnClickListener(mOnClickListener);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_email);
        widgetInit();
        
		if (getIntent() != null) {
			String email = getIntent().getStringExtra(
					"userinfo_binded_email");
			if (email != null && !email.isEmpty()) {
				mMailAddress.setText(email);
			} else {
				Log.e(TAG, "email is null or empty");
			}
		} else {
			Log.e(TAG, "getIntent is null");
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
     * Created once and reused; back can cancel it but a touch outside can't, and cancelling
     * doesn't stop the request.
     */
    private void showWaitPd(int resid) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(resid));
		mProgressDialog.show();
	}

	private void cancelWaitPd() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
