/*
 * Runs each settings job through its screens: email bind and unbind, ID card, phone bind, version
 * checks, logout, account password, help and feedback, the about page and the cameras. settings()
 * clears the cached user fields first; opened() checks that a row started the expected screen with
 * its request code and builds it; back() waits for that screen's result and passes it straight to
 * SettingsActivity.onActivityResult. Verification codes are read from AppServer.lastCode once the
 * code request has been made, so the await on it must come before the code is typed. Tests that
 * publish a new version put version 1 back in a finally block.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.camera.MonitorActivity;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.M2MStringUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings jobs through their screens, against the app-server and camera stand-ins. */
public class SettingsTest extends CommunityTestBase {

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Settings as the left menu opens it, with nothing about the user known yet. */
    static SettingsActivity settings() {
        // Nulls the cached profile fields, so a row first makes its extra-info request and only
        // then opens its screen.
        GlobalParameter.realName = GlobalParameter.idCardNum = GlobalParameter.bindedEmail = GlobalParameter.bindedPhone = null;
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The screen a settings row opened (after its extra-info request), brought up. */
    static <T extends android.app.Activity> T opened(SettingsActivity s, Class<T> c, int requestCode) {
        // Waits for the start because the screen only opens after that request returns.
        await(() -> shadowOf(s).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(c.getName(), next.intent.getComponent().getClassName());
        // Request codes in use: 190 for email, 180 for the ID card, 230 for the phone.
        assertEquals(requestCode, next.requestCode);
        return Robolectric.buildActivity(c, next.intent).setup().get();
    }

    /** The next started activity of this class, passing over others; null if none. */
    static Intent started(Class<?> c) {
        Intent i;
        // Drains the application's started-activity queue until an intent of class c appears; the
        // loop body is empty, and the intents passed over are consumed for good.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && !c.getName().equals(i.getComponent().getClassName())) {
        }
        return i;
    }

    /** The screen's result handed back to settings. */
    static void back(SettingsActivity s, android.app.Activity a, int requestCode) {
        ShadowActivity sa = shadowOf(a);
        // Waits until the screen has set a result, which happens only after its server reply.
        await(() -> sa.getResultIntent() != null);
        // Delivers the result to settings under the request code the caller names.
        s.onActivityResult(requestCode, sa.getResultCode(), sa.getResultIntent());
    }

    @Test
    public void emailBindThenUnbindFromSettings() {
        SettingsActivity s = settings();
        // The phone row shows the user id once settings has loaded.
        await(() -> GlobalParameter.UserId.equals(text(s, R.id.settingsPhoneShow)));
        click(s, R.id.settingsEmailRl);
        BindEmailActivity b = opened(s, BindEmailActivity.class, 190);
        type(b, R.id.mailsettingMailAddress, "me@example");
        // The malformed address is refused on the device with the email-format toast.
        click(b, R.id.mailsettingCommitButton);
        assertEquals(str(R.string.cn_format_email), ShadowToast.getTextOfLatestToast());
        String email = "u" + GlobalParameter.UserId + "@example.com";
        type(b, R.id.mailsettingMailAddress, email);
        click(b, R.id.mailsettingObtainVerify);
        // The code the server issued for this address is read and typed back in.
        await(() -> AppServer.lastCode(email) != null);
        type(b, R.id.mailsettingVerifyCode, AppServer.lastCode(email));
        click(b, R.id.mailsettingCommitButton);
        back(s, b, 190);
        // The bound address is shown masked by hidePartialEmail.
        assertEquals(M2MStringUtils.hidePartialEmail(email), text(s, R.id.settingsEmailShow));

        // With an email bound, the same row opens the unbind screen instead.
        click(s, R.id.settingsEmailRl);
        UnbindEmailActivity u = opened(s, UnbindEmailActivity.class, 190);
        click(u, R.id.unbindmailButton);
        back(s, u, 190);
        assertEquals(str(R.string.cn_sa_not_bind), text(s, R.id.settingsEmailShow));
    }

    @Test
    public void idCardFromSettings() {
        SettingsActivity s = settings();
        click(s, R.id.settingsIDRl);
        UserIdInfoActivity a = opened(s, UserIdInfoActivity.class, 180);
        type(a, R.id.useridinfoName, "Li Lei");
        type(a, R.id.useridinfoIdNum, "110105194912310021");
        click(a, R.id.useridinfoCommitButton);
        // Only the last character differs between the refused number and the accepted one.
        assertEquals(str(R.string.cn_input_real_userid), ShadowToast.getTextOfLatestToast());
        type(a, R.id.useridinfoIdNum, "11010519491231002X");
        click(a, R.id.useridinfoCommitButton);
        back(s, a, 180);
        assertEquals(str(R.string.cn_sa_set), text(s, R.id.settingsIDShow));
    }

    @Test
    public void bindPhoneFromSettingsLogsInAgain() {
        SettingsActivity s = settings();
        click(s, R.id.settingsPhoneRl);
        BindPhoneActivity b = opened(s, BindPhoneActivity.class, 230);
        type(b, R.id.bindphonePhone, "1234");
        click(b, R.id.bindphoneObtainVerify);
        // Four digits are refused as a phone number before any code is requested.
        assertEquals(str(R.string.cn_format_phone_num), ShadowToast.getTextOfLatestToast());
        // Another number of the same length, built from the user id's tail.
        String phone = "1385" + GlobalParameter.UserId.substring(4);
        type(b, R.id.bindphonePhone, phone);
        click(b, R.id.bindphoneObtainVerify);
        await(() -> AppServer.lastCode(phone) != null);
        type(b, R.id.bindphoneVerifyCode, AppServer.lastCode(phone));
        click(b, R.id.bindphoneCommit);
        // The array carries the intent out of the lambda, which can only capture effectively final
        // locals.
        Intent[] login = new Intent[1];
        await(() -> (login[0] = started(LoginActivity.class)) != null);
        // Binding a phone sends the user to LoginActivity with the userinfo_binded_phone extra,
        // and the user id becomes the new phone.
        assertTrue(login[0].hasExtra("userinfo_binded_phone"));
        assertEquals(phone, GlobalParameter.UserId);
    }

    @Test
    public void aBindThatFailsAfterTheScreenWasLeftShowsNoAlert() throws InterruptedException {
        BindPhoneActivity b = Robolectric.buildActivity(BindPhoneActivity.class).setup().get();
        type(b, R.id.bindphonePhone, "1385" + GlobalParameter.UserId.substring(4));
        // A code the server should reject; the screen is finished before the reply comes back.
        type(b, R.id.bindphoneVerifyCode, "000000");
        b.findViewById(R.id.bindphoneCommit).performClick();
        android.app.Dialog waiting = ShadowDialog.getLatestDialog();
        b.finish();
        finishServerRequests();
        // The latest dialog must still be the one shown while waiting.
        assertTrue(waiting == ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionCheckFromSettings() {
        // as the start page reads them from the package
        GlobalParameter.Appinfo_Package_Name = "com.lorlevan.app";
        GlobalParameter.Appinfo_Current_VCode = 1;
        SettingsActivity s = settings();
        click(s, R.id.settingsVersionCodeRl);
        // The server's latest version code equals the current 1, so the already-latest toast
        // shows.
        awaitToast(R.string.cn_fm_already_latest_version);

        // Publishing version 2 makes the update dialog appear; the finally block restores version
        // 1 even when an assertion fails.
        AppServer.publishVersion("com.lorlevan.app", 2, "1.1", "Faster unlocking");
        try {
            click(s, R.id.settingsVersionCodeRl);
            await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(str(R.string.cn_fm_check_update), shadowOf(d).getTitle().toString());
            assertTrue(shadowOf(d).getMessage().toString().contains("1.1"));
        } finally {
            AppServer.publishVersion("com.lorlevan.app", 1, "1.0", "First release.");
        }
    }

    @Test
    public void logOutFromSettings() {
        GlobalParameter.UserName = GlobalParameter.UserId;
        SettingsActivity s = settings();
        View exit = s.findViewById(R.id.settingsExit); // below the rows: the user scrolls to it
        // Scrolls the exit button into view and requires it to be fully visible, so the settings
        // layout must scroll far enough.
        exit.requestRectangleOnScreen(new Rect(0, 0, exit.getWidth(), exit.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        assertTrue(exit.getGlobalVisibleRect(shown) && shown.height() > 0 && shown.height() == exit.getHeight());
        click(s, R.id.settingsExit);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming logout restarts MainActivity with last_login_username and clears the login
        // state both in memory and in LSTO.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent main = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(GlobalParameter.UserId, main.getStringExtra("last_login_username"));
        assertFalse(GlobalParameter.LoginState);
        assertFalse(LSTO.GetInstance().getUserInfo().userLoginState);
    }

    @Test
    public void newVersionFromTheStart() {
        // Logged out and with no latest version known, so BeginActivity has to fetch it.
        GlobalParameter.Appinfo_Latest_VCode = 0;
        GlobalParameter.UserId = null;
        GlobalParameter.LoginState = false;
        AppServer.publishVersion("com.lorlevan.app", 2, "1.1", "Faster unlocking");
        try {
            Robolectric.buildActivity(BeginActivity.class).setup();
            await(() -> GlobalParameter.Appinfo_Latest_VCode == 2);
            // MainActivity built after the fetch shows the update dialog at once.
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(str(R.string.cn_fm_check_update), shadowOf(d).getTitle().toString());
        } finally {
            AppServer.publishVersion("com.lorlevan.app", 1, "1.0", "First release.");
        }
    }

    @Test
    public void changeAccountPassword() {
        ModifyAccountPwdActivity a = Robolectric.setupActivity(ModifyAccountPwdActivity.class);
        type(a, R.id.modifypwdOld, "pass1234");
        type(a, R.id.modifypwdNew, "newpass99");
        type(a, R.id.modifypwdConfirmNew, "newpass98");
        click(a, R.id.modifypwdCommitButton);
        // A confirmation that does not match is caught on the device with a toast.
        assertEquals(str(R.string.cn_format_pwd_not_match), ShadowToast.getTextOfLatestToast());

        type(a, R.id.modifypwdConfirmNew, "newpass99");
        click(a, R.id.modifypwdCommitButton);
        awaitToast(R.string.cn_mpa_modify_success);
        assertTrue(a.isFinishing());

        // the old password no longer passes on the server
        ModifyAccountPwdActivity again = Robolectric.setupActivity(ModifyAccountPwdActivity.class);
        type(again, R.id.modifypwdOld, "pass1234");
        type(again, R.id.modifypwdNew, "other1234");
        type(again, R.id.modifypwdConfirmNew, "other1234");
        click(again, R.id.modifypwdCommitButton);
        // The server's own message text is shown as the toast.
        await(() -> "Old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void helpFeedbackReachesServerAndOpensHelp() {
        HelpFeedbackActivity a = Robolectric.setupActivity(HelpFeedbackActivity.class);
        click(a, R.id.helpfbCommit);
        // The title is checked before the content, so an empty form reports the missing title.
        assertEquals(str(R.string.cn_up_advice_commit_notitle), ShadowToast.getTextOfLatestToast());
        type(a, R.id.helpfbFeebackTitle, "Door stays open");
        click(a, R.id.helpfbCommit);
        assertEquals(str(R.string.cn_up_advice_commit_nocomment), ShadowToast.getTextOfLatestToast());

        type(a, R.id.helpfbFeebackContent, "The gate lock does not close after unlocking.");
        click(a, R.id.helpfbCommit);
        awaitToast(R.string.cn_rra_commit_success);
        // A successful commit clears the title field.
        assertEquals("", ((EditText) a.findViewById(R.id.helpfbFeebackTitle)).getText().toString());

        click(a, R.id.helpfbCommonProblem);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(UseHelpActivity.class.getName(), help.getComponent().getClassName());
        // The help page address is built from the local AppServer port.
        String url = "http://127.0.0.1:" + AppServer.port() + "/web/help";
        UseHelpActivity page = Robolectric.buildActivity(UseHelpActivity.class, help).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.helpfbQuestionList)).getLastLoadedUrl());
        click(a, R.id.helpfbServicePhone);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());
    }

    @Test
    public void aboutUsDialsService() {
        AboutUsActivity a = Robolectric.setupActivity(AboutUsActivity.class);
        click(a, R.id.aboutusServicePhone);
        assertEquals("tel:4000000000", shadowOf(a).getNextStartedActivity().getDataString());
        click(a, R.id.aboutusBack);
        assertTrue(a.isFinishing());
    }

    @Test
    public void smartHomeTabListsTheCamerasAndOpensTheMonitor() {
        // Two cameras registered for the user; MainActivity downloads them into CBL when it
        // starts.
        AppServer.addCamera(GlobalParameter.UserId, "3020001", "door77", "Front door camera");
        AppServer.addCamera(GlobalParameter.UserId, "3020002", "yard88", "Yard camera");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> CBL.GetInstance().getMonitorList().size() == 2, "cameras downloaded at start");
        click(main, R.id.rbHouse);
        ListView cameras = main.findViewById(R.id.houseDeviceList);
        assertEquals(2, cameras.getAdapter().getCount());
        // The adapter items are the camera names, in the order they were added.
        assertEquals("Yard camera", cameras.getAdapter().getItem(1));

        // Row 1 opens MonitorActivity with that camera's contact id, found by skipping other
        // started screens.
        cameras.performItemClick(null, 1, 1);
        Intent open = started(MonitorActivity.class);
        assertEquals("3020002", open.getStringExtra("monitorinfo_contactid"));
        MonitorActivity m = Robolectric.buildActivity(MonitorActivity.class, open).setup().get();
        click(m, R.id.monitor_connect);
        // Once connected, the button label switches to disconnect.
        assertEquals(str(R.string.cn_slock_disconnect), ((Button) m.findViewById(R.id.monitor_connect)).getText().toString());
    }

    static MonitorActivity monitor(String passwd) {
        // The four extras MonitorActivity reads: the name, device id, password and contact id.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class)
                .putExtra("monitorinfo_comment", "Gate camera")
                .putExtra("monitorinfo_deviceid", "3012345")
                .putExtra("monitorinfo_devicepasswd", passwd)
                .putExtra("monitorinfo_contactid", "3012345");
        return Robolectric.buildActivity(MonitorActivity.class, i).setup().get();
    }

    @Test
    public void cameraCallDefenceAndHangUp() {
        MonitorActivity m = monitor("cam123");
        Button connect = m.findViewById(R.id.monitor_connect);
        Button guard = m.findViewById(R.id.monitor_guard);
        click(m, R.id.monitor_connect);
        assertEquals(str(R.string.cn_slock_disconnect), connect.getText().toString());

        // defence on (with motion and buzzer), as the camera reports back
        click(m, R.id.monitor_guard);
        assertEquals(str(R.string.cn_fh_disable_guard), guard.getText().toString());
        click(m, R.id.monitor_guard);
        assertEquals(str(R.string.cn_fh_enable_guard), guard.getText().toString());

        click(m, R.id.monitor_connect);
        assertEquals(str(R.string.cn_slock_connect), connect.getText().toString());

        // a wrong camera password: the camera refuses and the page says so
        MonitorActivity wrong = monitor("guess");
        // With the wrong password even the guard command is refused, and a password-wrong dialog
        // title says so.
        click(wrong, R.id.monitor_guard);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.cn_slock_pwd_wrong), shadowOf(d).getTitle().toString());
    }
}
