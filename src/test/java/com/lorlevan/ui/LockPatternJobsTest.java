/*
 * Tests the gesture lock, with patterns given as cells 0-8 row by row and stored as those digits
 * in one string. The first test sets, changes and turns off the pattern from the settings screen.
 * The second checks start: the stored pattern leads to the main screen, and three wrong tries log
 * the user out. Every LockPatternActivity is built from the intent the screen before it started,
 * and patterns are drawn with synthetic touch events. Results are passed back to settings by hand,
 * and each step is checked against USER's pattern record in LSTO.
 */
package com.lorlevan.ui;

import static com.lorlevan.ui.AccountJobsTest.assertStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The gesture lock: set, change and turn off from settings, and the check at start. */
public class LockPatternJobsTest extends AppTestBase {
    /**
     * The setup and both tests use this id, so stored() always reads the same record.
     */
    static final String USER = "13800000009";

    @Before
    public void app() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        // The user is marked logged in by setting the globals directly, without a server login.
        GlobalParameter.UserId = USER;
        GlobalParameter.LoginState = true;
    }

    @Test
    public void setChangeAndTurnOffFromSettings() {
        Activity settings = Robolectric.setupActivity(ModifyLockPatternActivity.class);
        settings.findViewById(R.id.modifypatternSwitcher).performClick();
        Activity lock = open(assertStarted(settings, LockPatternActivity.class));
        // Three cells are too few, so the point-size dialog shows and nothing is stored.
        draw(lock, 0, 1, 2);
        assertDialog(R.string.cn_lpa_point_size);
        // The second draw must repeat the first; when it differs the screen shows not-match, and
        // the next two draws start the setting over.
        draw(lock, 0, 1, 2, 5);
        draw(lock, 0, 1, 2, 4);
        assertDialog(R.string.cn_lpa_pattern_notmatch);
        draw(lock, 0, 1, 2, 5);
        draw(lock, 0, 1, 2, 5);
        assertSwitchedTo(settings, lock, true);
        // Cells 0, 1, 2 and 5 are stored as the string "0125".
        assertEquals("0125", stored().lockPattern);

        settings.findViewById(R.id.modifypatternChangePattern).performClick();
        lock = open(assertStarted(settings, LockPatternActivity.class));
        // Changing first asks for the current pattern. A wrong one gets the verify-fail toast;
        // after the right one, the new pattern is drawn twice.
        draw(lock, 3, 4, 5, 8);
        assertEquals(lock.getString(R.string.cn_lpa_verify_fail), ShadowToast.getTextOfLatestToast());
        draw(lock, 0, 1, 2, 5);
        draw(lock, 3, 6, 7, 8);
        draw(lock, 3, 6, 7, 8);
        assertTrue(lock.isFinishing());
        assertEquals("3678", stored().lockPattern);

        // Turning the pattern off needs only one draw of the current pattern.
        settings.findViewById(R.id.modifypatternSwitcher).performClick();
        lock = open(assertStarted(settings, LockPatternActivity.class));
        draw(lock, 3, 6, 7, 8);
        assertSwitchedTo(settings, lock, false);
        assertFalse(stored().enablePattern);
    }

    @Test
    public void checkAtStartLetsTheRightPatternInAndLogsOutAfterThreeWrongOnes() {
        // The saved user info is marked logged in for USER, so start treats the user as logged in
        // and goes on to the pattern check.
        STOData.UserInfo user = LSTO.GetInstance().getUserInfo();
        user.UserId = USER;
        user.userLoginState = true;
        LSTO.GetInstance().setUserInfo(user);
        STOData.LockPatternInfo pattern = new STOData.LockPatternInfo();
        pattern.enablePattern = true;
        pattern.lockPattern = "0125";
        LSTO.GetInstance().setLockPatternInfo(USER, pattern);
        LSTO.GetInstance().setDefaultLoginMode(); // as the main screen's first run leaves it
        BeginActivity.setShowGuide(RuntimeEnvironment.getApplication());
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the splash animation ends
        Intent verify = assertStarted(begin, LockPatternActivity.class);
        assertEquals("mode_verify", verify.getStringExtra("intent_mode"));

        Activity lock = open(verify);
        draw(lock, 0, 1, 2, 5);
        // The right pattern leads to the main screen.
        assertStarted(lock, MainActivity.class);

        // A fresh screen built from the same intent starts the count of wrong tries again at
        // three.
        lock = open(verify);
        // Each wrong try lowers the tries left from two to one. The third wrong try sends the user
        // to login, clears the login flag and empties the stored pattern.
        draw(lock, 0, 1, 2);
        assertEquals(lock.getString(R.string.cn_lpa_verify_left2times), tip(lock));
        draw(lock, 2, 1, 0, 5);
        assertEquals(lock.getString(R.string.cn_lpa_verify_left1times), tip(lock));
        draw(lock, 6, 7, 8, 5);
        assertStarted(lock, LoginActivity.class);
        assertFalse(GlobalParameter.LoginState);
        assertEquals("", stored().lockPattern);
    }

    static Activity open(Intent intent) {
        return Robolectric.buildActivity(LockPatternActivity.class, intent).setup().get();
    }

    /** Draws through the cells given (0-8, row by row) on the pattern view and waits for its callback. */
    static void draw(Activity lock, int... cells) {
        View view = lock.findViewById(R.id.lockPatternView);
        // Every event in one gesture uses this same timestamp.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // Each cell maps to the centre of its third of the view. Cell 5, for example, is
            // column 5 % 3 = 2 and row 5 / 3 = 1, so x = 2.5 * width / 3 and y = 1.5 * height / 3.
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3, y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            // The UP event is sent at the last cell's position and ends the gesture.
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        for (int i = 0; i < 10; i++) { // the view waits 50 ms on a thread of its own before it calls back
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void assertDialog(int message) {
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The pattern screen answers 91 and the settings switch follows. */
    static void assertSwitchedTo(Activity settings, Activity lock, boolean on) {
        assertTrue(lock.isFinishing());
        assertEquals(91, shadowOf(lock).getResultCode());
        // The result goes back with the intent that settings started, so it is matched to that
        // request.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent,
                91, shadowOf(lock).getResultIntent());
        // The change-pattern entry is visible only while the pattern is switched on.
        assertEquals(on ? View.VISIBLE : View.GONE, settings.findViewById(R.id.modifypatternChangePattern).getVisibility());
        assertEquals(on, stored().enablePattern);
    }

    static STOData.LockPatternInfo stored() {
        return LSTO.GetInstance().getLockPatternInfo(USER);
    }

    static String tip(Activity lock) {
        return ((android.widget.TextView) lock.findViewById(R.id.lockpatternTipMsg)).getText().toString();
    }
}
