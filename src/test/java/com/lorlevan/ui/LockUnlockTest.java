/*
 * Unlocks from the main page with one owned lock in range, with two, and with none. Each test
 * stores keys, opens MainActivity, waits for scans, taps the pass button and checks the button's
 * icon or the toast.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ListView;

import com.lorlevan.app.R;
import com.lorlevan.utils.NearbyDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Unlocking from the main page: the nearest lock the user holds a key for. */
public class LockUnlockTest extends LockTestBase {

    private MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(3000); // a few scans
        return a;
    }

    private static int image(ImageButton b) {
        // Resource id the button's current drawable was created from, which is how the success
        // icon is told apart.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unlocksTheNearestLock() {
        ownAdminLock(LOCK_1, PWD_1);
        MainActivity a = main();
        ImageButton button = a.findViewById(R.id.passImgButton);
        button.performClick();
        // 1.5 simulated seconds cover the connect and unlock exchange before the icon is checked.
        idle(1500);
        assertEquals(R.drawable.ic_open_success, image(button));
    }

    @Test
    public void picksOneOfSeveralLocksNearby() {
        ownAdminLock(LOCK_2, PWD_2);
        ownAdminLock(LOCK_1, PWD_1);
        MainActivity a = main();
        ImageButton button = a.findViewById(R.id.passImgButton);
        button.performClick();
        idle(500);
        ListView nearby = a.findViewById(R.id.rightslidingList);
        assertEquals(2, nearby.getAdapter().getCount());
        // The nearby list's order is not fixed, so the row holding LOCK_2 is found first: index 0
        // if row 0 is LOCK_2, otherwise 1.
        int i = ((NearbyDevice) nearby.getAdapter().getItem(0)).mDeviceAddr.equals(LOCK_2) ? 0 : 1;
        shadowOf(nearby).performItemClick(i);
        idle(1500);
        assertEquals(R.drawable.ic_open_success, image(button));
    }

    @Test
    public void noLockInRange() {
        ownAdminLock(ABSENT_LOCK, PWD_1);
        MainActivity a = main();
        ((ImageButton) a.findViewById(R.id.passImgButton)).performClick();
        idle(100);
        assertEquals(str(R.string.cn_fp_not_scaned_nearby_device), toast());
    }
}
