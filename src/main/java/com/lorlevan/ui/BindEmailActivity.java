/*
 * Lets the user enter an email address, ask the server to send a verification code to it, and then
 * submit the address and code to bind the email to the current user. One click listener handles
 * the back area, the obtain-code link and the commit button, and each network action first checks
 * connectivity and input format. Requests go through AsyncTaskManager, and their callbacks update
 * the UI. Asking for a code starts a 60-second countdown that hides the obtain link, and a failed
 * code request brings the link back. A successful bind updates GlobalParameter.bindedEmail and the
 * stored user info, returns result code 191 with the address, and finishes.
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

import com.lorlevan.api.BindEmailRequest;
import com.lorlevan.api.BindEmailResponse;
import com.lorlevan.api.EmailCodeRequest;
import com.lorlevan.api.EmailCodeResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class BindEmailActivity extends Activity
{
    private static final String TAG = "MailSettingActivity";
    private LinearLayout mBack;
    private EditText mMailAddress;
    private EditText mVerifyCode;
    private TextView mObtainVerify;
    private TextView mCountDown;
    private Button mCommitButton;
    
    private ProgressDialog mProgressDialog;
    
    /**
     * Dispatches on the clicked view's id. widgetInit registers this listener on the back area,
     * the obtain link and the commit button.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.mailsettingBack:
                    onBackPressed();
                    break;
                case R.id.mailsettingObtainVerify:
                    // The connectivity check comes first, so no countdown starts and no request is
                    // sent while offline. The break leaves the switch right after the toast.
                    if(!NetWork.isNetworkAvailable(BindEmailActivity.this))
                    {
                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this, R.string.cn_network_open);
                        break;
                    }
                    final String strMailAddress = mMailAddress.getText().toString().trim();
                    if(FormatCheck.isEmailFormat(strMailAddress))
                    {
                        // The countdown starts before the request is sent, so the obtain link is
                        // hidden at once. An INVISIBLE view gets no touches, so repeated taps
                        // cannot send another request while the countdown runs.
                        startCountDown();
                        requestEmailVerifyCode(strMailAddress);
                    }
                    else
                    {
                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this, R.string.cn_format_email);
                    }
                    break;
                case R.id.mailsettingCommitButton:
                    if(!NetWork.isNetworkAvailable(BindEmailActivity.this))
                    {
                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this, R.string.cn_network_open);
                        break;
                    }
                    final  String strMailAddressInput = mMailAddress.getText().toString().trim();
                    final String strVerifyCode = mVerifyCode.getText().toString().trim();
                    // The address is checked first and the code second. Only the first failing
                    // check shows a toast, and nothing is sent unless both pass.
                    if(!FormatCheck.isEmailFormat(strMailAddressInput))
                    {
                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this, R.string.cn_format_email);
                    }
                    else if(!FormatCheck.isVerifyCodeFormat(strVerifyCode))
                    {
                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this, R.string.cn_format_verifycode);
                    }
                    else
                    {
                        // The wait dialog is shown before sending. The callback dismisses it first
                        // thing for every response, including a null one.
                        showWaitPd(R.string.cn_server_processing);
                        BindEmailRequest update_email_req = new BindEmailRequest(
                                GlobalParameter.UserId, strMailAddressInput, strVerifyCode);
                        
                        AsyncTaskManager.sendServerApiRequest(update_email_req, new AsyncTaskCallback()
                        {
                            @Override
                            public void onResponse(ResponseBase resp)
                            {
                                cancelWaitPd();
                                // A null response is only logged. The dialog is already closed and
                                // the screen stays open, so the user can tap commit again.
                                if (resp == null)
                                {
                                    Log.e(TAG, "failed to get response");
                                }
                                else
                                {
                                    // The cast relies on AsyncTaskManager handing back a
                                    // BindEmailResponse for a BindEmailRequest.
                                    BindEmailResponse update_email_resp = (BindEmailResponse) resp;
                                    boolean isSuccess = update_email_resp.getIsSuccess();
                                    if (isSuccess)
                                    {
                                        // On success the address is put into GlobalParameter and
                                        // into the result intent under "userinfo_binded_email"
                                        // with result code 191. setResult runs before finish so
                                        // that the caller receives it.
                                        GlobalParameter.bindedEmail = strMailAddressInput;
                                        Intent intent=new Intent(BindEmailActivity.this,SettingsActivity.class);
                                        intent.putExtra("userinfo_binded_email",strMailAddressInput);
                                        setResult(191, intent);
                                        // The stored user info changes only when an LSTO instance
                                        // exists. Otherwise only the global field and the result
                                        // intent carry the new address.
                                        if (LSTO.GetInstance() != null)
                                        {
                                            STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                                            userinfo.extrainfoEmail = strMailAddressInput;
                                            LSTO.GetInstance().setUserInfo(userinfo);
                                        }
                                        BindEmailActivity.this.finish();
                                    }
                                    else
                                    {
                                        // On a server-side failure the server's message is shown,
                                        // and the screen stays open with both inputs kept.
                                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this,
                                                update_email_resp.getResultMsg());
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
    /**
     * The timer runs for 60000 ms in total and ticks every 1000 ms. It is created with the
     * activity and reused for every countdown.
     */
    private MyCount mCountDownTimer = new MyCount(60000, 1000);
    
    /**
     * Looks up views in activity_bind_email. It must run after setContentView, as onCreate does,
     * or findViewById finds nothing and the listener calls fail.
     */
    private void widgetInit()
    {
        mBack = (LinearLayout) findViewById(R.id.mailsettingBack);
        mMailAddress = (EditText) findViewById(R.id.mailsettingMailAddress);
        mVerifyCode = (EditText) findViewById(R.id.mailsettingVerifyCode);
        mObtainVerify = (TextView) findViewById(R.id.mailsettingObtainVerify);
        mCountDown = (TextView) findViewById(R.id.mailsettingCountDown);
        mCommitButton = (Button) findViewById(R.id.mailsettingCommitButton);
        mBack.setOnClickListener(mOnClickListener);
        mObtainVerify.setOnClickListener(mOnClickListener);
        mCommitButton.setOnClickListener(mOnClickListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_email);
        
        widgetInit();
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
    }
    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * Sends the user id, the literal 4 and the address. A null response or a server failure calls
     * cancelCountDown to show the obtain link again. A success only shows a toast and leaves the
     * countdown running until MyCount.onFinish.
     */
    private void requestEmailVerifyCode(final String email)
    {
        EmailCodeRequest request = new EmailCodeRequest(
                GlobalParameter.UserId, 4,
                email);
        
        AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback()
        {
            @Override
            public void onResponse(ResponseBase resp)
            {
                if (resp == null)
                {
                    cancelCountDown();
                    Log.e(TAG, "failed to get response");
                }
                else
                {
                    EmailCodeResponse email_code_resp = (EmailCodeResponse) resp;
                    boolean isSuccess = email_code_resp.getIsSuccess();
                    if (isSuccess)
                    {
                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this,
                                R.string.cn_server_obtain_verify_success);
                    }
                    else
                    {
                        cancelCountDown();
                        MsgBoxUtil.ShowCustomToast(BindEmailActivity.this,
                                email_code_resp.getResultMsg());
                    }
                }
            }
        });
    }
    
    /**
     * Keeps one dialog for the whole activity, created on first use with the dialog_whitebackgrd
     * style. Back can cancel it, but a touch outside cannot. The message is replaced on each call.
     */
    private void showWaitPd(int resid)
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(BindEmailActivity.this,
                    R.style.dialog_whitebackgrd);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getResources().getString(resid));
        mProgressDialog.show();
    }
    
    /**
     * Dismisses the dialog only if it exists and is showing, so a call before the first
     * showWaitPd, or a second call, does nothing.
     */
    private void cancelWaitPd()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }
    
    /**
     * Swaps the obtain link for the countdown text and then starts the timer. MyCount.onFinish
     * reverses the swap.
     */
    private void startCountDown()
    {
        mObtainVerify.setVisibility(View.INVISIBLE);
        mCountDown.setVisibility(View.VISIBLE);
        mCountDownTimer.start();
    }
    
    /**
     * Gives the same visible result as MyCount.onFinish. The request callback uses it to bring the
     * obtain link back early after a failed code request.
     */
    private void cancelCountDown()
    {
        mObtainVerify.setVisibility(View.VISIBLE);
        mCountDown.setVisibility(View.INVISIBLE);
        mCountDown.setText("");
    }
    
    /**
     * An inner class, so its callbacks can reach the activity's views and resources.
     */
    class MyCount extends CountDownTimer
    {
        public MyCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onFinish()
        {
            mObtainVerify.setVisibility(View.VISIBLE);
            mCountDown.setVisibility(View.INVISIBLE);
            mCountDown.setText("");
        }
        
        @Override
        public void onTick(long millisUntilFinished)
        {
            // Shows the cn_resend text followed by the whole seconds left in parentheses. Integer
            // division drops the remainder, so 42500 ms left shows "(42)".
            mCountDown.setText(getResources().getString(R.string.cn_resend) + "("
                    + millisUntilFinished / 1000 + ")");
        }
    }
}
