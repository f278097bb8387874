/*
 * Signs a user in with a phone number or email and a password, or through WeChat or Weibo
 * authorization, then sets up per-user local state before moving on. Each path sends a request
 * through AsyncTaskManager, and on success its callback copies the returned user id into
 * GlobalParameter. The callback then derives a key from the server salt and a password, which is
 * the typed one or, for third-party logins, one computed from the user id, and stores it through
 * LSTO. Password login continues either to LoginVerifyActivity or to onLoginSuccess, which records
 * the user, creates per-user tables, saves any held push message and opens the pattern-lock or
 * main screen. WeChat results arrive through a broadcast receiver registered in onCreate and
 * unregistered in onDestroy, while Weibo results come back through onActivityResult to the
 * SsoHandler. One progress dialog is shared by all paths.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.ThirdPartUserLoginResponseV2;
import com.lorlevan.api.UserLoginRequestV2;
import com.lorlevan.api.UserLoginResponseV2;
import com.lorlevan.api.WbUserLoginRequestV2;
import com.lorlevan.api.WxUserLoginRequestV2;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.DBManager;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.JPushUtil;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.SecureMessage;
import com.lorlevan.utils.SerializableInterface;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";

    /**
     * The WeChat auth broadcast must use this action and this extra key, because the receiver
     * reacts only to this action and reads the authorization code from this extra.
     */
    public static final String INTENT_ACTION_WXLOGIN = "wx_login";
    public static final String INTENT_EXTRA_WXCODE = "wx_code";

    /**
     * Tags handed to TextWitcherListener so each instance knows which field it watches and which
     * clear button it toggles.
     */
    private static final int ET_TYPE_NAME = 0; // 用户名
    private static final int ET_TYPE_PASSWORD = 1; // 密码

    private ProgressDialog mProgressDialog = null;
    /**
     * Holds a push notification bundle from the "unsavedmsg" extra until login succeeds, because
     * saving it needs the per-user message table that onLoginSuccess creates first.
     */
    private Bundle mUnSavedMsgBundle = null;  //用于记录本地未保存的极光通知消息

    private WxAuthFinishReceiver setWxAuthFinishReceiver;
    private IntentFilter wxAuthFilter;

    private TextView mVersionName;
    private LinearLayout mBack;  //返回
    private EditText mUserName;  //用户名
    private ImageButton mClearName;  //清除用户名
    private EditText mPassword;  //密码
    private Button mClearPwd;  //清除密码
    private ImageButton mDisplayPwd;  //显示密码
    private TextView mRegister;  //注册
    private TextView mForgetPwd;  //忘记密码
    private Button mLoginButton;  //登录按钮
    private ImageButton mWxLogin; //微信登录
    private ImageButton mWbLogin; //微博登录

    /**
     * Id from the last successful login of any kind. setLastUserInfo reads it, so each login
     * callback sets it before calling onLoginSuccess.
     */
    private String mReturnedUserId;
    /**
     * Whether the password is currently shown in plain text; flipped on each tap of the
     * display-password button.
     */
    private boolean isShowPwd = false;

    /**
     * A single listener is shared by every clickable widget and dispatches on the view id.
     */
    private View.OnClickListener mLoginClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            switch(v.getId()){
                //返回
                case R.id.loginBack:
                    onBackPressed();
                    break;
                //清除用户名
                case R.id.loginClearName:
                    mUserName.setText(null);
                    break;
                //清除密码
                case R.id.loginClearPwd:
                    mPassword.setText(null);
                    break;
                //显示密码
                case R.id.loginDisplayPwd:
                    if(isShowPwd == true){
                        isShowPwd = false;
                        mDisplayPwd.setImageResource(R.drawable.ic_pwd_hide);
                        // Restoring the text class with the password variation masks the
                        // characters again.
                        mPassword.setInputType(
                                InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD);

                        // Moves the cursor back to the end of the text after the input type
                        // change, so further typing appends.
                        Editable etable = mPassword.getText();
                        Selection.setSelection(etable, etable.length());
                    }
                    else{
                        isShowPwd = true;
                        mDisplayPwd.setImageResource(R.drawable.ic_pwd_show);
                        // The visible-password variation shows the characters while the field
                        // still holds the same text.
                        mPassword.setInputType(
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                        Editable etable = mPassword.getText();
                        Selection.setSelection(etable, etable.length());
                    }
                    break;
                //注册
                case R.id.loginRegister:
                    Intent start_register_intent = new Intent(
                        LoginActivity.this, RegisterActivity.class);
                    // Request code 30 is matched in onActivityResult together with result code 31
                    // to read back the registered phone number.
                    startActivityForResult(start_register_intent, 30);
                    break;
                //忘记密码
                case R.id.loginForgetPwd:
                    Intent start_reset_intent = new Intent(
                        LoginActivity.this, ResetPwdActivity.class);
                    startActivity(start_reset_intent);
                    break;
                //登录
                case R.id.loginButton:
                    // The network check runs first, so an offline device gets only a toast and no
                    // request or dialog.
                    if(!NetWork.isNetworkAvailable(LoginActivity.this)){
                        MsgBoxUtil.ShowCustomToast(LoginActivity.this,
                                R.string.cn_network_open);
                        break;
                    }
                    // Both values are trimmed, so leading and trailing spaces are dropped from the
                    // password before it is checked and before the key is derived from it.
                    final String strUserName = mUserName.getText().toString().trim();
                    final String strPasswd = mPassword.getText().toString().trim();

                    // The registration id goes with the login request and on to
                    // LoginVerifyActivity. It is an empty string when LSTO has no instance.
                    final String strJPushRegId = getJPushRegId();
                    Log.d(TAG, "JPushRegId = " + strJPushRegId);

                    // The account name is rejected only when it matches neither the phone-number
                    // nor the email format.
                    if (FormatCheck.isPhoneNumFormat(strUserName) == false &&
                        FormatCheck.isEmailFormat(strUserName) == false) {
                        MsgBoxUtil.ShowCustomToast(LoginActivity.this,
                                R.string.cn_format_accountname);
                        break;
                    }

                    if (!FormatCheck.isAccountPwdFormat(strPasswd)) {
                        MsgBoxUtil.ShowCustomToast(LoginActivity.this,
                                R.string.cn_format_accountpwd);
                        break;
                    }

                    // The dialog cannot be dismissed by touching outside it. The response callback
                    // dismisses it as its first step.
                    showWaitPd(R.string.cn_la_loging, false);
                    UserLoginRequestV2 request =
                        new UserLoginRequestV2(strUserName, strPasswd, strJPushRegId);

                    AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                        @Override
                        public void onResponse(ResponseBase resp) {
                            // The dialog is dismissed and the password field cleared on every
                            // response, including a null one and a failed one, so each new attempt
                            // needs the password typed again.
                            cancelWaitPd();
                            mPassword.setText(null);

                            // A null response means no server answer arrived; it is only logged,
                            // with no message to the user.
                            if (resp == null) {
                                Log.e(TAG, "failed to get response");
                                return;
                            }

                            // The cast relies on AsyncTaskManager returning the response type that
                            // matches a UserLoginRequestV2.
                            UserLoginResponseV2 user_login_response =
                                (UserLoginResponseV2) resp;

                            if(user_login_response.getIsSuccess()){
                                // The globals are set before saveKeytoLSTO because it looks up the
                                // key record by GlobalParameter.UserId.
                                mReturnedUserId = user_login_response.getData();

                                GlobalParameter.UserId = mReturnedUserId;
                                GlobalParameter.UserName = strUserName;

                                String salt = user_login_response.getSalt();
                                // The key comes from the server's salt and the trimmed password
                                // the user typed, and is stored as mKeyRemoteSend for this user.
                                String key = SecureMessage.calculateKey(salt, strPasswd);
                                saveKeytoLSTO(key);

                                // A mobile-validate value of 0 sends the user to the verification
                                // screen with the user id, account name and registration id, and
                                // this activity does not call onLoginSuccess in that branch. Any
                                // other value counts as validated and finishes login here.
                                if(user_login_response.getMobileValidate() == 0){
                                    // 跳转到登录后的验证页
                                    Intent intent = new Intent(
                                        LoginActivity.this, LoginVerifyActivity.class);

                                    intent.putExtra("server_userinfo_userid", user_login_response.getData());
                                    intent.putExtra("server_userinfo_phonenum", strUserName);
                                    intent.putExtra("jpush_registration_id", strJPushRegId);

                                    startActivity(intent);
                                }
                                else{
                                    MsgBoxUtil.ShowCustomToast(LoginActivity.this,
                                            R.string.cn_server_login_success);

                                    // User type 0 marks a password login; the WeChat path passes 1
                                    // and the Weibo path passes 2.
                                    onLoginSuccess(0);
                                }
                            }
                            else{
                                // On failure, the server's own result message is shown as is.
                                MsgBoxUtil.ShowCustomToast(LoginActivity.this,
                                    user_login_response.getResultMsg());
                            }
                        }
                    });

                    break;
                //微博
                case R.id.loginWebo:
                    // The dialog appears at once and wbLogin runs 1000 ms later on the thread that
                    // created the Handler. The Weibo auth listener dismisses the dialog on every
                    // outcome.
                    showWaitPd(R.string.cn_la_thirdpart_auth_connecting, false);
                    Handler wb_handler = new Handler();
                    wb_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wbLogin();
                        }
                    }, 1000);
                    break;
                //微信
                case R.id.loginWeChat:
                    // Same delayed start for WeChat. wxLogin dismisses the dialog in both of its
                    // branches, because the actual result arrives later by broadcast.
                    showWaitPd(R.string.cn_la_thirdpart_auth_connecting, false);
                    Handler wechat_handler = new Handler();
                    wechat_handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            wxLogin();
                        }
                    }, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * One instance is attached to each field, and the type fixed at construction decides which
     * clear button the text changes drive.
     */
    private class TextWitcherListener implements TextWatcher {
        private int mType = -1;

        public TextWitcherListener(int type) {
            mType = type;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            switch(mType){
            //用户名
            case ET_TYPE_NAME:
                // The clear-name button is visible only while the user-name field holds text.
                if (TextUtils.isEmpty(s)) {
                    mClearName.setVisibility(View.INVISIBLE);
                }
                else{
                    mClearName.setVisibility(View.VISIBLE);
                }
            break;
            //密码
            case ET_TYPE_PASSWORD:
                if (TextUtils.isEmpty(s)) {
                    mClearPwd.setVisibility(View.GONE);
                }
                else{
                    mClearPwd.setVisibility(View.GONE);
                }
            break;
            default:
                break;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /* ==================== Widget Defination ==================== */
    private void initWidget(){
        //版本号
        mVersionName = (TextView) findViewById(R.id.versionName);
        //返回按钮
        mBack = (LinearLayout) findViewById(R.id.loginBack);
        //用户名
        mUserName = (EditText) findViewById(R.id.loginUserName);
        //清除用户名
        mClearName = (ImageButton) findViewById(R.id.loginClearName);
        //密码
        mPassword = (EditText) findViewById(R.id.loginPwd);
        //清除密码
        mClearPwd = (Button) findViewById(R.id.loginClearPwd);
        //显示密码
        mDisplayPwd = (ImageButton) findViewById(R.id.loginDisplayPwd);
        //注册
        mRegister = (TextView) findViewById(R.id.loginRegister);
        //忘记密码
        mForgetPwd = (TextView) findViewById(R.id.loginForgetPwd);
        //登录
        mLoginButton = (Button) findViewById(R.id.loginButton);
        //微信
        mWxLogin = (ImageButton) findViewById(R.id.loginWeChat);
        //微博
        mWbLogin = (ImageButton) findViewById(R.id.loginWebo);
    }

    /**
     * Order matters here: the widgets must be found before listeners are attached and before
     * getLastUserInfo and the intent handling below write into mUserName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_login);
        
        initWidget();
        
        mVersionName.setText("Ver. " + GlobalParameter.Appinfo_Current_Version);
        
        mBack.setOnClickListener(mLoginClickListener);
        mClearName.setOnClickListener(mLoginClickListener);
        mClearPwd.setOnClickListener(mLoginClickListener);
        mDisplayPwd.setOnClickListener(mLoginClickListener);
        mRegister.setOnClickListener(mLoginClickListener);
        mForgetPwd.setOnClickListener(mLoginClickListener);
        mLoginButton.setOnClickListener(mLoginClickListener);
        mWxLogin.setOnClickListener(mLoginClickListener);
        mWbLogin.setOnClickListener(mLoginClickListener);

        mUserName.addTextChangedListener(new TextWitcherListener(ET_TYPE_NAME));
        mPassword.addTextChangedListener(new TextWitcherListener(ET_TYPE_PASSWORD));

        // This may fill the user name from "last_login_username". Later steps in onCreate can
        // overwrite it, so the last write wins.
        getLastUserInfo();

        // wechat auth finish broadcast receiver
        setWxAuthFinishReceiver = new WxAuthFinishReceiver();
        wxAuthFilter = new IntentFilter();
        wxAuthFilter.addAction(INTENT_ACTION_WXLOGIN);
        // On API 33 and up, the receiver is registered as not exported, so only broadcasts sent
        // from within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(setWxAuthFinishReceiver, wxAuthFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(setWxAuthFinishReceiver, wxAuthFilter);
        }

        if (getIntent() != null) {
            Intent intent = getIntent();

            // A "logout_username" extra is used only when it has phone-number format. It replaces
            // any name set by getLastUserInfo and may itself be replaced just below.
            String phoneNum = intent.getStringExtra("logout_username");
            if (phoneNum != null && !phoneNum.isEmpty()) {
                if (FormatCheck.isPhoneNumFormat(phoneNum)) {
                    mUserName.setText(phoneNum);
                }
            }

            STOData.UserInfo user_info = LSTO.GetInstance().getUserInfo();
            // The stored user name is prefilled only for type 0 (password) logins. Third-party
            // logins store the user id as the name, so it is not shown.
            if (user_info.mUserType == 0) {
                mUserName.setText(user_info.UserName);
            }

            String action = intent.getAction();
            // A forced logout from another device shows an alert and marks the user as logged out,
            // both in GlobalParameter and in stored user info.
            if (action != null && action.equals("login_on_other_device")) {
                MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_la_login_otherdevice, true);

                GlobalParameter.LoginState = false;
                if(LSTO.GetInstance() != null){
                    STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                    userinfo.userLoginState = false;
                    LSTO.GetInstance().setUserInfo(userinfo);
                }
            }

            // Only the presence of this extra matters. The dialog's confirm button does nothing
            // beyond closing it.
            if (intent.getStringExtra("userinfo_binded_phone") != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                    this, R.style.dialog_whitebackgrd);

                builder.setTitle("绑定新手机号成功，请重新登陆");
                builder.setPositiveButton(R.string.confirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                        }
                    });

                final Dialog dialog = builder.create();
                dialog.show();
            }
        }
        else {
            // Without an intent, only the stored type-0 user name is prefilled.
            STOData.UserInfo user_info = LSTO.GetInstance().getUserInfo();
            if (user_info.mUserType == 0) {
                mUserName.setText(user_info.UserName);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The password is cleared whenever the activity leaves the foreground.
        mPassword.setText(null);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        if (setWxAuthFinishReceiver != null) {
            unregisterReceiver(setWxAuthFinishReceiver);
        }
    }

    @Override
    public void onBackPressed(){
        //返回主界面
        Intent intent = new Intent(this, MainActivity.class);
        // Starts MainActivity in a fresh task with the old task cleared; the default back handling
        // then finishes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        LoginActivity.super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);

        // 注册页面返回
        if (requestcode == 30 && resultcode == 31) {
            String phone = data.getExtras().getString("registered_phonenum");
            if (!phone.isEmpty()) {
                mUserName.setText(phone);
            }
        } else if(mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestcode, resultcode, data);
        }
    }

    /* ==================== Internal Process ==================== */
    private void onLoginSuccess(int user_type) {
        // Runs first because it reads mReturnedUserId and GlobalParameter.UserName, both of which
        // the login callback set just before.
        setLastUserInfo(user_type);
        
        GlobalParameter.LoginState = true;
        GlobalParameter.UserType = user_type;

        //创建数据表
        if(GlobalParameter.dbmgr == null){
            GlobalParameter.dbmgr = new DBManager(getApplicationContext());
        }

        // The per-user tables are keyed by GlobalParameter.UserId. They must exist before
        // saveMessage writes into the push-message table below.
        GlobalParameter.dbmgr.createStdKeyTable(GlobalParameter.UserId);
        GlobalParameter.dbmgr.createCityListTable(GlobalParameter.UserId);
        GlobalParameter.dbmgr.createLogTable(GlobalParameter.UserId);
        GlobalParameter.dbmgr.createJPushMsgTable(GlobalParameter.UserId);

        //如果本地暂存未保存的未读消息，则保存到数据库
        if(mUnSavedMsgBundle != null){
            // Cleared after saving so the same notification is not stored twice if login runs
            // again.
            saveMessage(mUnSavedMsgBundle);
            mUnSavedMsgBundle = null;
        }

        //创建广告图片信息表
        GlobalParameter.dbmgr.createAdImgInfoTable();

        // The user database name is derived from the hex-string form of the user id.
        CBL.GetInstance().SetupDatabase(
            CBL.getUserDBName(SecureMessage.string2HexString(GlobalParameter.UserId)), null);

        //检测图案密码使能标志
        STOData.LockPatternInfo pattern_info = LSTO.GetInstance().getLockPatternInfo(GlobalParameter.UserId);
        //图案密码使能状态且密码长度小于4，则进行创建
        if(pattern_info.enablePattern && pattern_info.lockPattern.length() < 4){
            // Create mode opens when pattern lock is enabled but the stored pattern is shorter
            // than 4 characters. For example, enabled with an empty pattern opens create mode,
            // while enabled with a 4-character pattern goes to the main page.
            toLockPatternActivity("mode_create");
        }
        else{
            toMainActivity();
        }        
    }

    /* ==================== Inner Helper ==================== */

    //跳转到图案密码页
    private void toLockPatternActivity(String patternModeType){
        Intent intent = new Intent(this, LockPatternActivity.class);
        // Clears the task so back navigation cannot return to the login screen. The mode and the
        // "from_login" source travel as extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("intent_mode", patternModeType);  //模式
        intent.putExtra("intent_from", "from_login");
        startActivity(intent);
    }

    //跳转到主页
    private void toMainActivity(){
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, MainActivity.class);
        // Same task-clearing flags as the other exits, so MainActivity becomes the only activity
        // in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Because of the else-if, the "unsavedmsg" bundle is kept only when no "last_login_username"
     * extra is present.
     */
    private void getLastUserInfo() {
        Intent intent = getIntent();
        if (intent != null) {
        	// 登录页面
            if (intent.hasExtra("last_login_username")) {
            	String lastLoginUserName = intent.getStringExtra("last_login_username");
                mUserName.setText(lastLoginUserName);
            }

            // 保存接收到的未保存的通知消息
            else if (intent.hasExtra("unsavedmsg")) {
                //getting message bundle if JPush message from it
                mUnSavedMsgBundle = getIntent().getBundleExtra("unsavedmsg");
            }
        }
    }

    /**
     * Writes the login into stored user info, with the login time in whole seconds since the
     * epoch. If LSTO has no instance, nothing is stored.
     */
    private void setLastUserInfo(int user_type){
        if(LSTO.GetInstance() != null) {
            STOData.UserInfo userInfo = LSTO.GetInstance().getUserInfo();

            userInfo.userLoginState = true;
            userInfo.mUserType = user_type;
            userInfo.UserId = mReturnedUserId;
            userInfo.UserName = GlobalParameter.UserName;
            userInfo.LastLoginTime = System.currentTimeMillis()/1000;

            LSTO.GetInstance().setUserInfo(userInfo);
        }
    }

    /**
     * Prefers the stored registration id and falls back to JPushInterface, storing the fallback
     * only when it is non-empty. Returns "" when LSTO has no instance, and may return null or an
     * empty string when neither source has an id.
     */
    private String getJPushRegId() {
        String jpush_regid = "";

        if (LSTO.GetInstance() != null) {
            STOData.JPushRegId regid = LSTO.GetInstance().getJPushRegId();
            jpush_regid = regid.jpush_regid;

            if (jpush_regid == null || jpush_regid.isEmpty()) {
                jpush_regid = JPushInterface.getRegistrationID(this);
                if (jpush_regid != null && !jpush_regid.isEmpty()) {
                    regid.jpush_regid = jpush_regid;
                    LSTO.GetInstance().setJPushRegId(regid);
                }
            }
        }

        return jpush_regid;
    }

    /**
     * A single dialog is created lazily and reused. The cancel-on-touch-outside flag is applied
     * only when the dialog is created, while the message is replaced on every call.
     */
    private void showWaitPd(int resId, boolean cancel_on_touch_outside){
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
            mProgressDialog.setCanceledOnTouchOutside(cancel_on_touch_outside);
        }

        mProgressDialog.setMessage(getResources().getString(resId));

        mProgressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is already hidden, so every callback can
     * call it unconditionally.
     */
    private void cancelWaitPd() {
        if(mProgressDialog != null){
            if(mProgressDialog.isShowing()){
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Turns a notification bundle into an unread record of type 0 and stores it under the current
     * user. It needs GlobalParameter.dbmgr set, which onLoginSuccess ensures before calling it.
     */
    private void saveMessage(Bundle bundle){
        if(bundle != null){

            STOData.JPushMessageInfo msginfo = new STOData.JPushMessageInfo();

            msginfo.haveread = 0;
            msginfo.msgtype = 0;
            msginfo.title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
            msginfo.messagealert = bundle.getString(JPushInterface.EXTRA_ALERT);

            //getting message summary, messageId and createTime from extra info
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);

            // The map holds only the "summary", "messageId" and "createTime" keys found in the
            // extras JSON. Missing or malformed extras leave it empty, and an empty map is still
            // serialized.
            HashMap<String, String> map = new HashMap<String, String>();
            if(!JPushUtil.isEmpty(extras)){
                try {
                    JSONObject extraJson = new JSONObject(extras);
                    if(null != extraJson && extraJson.length() > 0){

                        if(extraJson.has("summary")){
                            String summary = extraJson.getString("summary");
                            map.put("summary", summary);
                        }
                        if(extraJson.has("messageId")){
                            String messageId = extraJson.getString("messageId");
                            map.put("messageId", messageId);
                        }
                        if(extraJson.has("createTime")){
                            String createTime = extraJson.getString("createTime");
                            map.put("createTime", createTime);
                        }
                    }
                }
                catch (JSONException e) {
                    //ignore malformed extra info
                }
            }

            //序列化info map信息，以二进制方式保存到数据库
            byte[] extraBytes = SerializableInterface.serialize(map);
            msginfo.extra = extraBytes;

            msginfo.contenttype = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
            msginfo.richpushpath = bundle.getString(JPushInterface.EXTRA_RICHPUSH_HTML_PATH);
            msginfo.msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
            msginfo.richpushres = bundle.getString(JPushInterface.EXTRA_RICHPUSH_HTML_RES);
            // Bundle.getInt returns 0 when the notification id is absent.
            msginfo.notificationid = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);

            // The record is stored under GlobalParameter.UserId, so the user id must already be
            // set.
            GlobalParameter.dbmgr.addJPushMsg(GlobalParameter.UserId, msginfo);
        }
    }

    /**
     * A null or empty key is only logged. Otherwise the key replaces mKeyRemoteSend in the record
     * for GlobalParameter.UserId, which the callers set beforehand.
     */
    private void saveKeytoLSTO(String key) {
        if (key == null || key.isEmpty()) {
            Log.e(TAG, "input key is null");
            return;
        }

        if (LSTO.GetInstance() == null) {
            Log.e(TAG, "LSTO.GetInstance = null");
        } else {
            STOData.EncrptKey key_info =
                LSTO.GetInstance().getEncrptyKey(GlobalParameter.UserId);
            key_info.mKeyRemoteSend = key;
            LSTO.GetInstance().setEncryptKey(GlobalParameter.UserId, key_info);
        }
    }

    /* ==================== Third Part Login ==================== */
    private void wxLogin() {
        // The WeChat API comes from BaseApplication. The dialog is dismissed in both branches
        // because the auth code arrives later through WxAuthFinishReceiver.
        IWXAPI api = ((BaseApplication)getApplicationContext()).getWxApi();

        if(api.isWXAppInstalled()) {
            cancelWaitPd();

            final SendAuth.Req req = new SendAuth.Req();
            // Asks for the user-info scope; the state string is sent along with the request as is.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_norrira";
            api.sendReq(req);
        }
        else {
            cancelWaitPd();
            MsgBoxUtil.ShowCustomToast(LoginActivity.this, R.string.cn_la_wechat_not_install);
        }
    }

    private class WxAuthFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, although the registered filter admits only this action.
            if(intent.getAction().equals(LoginActivity.INTENT_ACTION_WXLOGIN)){
                String code = intent.getStringExtra(LoginActivity.INTENT_EXTRA_WXCODE);
                // An empty auth code counts as a failed authorization and shows a toast instead of
                // contacting the server.
                if (code.isEmpty()) {
                    MsgBoxUtil.ShowCustomToast(LoginActivity.this, R.string.cn_la_auth_failed);
                }
                else {
                    registerWxUser(code);
                }
            }
        }
    }

    /**
     * Sends the WeChat app id and auth code to the server, which returns the account id and salt.
     */
    private void registerWxUser(String wx_code) {
        final String wx_appid = ((BaseApplication)getApplicationContext()).getWxAppId();
        showWaitPd(R.string.cn_la_loging, false);
        WxUserLoginRequestV2 request = new WxUserLoginRequestV2(wx_appid, wx_code);

        AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
            @Override
            public void onResponse(ResponseBase resp) {
                cancelWaitPd();

                if (resp == null) {
                    Log.e(TAG, "wechat user login failed to get response");
                    return;
                }

                ThirdPartUserLoginResponseV2 response = (ThirdPartUserLoginResponseV2) resp;
                if (response.getIsSuccess()) {
                    mReturnedUserId = response.getData();

                    GlobalParameter.UserId = mReturnedUserId;
                    // Third-party accounts use the user id as the user name as well, so
                    // setLastUserInfo stores the id as the name.
                    GlobalParameter.UserName = mReturnedUserId;

                    String salt = response.getSalt();
                    // A password substitute derived from the user id feeds the same salt-based key
                    // derivation as the password login.
                    String tmppwd = getTmpPwd(mReturnedUserId);
                    String key = SecureMessage.calculateKey(salt, tmppwd);
                    saveKeytoLSTO(key);

                    // Login completes with user type 1 when the server reports mobile validation
                    // as 1.
                    if(response.getMobileValidate() == 1){
                        MsgBoxUtil.ShowCustomToast(LoginActivity.this, R.string.cn_server_login_success);
                        onLoginSuccess(1);
                    }
                }
                else {
                    MsgBoxUtil.ShowCustomToast(LoginActivity.this, response.getResultMsg());
                }
            }
        });
    }

    /***********************************************************************/
    //weibo login
    SsoHandler mSsoHandler = null;
    /**
     * Builds the auth info from the app key, the redirect URL and the "email" scope. The
     * SsoHandler is kept in a field because onActivityResult forwards results to it.
     */
    private void wbLogin() {
        final String wb_appkey = ((BaseApplication)getApplicationContext()).getWbAppKey();
        final String wb_red_url = "https://api.weibo.com/oauth2/default.html";
        final String wb_scope = "email";

        final AuthInfo wb_auth = new AuthInfo(this, wb_appkey, wb_red_url, wb_scope);

        mSsoHandler = new SsoHandler(this, wb_auth);
        mSsoHandler.authorize(new WbAuthListener());
    }

    //weibo auth listener
    private class WbAuthListener implements WeiboAuthListener {
        @Override
        public void onCancel() {
            cancelWaitPd();
            MsgBoxUtil.ShowCustomToast(LoginActivity.this, R.string.cn_la_user_canceled);
        }

        @Override
        public void onComplete(Bundle values) {
            // The dialog is dismissed first on each listener outcome.
            cancelWaitPd();

            // A valid session passes the uid, token and refresh token to the server. Otherwise the
            // bundle's "code" value, or a default text, is shown in an alert and logged.
            Oauth2AccessToken access_token = Oauth2AccessToken.parseAccessToken(values);
            if (access_token.isSessionValid()) {
                registerWbUser(access_token.getUid(), access_token.getToken(), access_token.getRefreshToken());
            }
            else {
                String error_code = values.getString("code", "weibo auth error");
                MsgBoxUtil.ShowAlert(LoginActivity.this, "Error", error_code);
                Log.e(TAG, "weibo error code: " + error_code);
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {
            cancelWaitPd();
            MsgBoxUtil.ShowCustomToast(LoginActivity.this, R.string.cn_la_auth_failed);
        }
    };

    /**
     * Follows the same flow as registerWxUser, with a Weibo request, and completes with user type
     * 2.
     */
    private void registerWbUser(final String wb_uid, final String access_token, String refresh_token) {
        showWaitPd(R.string.cn_la_loging, false);
        WbUserLoginRequestV2 request = new WbUserLoginRequestV2(wb_uid, access_token, refresh_token);

        AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
            @Override
            public void onResponse(ResponseBase resp) {
                cancelWaitPd();

                if (resp == null) {
                    Log.e(TAG, "weibo user login failed to get response");
                    return;
                }

                ThirdPartUserLoginResponseV2 response = (ThirdPartUserLoginResponseV2) resp;
                if (response.getIsSuccess()) {
                    mReturnedUserId = response.getData();

                    GlobalParameter.UserId = mReturnedUserId;
                    GlobalParameter.UserName = mReturnedUserId;

                    String salt = response.getSalt();
                    String tmppwd = getTmpPwd(mReturnedUserId);
                    String key = SecureMessage.calculateKey(salt, tmppwd);
                    saveKeytoLSTO(key);

                    if(response.getMobileValidate() == 1){
                        MsgBoxUtil.ShowCustomToast(LoginActivity.this, R.string.cn_server_login_success);
                        onLoginSuccess(2);
                    }
                }
                else {
                    MsgBoxUtil.ShowCustomToast(LoginActivity.this, response.getResultMsg());
                }
            }
        });
    }

    /**
     * Drops the first two characters and the last one of the id, then returns the MD5 of the rest
     * as a hex string. For example, "ab12345c" becomes the MD5 hex of "12345". A null or empty id
     * returns null, and an id shorter than three characters makes substring throw.
     */
    private String getTmpPwd(String user_id) {
        String tmp_pwd = null;

        if (user_id == null || user_id.isEmpty()) {
            Log.e(TAG, "third part user id null");
            return tmp_pwd;
        }

        String union_id = user_id.substring(2, user_id.length() - 1);

        byte []md5_byte = SecureMessage.calculateMD5(union_id);
        tmp_pwd = SecureMessage.byteArrayToHexString(md5_byte);

        return tmp_pwd;
    }
    /***********************************************************************/
}
