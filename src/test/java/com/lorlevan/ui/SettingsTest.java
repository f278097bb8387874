package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.lorlevan.app.R;
import com.lorlevan.camera.MonitorActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings jobs through their screens, against the app-server and camera stand-ins. */
public class SettingsTest extends CommunityTestBase {

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void changeAccountPassword() {
        ModifyAccountPwdActivity a = Robolectric.setupActivity(ModifyAccountPwdActivity.class);
        type(a, R.id.modifypwdOld, "pass1234");
        type(a, R.id.modifypwdNew, "newpass99");
        type(a, R.id.modifypwdConfirmNew, "newpass98");
        click(a, R.id.modifypwdCommitButton);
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
        await(() -> "Old password is wrong".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void helpFeedbackReachesServerAndOpensHelp() {
        HelpFeedbackActivity a = Robolectric.setupActivity(HelpFeedbackActivity.class);
        click(a, R.id.helpfbCommit);
        assertEquals(str(R.string.cn_up_advice_commit_notitle), ShadowToast.getTextOfLatestToast());
        type(a, R.id.helpfbFeebackTitle, "Door stays open");
        click(a, R.id.helpfbCommit);
        assertEquals(str(R.string.cn_up_advice_commit_nocomment), ShadowToast.getTextOfLatestToast());

        type(a, R.id.helpfbFeebackContent, "The gate lock does not close after unlocking.");
        click(a, R.id.helpfbCommit);
        awaitToast(R.string.cn_rra_commit_success);
        assertEquals("", ((EditText) a.findViewById(R.id.helpfbFeebackTitle)).getText().toString());

        click(a, R.id.helpfbCommonProblem);
        assertEquals(UseHelpActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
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

    static MonitorActivity monitor(String passwd) {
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
        click(wrong, R.id.monitor_guard);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.cn_slock_pwd_wrong), shadowOf(d).getTitle().toString());
    }
}
