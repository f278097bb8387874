/*
 * Tests the fast-unlock feature on top of LockTestBase. The first test clicks the settings
 * switches and checks the stored values and the service started or stopped. The second marks an
 * owned lock for fast unlock, lets MainActivity start the floating-button service, and touches the
 * button. It then runs the unlock screen that the touch opens until that screen finishes with a
 * success toast.
 */
package com.lorlevan.fastUnlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lorlevan.app.R;
import com.lorlevan.db.LSTO;
import com.lorlevan.ui.KeyManageActivity;
import com.lorlevan.ui.LockTestBase;
import com.lorlevan.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** Fast unlock: its settings, the floating button the service keeps up, the unlock screen. */
public class FastUnlockTest extends LockTestBase {

    @Test
    public void settingsSwitchTheServiceAndKeyguardOption() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityFastUnlockSetting a = Robolectric.setupActivity(ActivityFastUnlockSetting.class);
        // The first click turns the shake switch on and starts ServiceFastUnlock; the second turns
        // it off and stops the same service.
        a.findViewById(R.id.shakeUnlockButton).performClick();
        assertEquals("on", LSTO.GetInstance().getUserKeyFastSwitch());
        assertEquals(ServiceFastUnlock.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        a.findViewById(R.id.shakeUnlockButton).performClick();
        assertEquals("off", LSTO.GetInstance().getUserKeyFastSwitch());
        assertEquals(ServiceFastUnlock.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The keyguard option is stored on its own setting and does not start or stop a service.
        a.findViewById(R.id.keyguardButton).performClick();
        assertEquals("on", LSTO.GetInstance().getUserKeyFastSecurity());
    }

    /** The windows that are the floating button (the others are the activities'). */
    private static List<View> floating(ShadowWindowManagerImpl wm) {
        List<View> found = new ArrayList<View>();
        // Every other window added to the window manager is skipped; only Button views are
        // returned.
        for (View v : wm.getViews())
            if (v instanceof Button)
                found.add(v);
        return found;
    }

    @Test
    public void floatingButtonOpensTheNearestFastLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ownAdminLock(LOCK_1, PWD_1);
        // marked for fast unlock in my locks
        KeyManageActivity keys = Robolectric.setupActivity(KeyManageActivity.class);
        ListView list = keys.findViewById(R.id.ownkeysListView);
        // Robolectric does not lay out list rows by itself, so the items are populated to make
        // getChildAt(0) non-null.
        shadowOf(list).populateItems();
        // The fast toggle on the first row opens a confirmation dialog, which must be confirmed
        // before the lock is stored as the fast lock.
        list.getChildAt(0).findViewById(R.id.listitemOwnKeysFast).performClick();
        press(dialog(), OK);
        assertEquals(LOCK_1, LSTO.GetInstance().getUserKeyFast(LOCK_1));
        LSTO.GetInstance().setUserKeyFastSwitch("on");
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity starts the service only when a fast lock is set and the switch is on; the
        // looper is advanced so its startup work runs.
        idle(3000);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceFastUnlock_2_3.class.getName(), started.getComponent().getClassName());

        // The service is built from the intent MainActivity sent, so it sees the same extras;
        // startCommand gets flags 0 and start id 1.
        ServiceFastUnlock_2_3 service = Robolectric.buildService(ServiceFastUnlock_2_3.class, started).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        List<View> button = floating(wm);
        assertEquals(1, button.size());
        // A single ACTION_DOWN is expected to remove the floating button and open the unlock
        // screen.
        button.get(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(floating(wm).isEmpty());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityFastUnlock.class.getName(), open.getComponent().getClassName());

        ActivityFastUnlock a = Robolectric.buildActivity(ActivityFastUnlock.class, open).setup().get();
        // Up to 100 rounds of a 100 ms real sleep plus 200 ms of looper time, so both the timer
        // thread and the posted UI work get to run.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(100); // the screen's timer looks for the lock on its own thread
            idle(200);
        }
        assertTrue(a.isFinishing());
        assertEquals(str(R.string.gpio_success), toast());
        // After the unlock the auto-open setting is expected to be off.
        assertEquals("off", LSTO.GetInstance().getUserKeyAutoOpenLock());
    }
}
