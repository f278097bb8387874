/*
 * Drives the account screens end to end against AppServer through Robolectric. Each test types
 * into fields with set, taps buttons, and waits with await or assertStarted for server replies to
 * run on the main looper. It then checks the latest toast, the next started Intent and the stored
 * login. Verification codes are never read from a screen: AppServer.lastCode returns them right
 * after the request that sent them. register and send make server-side accounts through request
 * objects alone, so a test can begin from an existing user.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.api.BindEmailRequest;
import com.lorlevan.api.EmailCodeRequest;
import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.UpdateIdCardRequest;
import com.lorlevan.api.UserRegisterRequest;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.utils.GlobalParameter;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register, log in, new-device check, WeChat/Weibo, reset password and "other account", through their screens. */
public class AccountJobsTest extends AppTestBase {
    /**
     * Password of every account made by register; a reset replaces it only for that account.
     */
    static final String PWD = "secret1";

    @Before
    public void app() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        // Static fields outlive a test, so after init() the login flag and user id are cleared and
        // each test begins logged out.
        GlobalParameter.LoginState = false;
        GlobalParameter.UserId = null;
    }

    @Test
    public void registerChecksInputShowsAgreementAndLogsIn() {
        // The agreement link must open a dialog whose WebView loaded URL_USER_PROTOCOL.
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        a.findViewById(R.id.registerProtocal).performClick();
        WebView page = (WebView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.userprotocolWebView);
        assertEquals(ServerParameter.URL_USER_PROTOCOL, shadowOf(page).getLastLoadedUrl());

        set(a, R.id.registerPhone, "2380000001");
        // A ten-digit number starting with 2 is refused locally with the format toast, before any
        // request.
        a.findViewById(R.id.registerObtainVerify).performClick();
        assertToast(R.string.cn_format_phone_num);

        String phone = "13800000001";
        set(a, R.id.registerPhone, phone);
        // A valid number opens a confirm dialog; its positive button sends the code request, whose
        // code await then finds through lastCode.
        a.findViewById(R.id.registerObtainVerify).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> AppServer.lastCode(phone) != null);
        set(a, R.id.registerVerifyCode, AppServer.lastCode(phone));
        set(a, R.id.registerPwd, PWD);
        set(a, R.id.registerConfirmPwd, PWD + "x");
        // The confirmation differs by one character, so commit stops at the mismatch toast and
        // nothing is registered.
        a.findViewById(R.id.registerCommitButton).performClick();
        assertToast(R.string.cn_format_pwd_not_match);

        set(a, R.id.registerConfirmPwd, PWD);
        a.findViewById(R.id.registerCommitButton).performClick();
        assertStarted(a, MainActivity.class);
        assertToast(R.string.cn_ra_reg_success);
        // A phone registration stores user type 0 with the phone as the user id.
        assertLoggedIn(phone, 0);
    }

    @Test
    public void loginShowsServerErrorVerifiesNewDeviceThenLogsInDirectly() {
        String phone = "13800000002";
        // The account is registered with a mobile id other than this install's push id, so its
        // first correct login counts as a new device.
        register(phone, "another-device");

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // A seven-digit name fails the local check, so the toast is there at once and needs no
        // await.
        logIn(login, "1380000", PWD);
        assertToast(R.string.cn_format_accountname);
        logIn(login, phone, "wrong-pwd");
        // A wrong password is judged by the server, so its error text arrives later and must be
        // awaited.
        await(() -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));

        // The right password from an unknown device starts LoginVerifyActivity instead of
        // MainActivity, and that Intent builds the verify screen.
        logIn(login, phone, PWD);
        Intent verify = assertStarted(login, LoginVerifyActivity.class);
        Activity v = Robolectric.buildActivity(LoginVerifyActivity.class, verify).setup().get();
        v.findViewById(R.id.loginVerifyObtainVerify).performClick();
        await(() -> AppServer.lastCode(phone) != null);
        set(v, R.id.loginVerifyCode, AppServer.lastCode(phone));
        v.findViewById(R.id.loginVerifyLoginButton).performClick();
        assertStarted(v, MainActivity.class);
        assertLoggedIn(phone, 0);

        // Once verified, the same device logs in straight to MainActivity with the login-success
        // toast.
        login = Robolectric.setupActivity(LoginActivity.class);
        logIn(login, phone, PWD);
        assertStarted(login, MainActivity.class);
        assertToast(R.string.cn_server_login_success);
    }

    @Test
    public void weChatAndWeiboSignInLogIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.loginWeChat).performClick();
        // One second of looper time lets each sign-in finish. The user id prefix and stored type
        // show which path ran: wx with type 1, wb with type 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStarted(login, MainActivity.class);
        assertTrue(GlobalParameter.UserId.startsWith("wx"));
        assertLoggedIn(GlobalParameter.UserId, 1);

        login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.loginWebo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStarted(login, MainActivity.class);
        assertTrue(GlobalParameter.UserId.startsWith("wb"));
        assertLoggedIn(GlobalParameter.UserId, 2);
    }

    @Test
    public void resetByPhoneByEmailAndByIdCardEachLeadToLoginWithTheNewPassword() {
        // The account gets a bound email and an id card with a holder name, so all three reset
        // routes have data to match.
        String phone = "13800000003", email = "reset@example.com", idCard = "110101199003078515";
        // It is registered with this install's own push id, so later logins skip the new-device
        // step.
        register(phone, JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()));
        send(new EmailCodeRequest(phone, 4, email));
        send(new BindEmailRequest(phone, email, AppServer.lastCode(email)));
        send(new UpdateIdCardRequest(phone, "Li Lei", idCard));

        // Each route sets its own new password and logInAfterReset proves it: newpwd1 by phone,
        // newpwd2 by email, newpwd3 by id card.
        Activity byPhone = choose(R.id.resetpwdByPhone, ResetPwdByPhoneActivity.class);
        set(byPhone, R.id.resetbyphoneAccunt, phone);
        byPhone.findViewById(R.id.resetbyphoneObtainVerify).performClick();
        await(() -> AppServer.lastCode(phone) != null);
        set(byPhone, R.id.resetbyphoneVerifyCode, AppServer.lastCode(phone));
        set(byPhone, R.id.resetbyphoneNewPwd, "newpwd1");
        set(byPhone, R.id.resetbyphoneConfirmPwd, "newpwd2");
        // newpwd1 against newpwd2 must stop at the mismatch toast before any request.
        byPhone.findViewById(R.id.resetbyphoneCommit).performClick();
        assertToast(R.string.cn_format_pwd_not_match);
        set(byPhone, R.id.resetbyphoneConfirmPwd, "newpwd1");
        byPhone.findViewById(R.id.resetbyphoneCommit).performClick();
        logInAfterReset(byPhone, phone, "newpwd1");

        Activity byEmail = choose(R.id.resetpwdByEmail, ResetPwdByEmailActivity.class);
        set(byEmail, R.id.resetbyemailAccount, email);
        // The email address itself is the account name on this route, and its code is looked up by
        // address.
        byEmail.findViewById(R.id.resetbyemailObtainVerify).performClick();
        await(() -> AppServer.lastCode(email) != null);
        set(byEmail, R.id.resetbyemailVerifyCode, AppServer.lastCode(email));
        set(byEmail, R.id.resetbyemailNewPwd, "newpwd2");
        set(byEmail, R.id.resetbyemailConfirmPwd, "newpwd2");
        byEmail.findViewById(R.id.resetbyemailCommit).performClick();
        logInAfterReset(byEmail, email, "newpwd2");

        Activity step1 = choose(R.id.resetpwdByIdCard, ResetPwdStep1Activity.class);
        set(step1, R.id.resetpwd1Name, "Han Meimei");
        set(step1, R.id.resetpwd1IDCard, idCard);
        // A name different from the one stored with the id card is refused by the server, so the
        // toast is awaited.
        step1.findViewById(R.id.resetpwd1NextButton).performClick();
        await(() -> step1.getString(R.string.cn_rpa_username_not_match).equals(ShadowToast.getTextOfLatestToast()));
        set(step1, R.id.resetpwd1Name, "Li Lei");
        step1.findViewById(R.id.resetpwd1NextButton).performClick();
        Activity step2 = Robolectric.buildActivity(ResetPwdStep2Activity.class,
                assertStarted(step1, ResetPwdStep2Activity.class)).setup().get();
        // Step 2 masks the bound phone: the first three digits, four stars, then the rest from
        // index 7. For example, 13800000003 becomes 138****0003.
        assertEquals(step2.getString(R.string.cn_rpa_usephone_verify) + " " + phone.substring(0, 3) + "****" + phone.substring(7),
                ((TextView) step2.findViewById(R.id.resetpwd2PhoneVerify)).getText().toString());
        step2.findViewById(R.id.resetpwd2ObtainVerify).performClick();
        await(() -> AppServer.lastCode(phone) != null);
        set(step2, R.id.resetpwd2VerifyCode, AppServer.lastCode(phone));
        set(step2, R.id.resetpwd2NewPwd, "newpwd3");
        set(step2, R.id.resetpwd2ConfirmPwd, "newpwd3");
        step2.findViewById(R.id.resetpwd2CommitButton).performClick();
        logInAfterReset(step2, phone, "newpwd3");
    }

    @Test
    public void otherAccountOnThePatternScreenLogsOut() {
        String phone = "13800000004";
        register(phone, JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        logIn(login, phone, PWD);
        assertStarted(login, MainActivity.class);

        // An enabled pattern stored for this user gives LockPatternActivity in mode_verify
        // something to verify.
        STOData.LockPatternInfo pattern = new STOData.LockPatternInfo();
        pattern.enablePattern = true;
        pattern.lockPattern = "0125";
        LSTO.GetInstance().setLockPatternInfo(phone, pattern);
        Intent verify = new Intent(RuntimeEnvironment.getApplication(), LockPatternActivity.class)
                .putExtra("intent_mode", "mode_verify");
        Activity lock = Robolectric.buildActivity(LockPatternActivity.class, verify).setup().get();
        // otherAccount must log out. LoginActivity receives the phone as last_login_username, and
        // both the in-memory flag and the stored login state end up false.
        lock.findViewById(R.id.otherAccount).performClick();
        assertEquals(phone, assertStarted(lock, LoginActivity.class).getStringExtra("last_login_username"));
        assertNull(GlobalParameter.UserId);
        assertFalse(GlobalParameter.LoginState || LSTO.GetInstance().getUserInfo().userLoginState);
    }

    // ------------------------------------------------------------------ helpers

    /** An account made on the server, as registered from the device with this push id. */
    static void register(String phone, String mobileId) {
        // The code is read back from AppServer right after this request and used at once to
        // register, so no screen is needed.
        send(new PhoneCodeRequest(null, 1, phone));
        send(new UserRegisterRequest(phone, AppServer.lastCode(phone), mobileId, PWD));
    }

    static void send(com.lorlevan.api.RequestBase request) {
        // Fails the test as soon as the server reports failure, so later steps never run against a
        // missing account.
        assertTrue(request.sendRequest().getIsSuccess());
    }

    static void logIn(Activity login, String name, String pwd) {
        set(login, R.id.loginUserName, name);
        set(login, R.id.loginPwd, pwd);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Login's "forget" opens the chooser; the entry given opens its screen. */
    static Activity choose(int entry, Class<? extends Activity> screen) {
        // Each call starts from a fresh LoginActivity and builds every next screen from the Intent
        // the previous one started.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.loginForgetPwd).performClick();
        Activity chooser = Robolectric.buildActivity(ResetPwdActivity.class,
                assertStarted(login, ResetPwdActivity.class)).setup().get();
        chooser.findViewById(entry).performClick();
        return Robolectric.buildActivity(screen, assertStarted(chooser, screen)).setup().get();
    }

    static void logInAfterReset(Activity reset, String name, String pwd) {
        // A finished reset must start LoginActivity with the success toast, and that Intent builds
        // the login that proves the new password.
        Intent intent = assertStarted(reset, LoginActivity.class);
        assertToast(R.string.cn_server_resetpwd_success);
        Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        logIn(login, name, pwd);
        assertStarted(login, MainActivity.class);
    }

    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast is compared, so an earlier toast that was replaced does not count.
     */
    static void assertToast(int text) {
        assertEquals(RuntimeEnvironment.getApplication().getString(text), ShadowToast.getTextOfLatestToast());
    }

    static void assertLoggedIn(String userId, int userType) {
        // Both GlobalParameter.LoginState and the stored userLoginState must be true, and the
        // stored id and type must match.
        STOData.UserInfo user = LSTO.GetInstance().getUserInfo();
        assertTrue(GlobalParameter.LoginState && user.userLoginState);
        assertEquals(userId, user.UserId);
        assertEquals(userType, user.mUserType);
    }

    /** Waits for the server's reply (AsyncTask) to come back through the main looper. */
    static Intent assertStarted(Activity from, Class<? extends Activity> to) {
        // peek leaves the Intent queued while await polls; getNextStartedActivity then removes it,
        // so the next call sees only a later start.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }
}
