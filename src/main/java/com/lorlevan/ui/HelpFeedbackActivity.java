/*
 * Offers a help and feedback screen with four clickable views: a back row, a row that opens
 * UseHelpActivity, a row that opens the dialer, and a form whose title and content are sent to the
 * server. One shared listener, attached in widgetInit, dispatches on the clicked view's id. A
 * submission is validated in the listener, then checked for network and login in
 * requestServertoCommnit, then sent as an asynchronous request whose callback updates the form.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorlevan.api.HelpFeedbackRequest;
import com.lorlevan.api.HelpFeedbackResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

/**
 * 帮助和反馈
 *
 */
public class HelpFeedbackActivity extends Activity {
    private final static String TAG = "HelpFeedbackActivity";
    private LinearLayout mBack;
    private LinearLayout mCommonProblem;
    private LinearLayout mServicePhone;
    private EditText mFeedbackTitle;
    private EditText mFeedbackContent;
    private Button mCommit;

    /**
     * Any id not matched falls to default and does nothing.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.helpfbBack:
                    onBackPressed();
                    break;
                case R.id.helpfbCommonProblem:

                    // Without a network the toast is shown and the break skips opening the help
                    // page.
                    if (!NetWork.isNetworkAvailable(HelpFeedbackActivity.this)) {
                        MsgBoxUtil.ShowCustomToast(HelpFeedbackActivity.this, R.string.cn_network_open);
                        break;
                    }

                    Intent it = new Intent(HelpFeedbackActivity.this, UseHelpActivity.class);
                    startActivity(it);
                    break;
                case R.id.helpfbServicePhone:
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call, so no call permission is needed.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000")));
                    break;
                case R.id.helpfbCommit: {
                    String strTitle = mFeedbackTitle.getText().toString();
                    String strContent = mFeedbackContent.getText().toString();
                    // The title is checked first, so with both fields empty only the missing-title
                    // toast appears. Text made only of spaces is not empty and passes.
                    if ((strTitle == null) || strTitle.isEmpty()) {
                        MsgBoxUtil.ShowCustomToast(HelpFeedbackActivity.this, R.string.cn_up_advice_commit_notitle);
                    } else if ((strContent == null) || strContent.isEmpty()) {
                        MsgBoxUtil.ShowCustomToast(HelpFeedbackActivity.this, R.string.cn_up_advice_commit_nocomment);
                    } else {
                        requestServertoCommnit(strTitle, strContent);
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    private void widgetInit() {
        mBack = (LinearLayout) findViewById(R.id.helpfbBack);
        mCommonProblem = (LinearLayout) findViewById(R.id.helpfbCommonProblem);
        mServicePhone = (LinearLayout) findViewById(R.id.helpfbServicePhone);
        mFeedbackTitle = (EditText) findViewById(R.id.helpfbFeebackTitle);
        mFeedbackContent = (EditText) findViewById(R.id.helpfbFeebackContent);
        mCommit = (Button) findViewById(R.id.helpfbCommit);

        mBack.setOnClickListener(mOnClickListener);
        mCommonProblem.setOnClickListener(mOnClickListener);
        mServicePhone.setOnClickListener(mOnClickListener);
        mCommit.setOnClickListener(mOnClickListener);
    }

    /**
     * The commit branch does not check the network before calling this method. Without a network
     * here, the error is logged, a toast is shown and nothing is sent.
     */
    private void requestServertoCommnit(String title, String content) {
        if (!NetWork.isNetworkAvailable(this)) {
            Log.e(TAG, "network not available");
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_network_open);
            return;
        }

        /* 未登录则不提交 */
        if ((GlobalParameter.UserId == null) || (GlobalParameter.LoginState == false)) {
            // This path shows no toast and writes no log, and the entered text stays in the
            // fields.
            return;
        }

        /* 提交反馈内容 */
        HelpFeedbackRequest request = new HelpFeedbackRequest(GlobalParameter.UserId, title, content);
        AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
            @Override
            public void onResponse(ResponseBase resp) {
                // A null response is only logged; no message is shown to the user.
                if (resp == null) {
                    Log.e(TAG, "failed to get response");
                } else {
                    // The cast relies on AsyncTaskManager returning a HelpFeedbackResponse for a
                    // HelpFeedbackRequest.
                    HelpFeedbackResponse response = (HelpFeedbackResponse) resp;
                    if (response.getIsSuccess()) {
                        // Clearing both fields means a second tap on commit stops at the
                        // empty-title check instead of resending the same feedback.
                        mFeedbackTitle.setText("");
                        mFeedbackContent.setText("");
                        MsgBoxUtil.ShowCustomToast(HelpFeedbackActivity.this, R.string.cn_rra_commit_success);
                    } else {
                        // On failure the form keeps its text and the server's result message is
                        // shown instead of a fixed string.
                        MsgBoxUtil.ShowCustomToast(HelpFeedbackActivity.this, response.getResultMsg());
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpfeedback);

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
}
