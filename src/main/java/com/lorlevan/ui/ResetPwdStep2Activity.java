/*
 * Runs the second step of a password reset, using the user id, email and phone number that step 1
 * puts in the intent. A radio group sets isPhoneVerify, which decides whether a tap on the obtain
 * link sends a phone-code or an email-code request. That tap also starts a 60-second countdown
 * that hides the link until it ends, or until the server rejects the request. On commit, the code
 * and the two password fields are checked in order, and then a reset request carrying the user id,
 * code and new password is sent. On success, GlobalParameter is updated and LoginActivity opens in
 * a cleared task.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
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
import com.lorlevan.utils.HidePartialEmail;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

public class ResetPwdStep2Activity extends Activity {

    private static final String TAG = "ResetPwdStep2Activity";

    private ImageButton mBack;
    private ProgressDialog mProgressDialog;
    private EditText mVerifyCode;
    private TextView mCountDown;
    private TextView mObtainVerify;
    private RadioGroup mRgVerifyOptions;
    private RadioButton mRbPhone;
    private RadioButton mRbEmail;
    private EditText mNewPwd;
    private EditText mConfirmPwd;
    private TextView mNewPwdDisplay;
    private TextView mConfirmPwdDisplay;
    private Button mCommitButton;

    /**
     * True sends a PhoneCodeRequest and false an EmailCodeRequest. Only the radio group listener
     * changes it after creation.
     */
    private boolean isPhoneVerify = true;
    /**
     * These three values are overwritten in onCreate by the extras from step 1.
     */
    private String mUserId = "";
    private String mEmail = "";
    private String mPhoneNum = "";

    /**
     * Must run after setContentView. Every clickable view shares mOnClickListener; the radio group
     * has its own listener, which updates isPhoneVerify and the option labels.
     */
    private void widgetInit() {
        mBack = (ImageButton) findViewById(R.id.resetpwd2Back);
        mVerifyCode = (EditText) findViewById(R.id.resetpwd2VerifyCode);
        mCountDown = (TextView) findViewById(R.id.resetpwd2CountDown);
        mObtainVerify = (TextView) findViewById(R.id.resetpwd2ObtainVerify);
        mRgVerifyOptions = (RadioGroup) findViewById(R.id.resetpwd2VerifyOptions);
        mRbPhone = (RadioButton) findViewById(R.id.resetpwd2PhoneVerify);
        mRbEmail = (RadioButton) findViewById(R.id.resetpwd2EmailVerify);
        mNewPwd = (EditText) findViewById(R.id.resetpwd2NewPwd);
        mConfirmPwd = (EditText) findViewById(R.id.resetpwd2ConfirmPwd);
        mNewPwdDisplay = (TextView) findViewById(R.id.resetpwd2NewPwdHide);
        mConfirmPwdDisplay = (TextView) findViewById(R.id.resetpwd2ConfirmPwdHide);
        mCommitButton = (Button) findViewById(R.id.resetpwd2CommitButton);

        mBack.setOnClickListener(mOnClickListener);
        mObtainVerify.setOnClickListener(mOnClickListener);
        mNewPwdDisplay.setOnClickListener(mOnClickListener);
        mConfirmPwdDisplay.setOnClickListener(mOnClickListener);
        mCommitButton.setOnClickListener(mOnClickListener);

        mRgVerifyOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the id of the radio button that was just checked.
                switch (i) {
                    case R.id.resetpwd2PhoneVerify:
                        isPhoneVerify = true;
                        // The label keeps the first 3 and the last 4 characters (indices 7 to 10)
                        // of an 11-character number. For example, "12345678901" is shown as
                        // "123****8901".
                        mRbPhone.setText(getResources().getString(R.string.cn_rpa_usephone_verify)
                                + " " + mPhoneNum.substring(0, 3)
                                + "****" + mPhoneNum.substring(7, 11));
                        // Only the selected option shows its masked contact; the other shows its
                        // plain label.
                        mRbEmail.setText(getResources().getString(R.string.cn_rpa_useemail_verify));
                        break;
                    case R.id.resetpwd2EmailVerify:
                        isPhoneVerify = false;
                        // The masked form from HidePartialEmail is appended to the email option's
                        // label.
                        String strHiddenEmail = HidePartialEmail.hidePartialEmail(mEmail);
                        mRbEmail.setText(getResources().getString(R.string.cn_rpa_useemail_verify) + " " + strHiddenEmail);
                        mRbPhone.setText(getResources().getString(R.string.cn_rpa_usephone_verify));
                        break;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd_step2);
        widgetInit();
        // The extra keys match the ones ResetPwdStep1Activity puts before starting this screen.
        if (getIntent() != null) {
            mUserId = getIntent().getStringExtra("server_userinfo_userid");
            mEmail = getIntent().getStringExtra("server_userinfo_email");
            mPhoneNum = getIntent().getStringExtra("server_userinfo_phonenum");
            // 展示给用户看的号码为XXX****XXXX格式
            mRbPhone.setText(getResources().getString(R.string.cn_rpa_usephone_verify)
                    + " " + mPhoneNum.substring(0, 3)
                    + "****" + mPhoneNum.substring(7, 11));
            // The email option is hidden when step 1 sent no email, leaving phone as the only
            // choice.
            if (mEmail == null || mEmail.isEmpty()) {
                mRbEmail.setVisibility(View.GONE);
            } else {
                mRbEmail.setVisibility(View.VISIBLE);
            }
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
     * One timer lasting 60000 ms with 1000 ms ticks is created with the activity and started again
     * each time a code is requested.
     */
    private MyCount mCountDownTimer = new MyCount(60000, 1000);

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When the time runs out, the obtain link returns and the countdown text is cleared,
            // so a new code can be requested.
            mObtainVerify.setVisibility(View.VISIBLE);
            mCountDown.setVisibility(View.INVISIBLE);
            mCountDown.setText("");
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the seconds. For example, 59500 ms remaining shows as 59.
            mCountDown.setText(getResources().getString(R.string.cn_resend)
                    + "(" + millisUntilFinished / 1000 + ")");
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.resetpwd2Back:
                    onBackPressed();
                    break;

                case R.id.resetpwd2ObtainVerify:
                    if (!NetWork.isNetworkAvailable(ResetPwdStep2Activity.this)) {
                        MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_network_open);
                    } else {
                        // The countdown starts before the request is sent, so the obtain link
                        // disappears at once and cannot be tapped again while a request is
                        // pending.
                        startCountDown();
                        if (isPhoneVerify) {
                            // 异步请求验证码函数
                            PhoneCodeRequest request = new PhoneCodeRequest(mUserId, 2, mPhoneNum);
                            AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                                @Override
                                public void onResponse(ResponseBase resp) {
                                    // A null response is only logged. The countdown keeps running
                                    // and the link returns only when onFinish fires.
                                    if (resp == null) {
                                        Log.e(TAG, "failed to get response");
                                    } else {
                                        PhoneCodeResponse phone_code_response = (PhoneCodeResponse) resp;
                                        if (phone_code_response.getIsSuccess()) {
                                            MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_server_obtain_verify_success);
                                        } else {
                                            MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, phone_code_response.getResultMsg());
                                            // On a server refusal, the link and the countdown text
                                            // are restored right away so the user can try again.
                                            cancelCountDown();
                                        }
                                    }
                                }
                            });
                        } else {
                            // 异步请求验证码函数
                            EmailCodeRequest request = new EmailCodeRequest(mUserId, 2, mEmail);

                            AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                                @Override
                                public void onResponse(ResponseBase resp) {
                                    if (resp == null) {
                                        Log.e(TAG, "failed to get response");
                                    } else {
                                        // The cast relies on the response type matching the
                                        // EmailCodeRequest that was sent.
                                        EmailCodeResponse email_code_response = (EmailCodeResponse) resp;
                                        if (email_code_response.getIsSuccess()) {
                                            MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_server_obtain_verify_success);
                                        } else {
                                            MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, email_code_response.getResultMsg());
                                            cancelCountDown();
                                        }
                                    }
                                }
                            });
                        }
                    }
                    break;

                case R.id.resetpwd2NewPwdHide:
                    // The label text itself is the show/hide state. It is compared with cn_display
                    // and cn_hide, and if it matches neither, nothing happens.
                    String strNewPwdDisplay = mNewPwdDisplay.getText().toString();
                    if (strNewPwdDisplay.equals(ResetPwdStep2Activity.this.getResources().getString(R.string.cn_display))) {
                        mNewPwdDisplay.setText(R.string.cn_hide);
                        // After the input type changes, the caret is moved to the end of the text.
                        mNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        Editable etable1 = mNewPwd.getText();
                        Selection.setSelection(etable1, etable1.length());
                    } else if (strNewPwdDisplay.equals(ResetPwdStep2Activity.this.getResources().getString(R.string.cn_hide))) {
                        mNewPwdDisplay.setText(R.string.cn_display);
                        // Going back to a class-text password variation masks the characters
                        // again.
                        mNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        Editable etable1 = mNewPwd.getText();
                        Selection.setSelection(etable1, etable1.length());
                    }
                    break;

                case R.id.resetpwd2ConfirmPwdHide:
                    // Same toggle as for the new password, applied to the confirmation field and
                    // its own label.
                    String strConfirmPwdDisplay = mConfirmPwdDisplay.getText().toString();
                    if (strConfirmPwdDisplay.equals(ResetPwdStep2Activity.this.getResources().getString(R.string.cn_display))) {
                        mConfirmPwdDisplay.setText(R.string.cn_hide);
                        mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        Editable etable2 = mConfirmPwd.getText();
                        Selection.setSelection(etable2, etable2.length());
                    } else if (strConfirmPwdDisplay.equals(ResetPwdStep2Activity.this.getResources().getString(R.string.cn_hide))) {
                        mConfirmPwdDisplay.setText(R.string.cn_display);
                        mConfirmPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        Editable etable2 = mConfirmPwd.getText();
                        Selection.setSelection(etable2, etable2.length());
                    }
                    break;

                case R.id.resetpwd2CommitButton:
                    if (!NetWork.isNetworkAvailable(ResetPwdStep2Activity.this)) {
                        MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_network_open);

                    } else {
                        // All three values are trimmed, so spaces at either end of a password are
                        // neither checked nor sent.
                        String strVerifyCode = mVerifyCode.getText().toString().trim();
                        String strNewPwd = mNewPwd.getText().toString().trim();
                        String strConfirmPwd = mConfirmPwd.getText().toString().trim();
                        // The checks run in a fixed order: code format, user id, password format,
                        // then match. The first one that fails ends the tap.
                        if (!FormatCheck.isVerifyCodeFormat(strVerifyCode)) {
                            MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_format_verifycode);
                        } else {
                            // An empty user id only writes to the log; the user sees no toast.
                            if (mUserId.isEmpty()) {
                                Log.e(TAG, "user id is empty");
                            } else {
                                if (!FormatCheck.isAccountPwdFormat(strNewPwd)) {
                                    MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_format_accountpwd);
                                } else {
                                    // The confirmation must equal the new password exactly after
                                    // trimming.
                                    if (!strNewPwd.equals(strConfirmPwd)) {
                                        MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_format_pwd_not_match);
                                    } else {

                                        // The dialog stays up until the reset callback dismisses
                                        // it.
                                        showWaitPd(R.string.cn_server_reset_accountpwd);

                                        // 重置账号密码
                                        ResetPasswdRequest request = new ResetPasswdRequest(mUserId, strVerifyCode, strNewPwd);

                                        AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                                            @Override
                                            public void onResponse(ResponseBase resp) {
                                                // Dismissing first closes the dialog on every
                                                // outcome, including a null response.
                                                cancelWaitPd();
                                                if (resp == null) {
                                                    Log.e(TAG, "failed to get response");
                                                } else {
                                                    ResetPasswdResponse resetpasswd_code_response = (ResetPasswdResponse) resp;
                                                    if (resetpasswd_code_response.getIsSuccess()) {
                                                        // 重置账号密码成功
                                                        MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, R.string.cn_server_resetpwd_success);
                                                        // The global user fields are set before
                                                        // LoginActivity starts. UserName is given the phone
                                                        // number.
                                                        GlobalParameter.UserId = mUserId;
                                                        GlobalParameter.UserName = mPhoneNum;
                                                        // 跳转到登录页面,并把重置好的用户名传过去
                                                        Intent intent = new Intent(ResetPwdStep2Activity.this, LoginActivity.class);
                                                        // 清空任务栈，让登录页面成为新的栈底
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        // The phone number stored in
                                                        // GlobalParameter.UserName is passed under
                                                        // "last_login_username".
                                                        intent.putExtra("last_login_username", GlobalParameter.UserName);
                                                        startActivity(intent);
                                                    } else {
                                                        MsgBoxUtil.ShowCustomToast(ResetPwdStep2Activity.this, resetpasswd_code_response.getResultMsg());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The dialog is built once and cannot be dismissed by touching outside it. Its message is
     * reset on each call.
     */
    private void showWaitPd(int ResID) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(ResetPwdStep2Activity.this);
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

    /**
     * Hides the obtain link and shows the countdown text before the timer starts, so the first
     * tick has a visible view to update.
     */
    private void startCountDown() {
        mObtainVerify.setVisibility(View.INVISIBLE);
        mCountDown.setVisibility(View.VISIBLE);
        mCountDownTimer.start();
    }

    /**
     * Restores the same view state that MyCount.onFinish sets, for use when a code request fails.
     */
    private void cancelCountDown() {
        mObtainVerify.setVisibility(View.VISIBLE);
        mCountDown.setVisibility(View.INVISIBLE);
        mCountDown.setText("");
    }

}
