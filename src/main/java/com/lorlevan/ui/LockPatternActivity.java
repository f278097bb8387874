/*
 * Shows a nine-dot lock pattern screen that, depending on the "intent_mode" extra, checks the
 * stored pattern, records a new one, replaces it or turns it off. onCreate reads the user's stored
 * pattern string from LSTO and turns it into a list of digits. It hands that list and one of two
 * callbacks to LockPatternView. The verify callback compares each drawing with the stored pattern
 * and, in change mode, swaps itself for the create callback, which asks for the same pattern twice
 * before saving it as a digit string. mMode, mLoginVerifyCount and the preview dots are shared
 * state between the callbacks, and the "other account" link logs out and returns to the login
 * screen.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UserLogoutRequestV2;
import com.lorlevan.api.UserLogoutResponseV2;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.LockPatternView;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class LockPatternActivity extends Activity {
    private static final String TAG = "LockPatternActivity";

    private LinearLayout mBack;
    private TextView mTitle;
    private TextView mTipMsg;
    private TextView mChangeUser;
    private ImageView mUserImg;
    private STOData.LockPatternInfo patternInfo;
    private RelativeLayout mTitleBar;
    private TableLayout mDotTable;
    /**
     * Nine preview dots indexed 0 to 8, the same indices as the digits in a stored pattern; the
     * create callback colours the entries named by the first drawing and resets all nine on a
     * mismatch.
     */
    private ImageView[] mDotList;

    /**
     * One of "mode_verify", "mode_create", "mode_change" or "mode_cancel", read from the intent;
     * the verify callback rewrites it to "mode_create" once the old pattern is confirmed in change
     * mode, so later checks in the create callback see the new value.
     */
    private String mMode = null;
    private String mFrom = null; // "from_settings", "from_login", "from_register", "from_backgrd"
    private LockPatternView mLockPatternView;
    /**
     * Grows on every wrong drawing in every mode, but only verify mode reads it; it is set back to
     * 0 only when a successful verify opens MainActivity.
     */
    private int mLoginVerifyCount = 0;
    /**
     * Stored pattern as dot indices, e.g. the string "0258" becomes [0, 2, 5, 8]; LockPatternView
     * receives it as the pattern to compare against.
     */
    private List<Integer> mRightPattern = new ArrayList<Integer>();
    /**
     * Built during construction with only a weak reference to this activity, so a queued message
     * does not keep the activity alive.
     */
    private Handler mSetNullTagHandler = new SetNullTagHandler(this);

    /**
     * Must run after setContentView, because findViewById searches the inflated layout;
     * mOnClickListener is already set here, since all field initializers run when the activity is
     * constructed, before onCreate.
     */
    private void initwidget() {
        mTitleBar = (RelativeLayout) this.findViewById(R.id.lockpatterTitleBar);
        mBack = (LinearLayout) this.findViewById(R.id.lockpatternBack);
        mBack.setOnClickListener(mOnClickListener);
        mTitle = (TextView) this.findViewById(R.id.lockpatternTitle);
        mLockPatternView = (LockPatternView) this.findViewById(R.id.lockPatternView);
        mChangeUser = (TextView) this.findViewById(R.id.otherAccount);
        mChangeUser.setOnClickListener(mOnClickListener);
        mTipMsg = (TextView) this.findViewById(R.id.lockpatternTipMsg);
        mUserImg = (ImageView) this.findViewById(R.id.lockpatternUserImg);
        mDotTable = (TableLayout) this.findViewById(R.id.dotTable);
        // Size 9 matches the 3 by 3 grid; the reset loop in the create callback also assumes
        // exactly nine entries.
        mDotList = new ImageView[9];
        mDotList[0] = (ImageView)this.findViewById(R.id.patternPreview0);
        mDotList[1] = (ImageView)this.findViewById(R.id.patternPreview1);
        mDotList[2] = (ImageView)this.findViewById(R.id.patternPreview2);
        mDotList[3] = (ImageView)this.findViewById(R.id.patternPreview3);
        mDotList[4] = (ImageView)this.findViewById(R.id.patternPreview4);
        mDotList[5] = (ImageView)this.findViewById(R.id.patternPreview5);
        mDotList[6] = (ImageView)this.findViewById(R.id.patternPreview6);
        mDotList[7] = (ImageView)this.findViewById(R.id.patternPreview7);
        mDotList[8] = (ImageView)this.findViewById(R.id.patternPreview8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lockpattern);
        initwidget();
        patternInfo = new STOData.LockPatternInfo();
        // Both extras are read without a fallback; mMode is later used with equals, so the
        // starting intent has to carry "intent_mode".
        mMode = getIntent().getExtras().getString("intent_mode");
        mFrom = getIntent().getExtras().getString("intent_from");
        // Each character of the stored string is one dot index for the user in
        // GlobalParameter.UserId.
        String user_pattern = LSTO.GetInstance().getLockPatternInfo(GlobalParameter.UserId).lockPattern;
        // Only logs here; onCreate carries on with the same value.
        if(user_pattern == null || user_pattern.isEmpty())
        {
            Log.e(TAG, "invalid user pattern.");
        }
        // Verify mode hides the title bar and preview dots and shows the user image plus the link
        // to switch accounts.
        if(mMode.equals("mode_verify")) {
            mTitleBar.setVisibility(View.INVISIBLE);
            mDotTable.setVisibility(View.GONE);
            mUserImg.setVisibility(View.VISIBLE);
            mTipMsg.setVisibility(View.VISIBLE);
            mTipMsg.setText(R.string.cn_lpa_input_pattern);
            mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_mainblue));
            mChangeUser.setVisibility(View.VISIBLE);
            mRightPattern.clear();
            // Parses one character at a time, e.g. "0478" gives 0, 4, 7, 8; a non-digit character
            // makes parseInt throw NumberFormatException.
            for (int i= 0; i<user_pattern.length(); ++i) {
                mRightPattern.add(Integer.parseInt(user_pattern.substring(i, i+1)));
            }
            mLockPatternView.setRightPattern(mRightPattern);
            mLockPatternView.setPatternCallback(mVerifyCallback);
        }
        else if(mMode.equals("mode_create")) {
            if (mFrom.equals("from_login") || mFrom.equals("from_register")) {
                mBack.setVisibility(View.INVISIBLE);
            } else {
                mBack.setVisibility(View.VISIBLE);
            }
            mTitleBar.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.INVISIBLE);
            mTitle.setText(R.string.cn_lpa_set_pattern);
            mDotTable.setVisibility(View.VISIBLE);
            mUserImg.setVisibility(View.GONE);
            mTipMsg.setVisibility(View.VISIBLE);
            mTipMsg.setText(R.string.cn_lpa_input_new_pattern);
            mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
            mChangeUser.setVisibility(View.INVISIBLE);
            // No expected pattern is given to the view in this mode; the create callback supplies
            // one after the first drawing.
            mLockPatternView.setPatternCallback(mCreateCallback);
        }
        else if(mMode.equals("mode_change")) {
            mTitleBar.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
            mTitle.setText(R.string.cn_lpa_change_pattern);
            mDotTable.setVisibility(View.INVISIBLE);
            mUserImg.setVisibility(View.GONE);
            mTipMsg.setVisibility(View.VISIBLE);
            mTipMsg.setText(R.string.cn_lpa_input_oldpattern);
            mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
            mChangeUser.setVisibility(View.INVISIBLE);
            mRightPattern.clear();
            for (int i= 0; i<user_pattern.length(); ++i) {
                mRightPattern.add(Integer.parseInt(user_pattern.substring(i, i+1)));
            }
            mLockPatternView.setRightPattern(mRightPattern);
            mLockPatternView.setPatternCallback(mVerifyCallback);
        }
        else if(mMode.equals("mode_cancel")) {
            mTitleBar.setVisibility(View.VISIBLE);
            mBack.setVisibility(View.VISIBLE);
            mTitle.setText(R.string.cn_lpa_cancel_pattern);
            mDotTable.setVisibility(View.INVISIBLE);
            mUserImg.setVisibility(View.GONE);
            mTipMsg.setVisibility(View.VISIBLE);
            mTipMsg.setText(R.string.cn_lpa_input_oldpattern);
            mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
            mChangeUser.setVisibility(View.INVISIBLE);
            mTitle.setText(R.string.cn_lpa_input_oldpattern);
            mRightPattern.clear();
            for (int i= 0; i<user_pattern.length(); ++i) {
                mRightPattern.add(Integer.parseInt(user_pattern.substring(i, i+1)));
            }
            mLockPatternView.setRightPattern(mRightPattern);
            mLockPatternView.setPatternCallback(mVerifyCallback);
        }
    }

	/**
	 * Shared by the back button and the "other account" link; other view ids fall through to
	 * default and do nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
                case R.id.lockpatternBack:
                    onBackPressed();
                    break;

                case R.id.otherAccount:
                {
                    // Server logout and tag clearing run only with a network; the local logout and
                    // the jump to login below run in every case.
                    if (NetWork.isNetworkAvailable(LockPatternActivity.this)) {
                        // May return null or an empty string when no registration id is cached or
                        // available.
                        String strMobileId = getJPushRegId();
                        UserLogoutRequestV2 request = new UserLogoutRequestV2(GlobalParameter.UserId, strMobileId);
                        // Runs in the background and only logs the outcome; the login screen is
                        // started below without waiting for this response.
                        AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback(){
                            @Override
                            public void onResponse(ResponseBase resp) {
                                if(resp == null) {
                                    Log.e(TAG, "user logout to server failed to get response");
                                }
                                else {
                                    // The cast relies on the response matching the
                                    // UserLogoutRequestV2 sent above.
                                    UserLogoutResponseV2 response = (UserLogoutResponseV2)resp;
                                    if(response.getIsSuccess()) {
                                        Log.d(TAG, "user logout to server success");
                                    }
                                    else {
                                        Log.e(TAG, "user logout to server failed");
                                    }
                                }
                            }
                        });

                        // The tag reset goes through mSetNullTagHandler, whose message is handled
                        // on the looper it was created on, the main thread that constructed this
                        // activity.
                        if(JPushInterface.getConnectionState(LockPatternActivity.this)) {
                            mSetNullTagHandler.sendEmptyMessage(0);
                        }
                        else {
                            Log.e(TAG, "no network or jpush disconnect, so cannot set null tags for this user");
                        }
                    }

                    // The stored login flag and the global id and state are cleared only when the
                    // user is marked logged in; GlobalParameter.UserName is left alone so the
                    // login screen can be given the last user name.
                    STOData.UserInfo userInfo = LSTO.GetInstance().getUserInfo();
                    boolean loginState = userInfo.userLoginState;
                    if(loginState) {
                        userInfo.userLoginState = false;
                        LSTO.GetInstance().setUserInfo(userInfo);
                        GlobalParameter.UserId = null;
                        GlobalParameter.LoginState = false;
                    }
                    Intent intent = new Intent(LockPatternActivity.this, LoginActivity.class);
                    intent.putExtra("last_login_username", GlobalParameter.UserName);
                    // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so
                    // back cannot return to the lock screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;

                default:
					break;
			}
		}
	};

    /**
     * LockPatternView calls this with the drawn dots and the expected list it holds; List.equals
     * checks order too, so [0, 1, 2] does not match [2, 1, 0].
     */
    private LockPatternView.PatternCallback mVerifyCallback = new LockPatternView.PatternCallback() {
        @Override
        public void onPatternFinished(List<Integer> pattern, List<Integer> rightPattern) {
            if(pattern.equals(rightPattern)) {
                if (mMode.equals("mode_verify")) {
                    // Started when the app returns from the background: finishing simply uncovers
                    // the activity below.
                    if(mFrom != null && mFrom.equals("from_backgrd")) {
                        finish();
                    }
                    else {
                        if (NetWork.isNetworkAvailable(LockPatternActivity.this)) {
                        }
                        Intent intent = new Intent(LockPatternActivity.this, MainActivity.class);
                        // Otherwise MainActivity opens as the only activity in a fresh task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        mLoginVerifyCount = 0;
                    }
                } else if (mMode.equals("mode_change")) {
                    showAlert(R.string.cn_lpa_verify_success_text);
                    mTitleBar.setVisibility(View.VISIBLE);
                    mBack.setVisibility(View.VISIBLE);
                    mTitle.setText(R.string.cn_lpa_change_pattern);
                    mDotTable.setVisibility(View.VISIBLE);
                    mUserImg.setVisibility(View.GONE);
                    mTipMsg.setVisibility(View.VISIBLE);
                    mTipMsg.setText(R.string.cn_lpa_input_new_pattern);
                    mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
                    mLockPatternView.setRightPattern(null);
                    mMode = "mode_create";
                    mLockPatternView.setPatternCallback(mCreateCallback);
                }
                else if(mMode.equals("mode_cancel")) {
                    mLockPatternView.setRightPattern(null);
                    patternInfo.enablePattern = false;
                    patternInfo.lockPattern = "";
                    LSTO.GetInstance().setLockPatternInfo(GlobalParameter.UserId, patternInfo);
                    Intent intent = new Intent(LockPatternActivity.this, ModifyLockPatternActivity.class);
                    intent.putExtra("lockpattern_switcher", false);
                    setResult(91, intent);
                    finish();
                }
            } else {
                // Trace for verify mode: first miss gives 1 and the two-left tip, second gives 2
                // and the one-left tip, third gives 3 and takes the else branch.
                ++mLoginVerifyCount;
                if(mMode.equals("mode_verify")) {
                    if (mLoginVerifyCount <= 2) {
                        mTipMsg.setVisibility(View.VISIBLE);
                        if (mLoginVerifyCount == 1) {
                            mTipMsg.setText(R.string.cn_lpa_verify_left2times);
                            mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_mainblue));
                        } else if (mLoginVerifyCount == 2) {
                            mTipMsg.setText(R.string.cn_lpa_verify_left1times);
                            mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_mainblue));
                        }
                    }
                    else {
                        // too many failures: drop the stored pattern and force a fresh login
                        patternInfo.enablePattern = true;
                        // enablePattern is set true, so the saved record keeps the feature
                        // switched on while its pattern string is empty.
                        patternInfo.lockPattern = "";
                        GlobalParameter.LoginState = false;
                        LSTO.GetInstance().setLockPatternInfo(GlobalParameter.UserId, patternInfo);
                        // The login screen opens in a cleared task with the last user name passed
                        // along, as the other-account path does.
                        Intent intent = new Intent(LockPatternActivity.this, LoginActivity.class);
                        intent.putExtra("last_login_username", GlobalParameter.UserName);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
                else {
                    // Change and cancel modes have no attempt limit; each miss only shows a toast
                    // and the user may draw again.
                    MsgBoxUtil.ShowCustomToast(LockPatternActivity.this, R.string.cn_lpa_verify_fail);
                }
            }
        }
    };

    /**
     * Two-phase state: mHistoryPattern null means the next drawing is the first one, and non-null
     * holds the first drawing awaiting confirmation; it lives in this callback object for the life
     * of the activity.
     */
    private LockPatternView.PatternCallback mCreateCallback = new LockPatternView.PatternCallback() {
        private List<Integer> mHistoryPattern = null;
        @Override
        public void onPatternFinished(List<Integer> pattern, List<Integer> rightPattern) {
            if (mHistoryPattern == null) {
                mTitleBar.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.VISIBLE);
                if(mMode.equals("mode_create")) {
                    mTitle.setText(R.string.cn_lpa_set_pattern);
                }
                else if(mMode.equals("mode_change")) {
                    mTitle.setText(R.string.cn_lpa_change_pattern);
                }
                mDotTable.setVisibility(View.VISIBLE);
                mUserImg.setVisibility(View.GONE);
                mTipMsg.setVisibility(View.VISIBLE);
                mTipMsg.setText(R.string.cn_lpa_confirm_pattern);
                mTipMsg.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
                // A drawing of fewer than 4 dots is rejected with an alert and mHistoryPattern
                // stays null, so a 3-dot drawing leaves the user on the first step.
                if(pattern.size()<4) {
                    if(mMode.equals("mode_create")) {
                        mTitle.setText(R.string.cn_lpa_set_pattern);
                    }
                    else if(mMode.equals("mode_change")) {
                        mTitle.setText(R.string.cn_lpa_change_pattern);
                    }
                    mTipMsg.setText(R.string.cn_lpa_input_new_pattern);
                    showAlert(R.string.cn_lpa_point_size);
                }
                else {
                    // The drawing is copied before being kept, then given to the view as the
                    // expected pattern for the confirmation drawing.
                    mHistoryPattern = new ArrayList<Integer>(pattern);
                    mLockPatternView.setRightPattern(mHistoryPattern);
                    if (mHistoryPattern != null) {
                        int size = mHistoryPattern.size();
                        if (size != 0) {
                            // show now the choosed dot.
                            for (int i = 0; i < size; ++i) {
                                int choosenDot = mHistoryPattern.get(i);
                                // Colours the preview dot whose index matches each chosen dot, so
                                // the user can see the first drawing while confirming it.
                                mDotList[choosenDot].setImageResource(R.drawable.ic_point_blue);
                                if (choosenDot < 0 || choosenDot > 8)
                                    Log.e(TAG, "incorrect dot index");
                            }
                        }
                    }
                }
            } else {
                if (mHistoryPattern.equals(pattern)) {
                    // Appends each index as text, e.g. [0, 4, 8, 5] becomes "0485"; indices 0 to 8
                    // are single digits, so onCreate can parse the string back one character per
                    // dot.
                    StringBuffer buf_user_pattern = new StringBuffer();
                    for (int i = 0; i < pattern.size(); ++i) {
                        buf_user_pattern.append(pattern.get(i));
                    }
                    patternInfo.enablePattern = true;
                    patternInfo.lockPattern = buf_user_pattern.toString();
                    LSTO.GetInstance().setLockPatternInfo(GlobalParameter.UserId, patternInfo);
                    MsgBoxUtil.ShowCustomToast(getApplication(), R.string.cn_lpa_set_success);
                    // These branches finish the activity after saving; in the change flow mMode is
                    // already "mode_create" by this point, so that flow continues in the branch
                    // below.
                    if(mMode.equals("mode_change") || mMode.equals("mode_cancel")) {
                        finish();
                    }
                    else if(mMode.equals("mode_create")) {
                        // From settings, the result code 91 with "lockpattern_switcher" true
                        // reports that the pattern is now on.
                        if(mFrom.equals("from_settings")) {
                            MsgBoxUtil.ShowCustomToast(LockPatternActivity.this, R.string.cn_lpa_set_success);
                            Intent intent = new Intent(LockPatternActivity.this, ModifyLockPatternActivity.class);
                            intent.putExtra("lockpattern_switcher", true);
                            setResult(91, intent);
                            finish();
                        }
                        else if(mFrom.equals("from_login") || mFrom.equals("from_register")){
                            Intent intent = new Intent();
                            intent.setClass(LockPatternActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            MsgBoxUtil.ShowCustomToast(LockPatternActivity.this, R.string.cn_lpa_set_success);
                        }
                    }
                } else {
                    if(mMode.equals("mode_create")) {
                        mTipMsg.setText(R.string.cn_lpa_set_pattern);
                    }
                    else if(mMode.equals("mode_change")) {
                        mTitle.setText(R.string.cn_lpa_change_pattern);
                    }
                    mTipMsg.setText(R.string.cn_lpa_input_new_pattern);
                    mHistoryPattern = null;
                    mLockPatternView.setRightPattern(null);
                    for (int i=0; i<9; ++i)
                        mDotList[i].setImageResource(R.drawable.ic_circle_blue);
                    showAlert(R.string.cn_lpa_pattern_notmatch);
                }
            }
        }
    };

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
     * Shows the string resource as a message in a dialog with no buttons; the dialog closes when
     * the user touches outside it.
     */
    private void showAlert(int alertId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
        builder.setMessage(alertId);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Returns the registration id cached in LSTO; when it is empty, the id from JPushInterface is
     * used instead and cached if it is non-empty. The result is null when LSTO has no instance.
     */
    private String getJPushRegId() {
        String jpush_regid = null;
        if(LSTO.GetInstance() != null) {
            STOData.JPushRegId regid = LSTO.GetInstance().getJPushRegId();
            jpush_regid = regid.jpush_regid;
            if(jpush_regid == null || jpush_regid.isEmpty()) {
                jpush_regid = JPushInterface.getRegistrationID(this);
                if(jpush_regid != null && !jpush_regid.isEmpty()) {
                    regid.jpush_regid = jpush_regid;
                    LSTO.GetInstance().setJPushRegId(regid);
                }
            }
        }
        return jpush_regid;
    }

    /**
     * Static nested class, so it keeps no hidden reference to the activity, only the weak one
     * below.
     */
    private static class SetNullTagHandler extends Handler {
        WeakReference<LockPatternActivity> mControlActivityRef;

        SetNullTagHandler(LockPatternActivity activity) {
            mControlActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final LockPatternActivity mRef = mControlActivityRef.get();
            // Sends an empty tag set for this device; the callback only logs, with code 0 treated
            // as success and any other code logged as a failure.
            Set<String> mNullTag = new TreeSet<>();
            JPushInterface.setTags(mRef, mNullTag, new TagAliasCallback(){
                @Override
                public void gotResult(int code, String alias, Set<String> tags) {
                    switch(code) {
                        case 0:
                            break;
                        default:
                            Log.e(TAG, "set Null tags failed, code = "+code);
                            break;
                    }
                }
            });
        }
    }
}
