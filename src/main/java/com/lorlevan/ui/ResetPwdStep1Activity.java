/*
 * Runs the first step of a password reset. It reads a name and an ID card number, checks them
 * locally, and asks the server for the user record that matches the card number. It then compares
 * the returned name with the typed one. On a match it opens ResetPwdStep2Activity and passes the
 * user id, email and phone number as intent extras. Every tap goes through one click listener that
 * switches on the view id. The wait dialog is shown before the request is sent and dismissed at
 * the start of the response callback.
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
import android.widget.ImageButton;

import com.lorlevan.api.GetUserByCardNumRequest;
import com.lorlevan.api.GetUserByCardNumResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class ResetPwdStep1Activity extends Activity {

    /**
     * Tag for the Log.e calls in the response callback.
     */
    private static final String TAG = "ResetPwdStep1Activity";
    private ImageButton mBack;
    private Button mNextButton;
    private EditText mUserName;
    private EditText mUserCardNum;
    /**
     * Starts as an empty instance and is replaced by the server's record after a successful
     * lookup; it is only read inside that callback.
     */
    private GetUserByCardNumResponse.UserInfo mUserInfo = new
            GetUserByCardNumResponse.UserInfo();
    /**
     * Created on the first call to showWaitPd and reused after that.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. Both
     * buttons share mOnClickListener, which tells them apart by id.
     */
    private void widgetInit() {
        mBack = (ImageButton) findViewById(R.id.resetpwd1Back);
        mUserName = (EditText) findViewById(R.id.resetpwd1Name);
        mUserCardNum = (EditText) findViewById(R.id.resetpwd1IDCard);
        mNextButton = (Button) findViewById(R.id.resetpwd1NextButton);

        mBack.setOnClickListener(mOnClickListener);
        mNextButton.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before widgetInit looks up the views.
        setContentView(R.layout.activity_resetpwd_step1);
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

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.resetpwd1Back:
                    onBackPressed();
                    break;

                case R.id.resetpwd1NextButton:

                    // The network check comes before any input is read, so nothing is validated or
                    // sent while offline; the user only gets the cn_network_open toast.
                    if (!NetWork.isNetworkAvailable(ResetPwdStep1Activity.this)) {
                        MsgBoxUtil.ShowCustomToast(ResetPwdStep1Activity.this, R.string.cn_network_open);

                    } else {
                        // Both values are trimmed, so surrounding spaces affect neither the length
                        // check nor the later name comparison.
                        final String strUserName = mUserName.getText().toString().trim();
                        final String strUserCardNum = mUserCardNum.getText().toString().trim();
                        // A name that is empty after trimming stops here with the
                        // cn_input_realname toast.
                        if (strUserName != null && !strUserName.isEmpty()) {
                            // Only the length is checked, not the characters. For example, a
                            // 17-character entry fails both tests and gets the
                            // cn_input_real_userid toast.
                            if (strUserCardNum.length() == 15 || strUserCardNum.length() == 18) {
                                // 向服务器发请求核验
                                showWaitPd(R.string.cn_server_verify_userinfo);
                                // Only the card number goes to the server; the name is checked
                                // locally once the response arrives.
                                GetUserByCardNumRequest request = new GetUserByCardNumRequest(strUserCardNum);

                                AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                                    @Override
                                    public void onResponse(ResponseBase resp) {
                                        // Dismissing first closes the dialog on every outcome,
                                        // including a null response.
                                        cancelWaitPd();
                                        if (resp == null) {
                                            Log.e(TAG, "failed to get response");
                                            MsgBoxUtil.ShowCustomToast(ResetPwdStep1Activity.this, R.string.cn_server_verify_fail);
                                        } else {
                                            // The cast relies on the response type matching the
                                            // GetUserByCardNumRequest that was sent.
                                            GetUserByCardNumResponse get_userinfo_response =
                                                    (GetUserByCardNumResponse) resp;
                                            if (get_userinfo_response.getIsSuccess()) {
                                                mUserInfo = get_userinfo_response.getUserInfo();
                                                // Exact, case-sensitive comparison against the
                                                // trimmed input, so "Li" and "li" do not match.
                                                if (mUserInfo.mUserName.equals(strUserName)) {
                                                    // 核验成功
                                                    // 跳转到受理修改账号密码页面
                                                    Intent intent = new Intent(ResetPwdStep1Activity.this,
                                                            ResetPwdStep2Activity.class);
                                                    // These extra keys must match the ones
                                                    // ResetPwdStep2Activity reads in onCreate.
                                                    intent.putExtra("server_userinfo_userid", mUserInfo.mUserId);
                                                    intent.putExtra("server_userinfo_email", mUserInfo.mEmail);
                                                    intent.putExtra("server_userinfo_phonenum", mUserInfo.mPhoneNum);
                                                    // This activity is not finished, so pressing back in
                                                    // step 2 returns here with the fields still filled
                                                    // in.
                                                    startActivity(intent);
                                                } else {
                                                    MsgBoxUtil.ShowCustomToast(ResetPwdStep1Activity.this, R.string.cn_rpa_username_not_match);
                                                }

                                            } else {
                                                // The server's own result message is shown as-is.
                                                MsgBoxUtil.ShowCustomToast(ResetPwdStep1Activity.this, get_userinfo_response.getResultMsg());
                                            }
                                        }
                                    }
                                });
                            } else {
                                MsgBoxUtil.ShowCustomToast(ResetPwdStep1Activity.this, R.string.cn_input_real_userid);
                            }
                        } else {
                            MsgBoxUtil.ShowCustomToast(ResetPwdStep1Activity.this, R.string.cn_input_realname);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The dialog is built once and cannot be dismissed by touching outside it. The message is
     * reset on every call, so one instance can show different prompts.
     */
    private void showWaitPd(int ResID) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(ResetPwdStep1Activity.this);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getResources().getString(ResID));
        mProgressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void cancelWaitPd() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

}
