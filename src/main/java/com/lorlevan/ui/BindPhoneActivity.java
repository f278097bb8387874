/*
 * Binds a phone number to the current user in two steps: ask the server for a verification code,
 * then submit the number and code. One click listener handles back, obtain-code and commit. Obtain
 * checks the number, starts a 60-second countdown and sends a PhoneCodeRequest. Commit saves the
 * number in strPhoneNum and calls requestServerBindPhone, whose callback reads that field. On
 * success, a user of UserType 0 gets the phone as their new name and id, is marked logged out, and
 * is sent to LoginActivity in a fresh task. Other users get only the phone saved and result code
 * 231. A failure shows an alert with the server's message.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.api.BindPhoneRequest;
import com.lorlevan.api.BindPhoneResponse;
import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.PhoneCodeResponse;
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

public class BindPhoneActivity extends Activity
{
    
    private static final String TAG = "BindPhoneActivity";
    private LinearLayout mBack;
    private EditText mPhone;
    private EditText mVerifyCode;
    private TextView mObtainVerify;
    private TextView mCountDown;
    private Button mCommitButton;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the number from the most recent commit click. The bind callback reads this field, not
     * the argument passed to requestServerBindPhone.
     */
    private String strPhoneNum;
    /**
     * Dispatches on the clicked view's id. widgetInit registers it on the back area, the obtain
     * link and the commit button.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bindphoneBack:
                    onBackPressed();
                    break;
                case R.id.bindphoneObtainVerify:
                    // The connectivity check comes first, so no countdown starts while offline.
                    // The break leaves the switch after the toast.
                    if(!NetWork.isNetworkAvailable(BindPhoneActivity.this))
                    {
                        MsgBoxUtil.ShowCustomToast(BindPhoneActivity.this, R.string.cn_network_open);
                        break;
                    }
                    final String mStrPhoneNum = mPhone.getText().toString().trim();
                    // An empty number and a badly formatted number both lead to the same
                    // cn_format_phone_num toast in the else branch.
                    if (mStrPhoneNum != null && !mStrPhoneNum.isEmpty()
                            && FormatCheck.isPhoneNumFormat( mStrPhoneNum))
                    {
                        // The countdown starts before sending. That hides the obtain link, and an
                        // INVISIBLE view gets no clicks, so a second request cannot go out during
                        // the countdown.
                        startCountDown();
                        // Sends a null user id and the literal 1 along with the number. The bind
                        // request later sends GlobalParameter.UserId instead.
                        PhoneCodeRequest phonecode_request = new PhoneCodeRequest(null, 1, mStrPhoneNum);
                        
                        AsyncTaskManager.sendServerApiRequest(phonecode_request, new AsyncTaskCallback()
                        {
                            @Override
                            public void onResponse(ResponseBase resp)
                            {
                                if (BindPhoneActivity.this != null)
                                {
                                    // A null response is only logged. The countdown keeps running,
                                    // so the obtain link stays hidden until the timer's onFinish.
                                    if (resp == null)
                                    {
                                        Log.e(TAG, "failed to get response");
                                    }
                                    else
                                    {
                                        PhoneCodeResponse phone_code_response = (PhoneCodeResponse) resp;
                                        boolean is_succeed = phone_code_response.getIsSuccess();
                                        if (is_succeed)
                                        {
                                            MsgBoxUtil.ShowCustomToast(BindPhoneActivity.this,
                                                    R.string.cn_server_obtain_verify_success);
                                            
                                        }
                                        else
                                        {
                                            // On a server-side failure the message is shown and
                                            // the obtain link comes back at once, so the user can
                                            // ask again.
                                            MsgBoxUtil.ShowCustomToast(
		                                            BindPhoneActivity.this,
                                                    phone_code_response.getResultMsg());
                                            cancelCountDown();
                                        }
                                    }
                                }
                            }
                        });
                    }
                    else
                    {
                        MsgBoxUtil.ShowCustomToast(BindPhoneActivity.this,
                                R.string.cn_format_phone_num);
                    }
                    break;
                case R.id.bindphoneCommit:
                {
                    // Commit also checks connectivity first. The break inside the braces leaves
                    // the switch.
                    if(!NetWork.isNetworkAvailable(BindPhoneActivity.this))
                    {
                        MsgBoxUtil.ShowCustomToast(BindPhoneActivity.this, R.string.cn_network_open);
                        break;
                    }
                    String strVerifyCode = mVerifyCode.getText().toString().trim();
                    // The number is saved to the field before validation, so it may hold invalid
                    // input. requestServerBindPhone is called only after both checks pass.
                    strPhoneNum = mPhone.getText().toString().trim();
                    if (strPhoneNum != null && !strPhoneNum.isEmpty()
                            && FormatCheck.isPhoneNumFormat(strPhoneNum))
                    {
                        // The phone check comes before the code check, so a bad number is reported
                        // even when the code is also bad.
                        if (!FormatCheck.isVerifyCodeFormat(strVerifyCode))
                        {//验证码格式不正确
                            MsgBoxUtil.ShowCustomToast(BindPhoneActivity.this,
                                    R.string.cn_format_verifycode);
                        }
                        else
                        {
                            requestServerBindPhone(strPhoneNum,strVerifyCode);
                        }
                    }
                    else
                    {
                        MsgBoxUtil.ShowCustomToast(BindPhoneActivity.this,
                                R.string.cn_format_phone_num);
                    }
                }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The timer runs for 60000 ms in total and ticks every 1000 ms. It is created once and reused
     * for each countdown.
     */
    private MyCount mCountDownTimer = new MyCount(60000, 1000);
    
    /**
     * Looks up views in activity_bindphone and registers the shared listener. It must run after
     * setContentView, as onCreate does.
     */
    private void widgetInit()
    {
        mBack = (LinearLayout) findViewById(R.id.bindphoneBack);
        mPhone = (EditText) findViewById(R.id.bindphonePhone);
        mVerifyCode = (EditText) findViewById(R.id.bindphoneVerifyCode);
        mCountDown = (TextView) findViewById(R.id.bindphoneCountDown);
        mObtainVerify = (TextView) findViewById(R.id.bindphoneObtainVerify);
        mCommitButton = (Button) findViewById(R.id.bindphoneCommit);
        mBack.setOnClickListener(mOnClickListener);
        mObtainVerify.setOnClickListener(mOnClickListener);
        mCommitButton.setOnClickListener(mOnClickListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindphone);
        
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
     * Shows the wait dialog, then sends the user id with the number and code. The callback
     * dismisses the dialog before it checks the response, so the dialog closes for every outcome.
     */
    private void requestServerBindPhone(String phone_num, String verify_code)
    {
        showWaitPd(R.string.cn_bpa_bind_phone);
        BindPhoneRequest bind_phone_request = new BindPhoneRequest(
                GlobalParameter.UserId,
                phone_num, verify_code);
        
        AsyncTaskManager.sendServerApiRequest(bind_phone_request, new AsyncTaskCallback()
        {
            @Override
            public void onResponse(ResponseBase resp)
            {
                if (BindPhoneActivity.this != null)
                {
                    cancelWaitPd();
                    if (resp == null)
                    {
                        // A null response only logs. The dialog is closed and the screen stays
                        // open, so the user can commit again.
                        Log.e(TAG, "bind phone failed to get response");
                    }
                    else
                    {
                        // The cast relies on AsyncTaskManager handing back a BindPhoneResponse for
                        // a BindPhoneRequest.
                        BindPhoneResponse bind_phone_response = (BindPhoneResponse) resp;
                        boolean is_succeed = bind_phone_response.getIsSuccess();
                        if (is_succeed)
                        {
                            // strPhoneNum is the number saved at commit, so the value written here
                            // is what the user had typed when they last tapped commit.
                            GlobalParameter.bindedPhone = strPhoneNum;
                            // For UserType 0 the phone number replaces both UserName and UserId,
                            // both in GlobalParameter and in the stored info. Stored
                            // userLoginState is set to false, so the user has to log in again with
                            // the new identity.
                            if(GlobalParameter.UserType == 0)
                            {
                                GlobalParameter.UserName = strPhoneNum;
                                GlobalParameter.UserId = strPhoneNum;
                                if (LSTO.GetInstance() != null)
                                {
                                    STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                                    userinfo.extrainfoPhone = GlobalParameter.bindedPhone;//绑定账号
                                    userinfo.UserName = GlobalParameter.bindedPhone;
                                    userinfo.UserId = GlobalParameter.bindedPhone;
                                    userinfo.userLoginState = false;
                                    LSTO.GetInstance().setUserInfo(userinfo);
                                }
                                Intent intent=new Intent(BindPhoneActivity.this,LoginActivity.class);
                                // CLEAR_TASK together with NEW_TASK starts LoginActivity in a
                                // fresh task, with every earlier screen removed. The extra's value
                                // is the same string as its key.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("userinfo_binded_phone","userinfo_binded_phone");
                                startActivity(intent);
                                BindPhoneActivity.this.finish();
                            }
                            else
                            {
                                // Any other user type keeps its identity. Only extrainfoPhone is
                                // updated, and result code 231 is returned with an empty intent
                                // before finishing.
                                if (LSTO.GetInstance() != null)
                                {
                                    STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                                    userinfo.extrainfoPhone = GlobalParameter.bindedPhone;
                                    LSTO.GetInstance().setUserInfo(userinfo);
                                }
                                Intent intent=new Intent();
                                setResult(231, intent);
                                BindPhoneActivity.this.finish();
                            }
                        }
                        // A screen the user has left shows no alert.
                        else if (!isFinishing() && !isDestroyed())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    BindPhoneActivity.this, R.style.dialog_whitebackgrd);
                            // Concatenating with "" turns the message into text, so a null message
                            // shows as "null" instead of failing.
                            builder.setTitle("" + bind_phone_response.getResultMsg());
                            builder.setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1)
                                        {
                                            // Returning does nothing, and the alert then closes
                                            // because the positive button was pressed.
                                            return;
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        });
    }
    /**
     * Keeps one dialog, created on first use with the default theme. It can't be closed by
     * touching outside. The message is replaced on each call.
     */
    private void showWaitPd(int resid)
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(BindPhoneActivity.this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getResources().getString(resid));
        mProgressDialog.show();
    }
    
    /**
     * Dismisses the dialog only if it exists and is showing, so a repeated call or a call before
     * any showWaitPd does nothing.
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
     * Gives the same visible result as MyCount.onFinish. It is used to bring the obtain link back
     * early after the server refuses to send a code.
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
            // Shows the cn_resend text with the whole seconds left. Integer division drops the
            // remainder, so 7900 ms left shows "(7)".
            mCountDown.setText(getResources().getString(R.string.cn_resend) + "("
                    + millisUntilFinished / 1000 + ")");
        }
    }
    
}
