/*
 * Checks the lists that open a lock's control screen and the list of hidden access keys. Tapping a
 * lock row must set that lock on controller() before the control screen starts: the admin lock
 * opens the admin screen and the shared one opens the user screen. A 211 result passed back from a
 * control screen makes the list drop the lock. The last test seeds one access key, marks it hidden
 * in LSTO, and shows it again from KeyHideActivity.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.utils.GlobalParameter;
import com.norrira.stcontrol.M2MLock;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** The key lists: my locks, hidden access keys. */
public class LockKeysTest extends LockTestBase {

    @Test
    public void myLocksOpenTheirControlScreens() {
        ownAdminLock(LOCK_1, PWD_1);
        // A second lock with PIN 2 and an end time three days ahead, which the list opens in the
        // user screen below.
        CBL.GetInstance().AddNewLock(LOCK_2, 6, 2, "Garden door", new byte[16], 0,
                System.currentTimeMillis() / 1000 + 3 * 24 * 3600, "", 0);
        KeyManageActivity a = Robolectric.setupActivity(KeyManageActivity.class);
        ListView list = a.findViewById(R.id.ownkeysListView);
        assertEquals(2, list.getAdapter().getCount());
        // populateItems lays out the rows, so performItemClick has row views to click.
        shadowOf(list).populateItems();

        // Rows are found by address because the test doesn't fix the order of the list.
        shadowOf(list).performItemClick(position(list, LOCK_1));
        Intent admin = shadowOf(a).getNextStartedActivity();
        assertEquals(AdminShortCtrlActivity4Finger.class.getName(), admin.getComponent().getClassName());
        assertEquals(LOCK_1, controller().getLock().getAddress());

        shadowOf(list).performItemClick(position(list, LOCK_2));
        Intent user = shadowOf(a).getNextStartedActivity();
        assertEquals(NormalUserShortCtrlActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(2, controller().getLock().getPIN());

        // the control screen deleted the lock
        shadowOf(a).receiveResult(user, 211, null);
        // The 211 result alone makes the list drop the row and show the delete-success toast.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(str(R.string.cn_delete_success), toast());
    }

    @Test
    public void myDevicesFromTheLeftMenu() {
        ownAdminLock(LOCK_1, PWD_1);
        CommunityKeysListActivity a = Robolectric.setupActivity(CommunityKeysListActivity.class);
        ListView list = a.findViewById(R.id.comkeysListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent admin = shadowOf(a).getNextStartedActivity();
        assertEquals(AdminShortCtrlActivity4Finger.class.getName(), admin.getComponent().getClassName());
        assertEquals(LOCK_1, controller().getLock().getAddress());

        // the lock was deleted there: with the last one gone the list closes
        shadowOf(a).receiveResult(admin, 211, null);
        // With its only lock gone, the list closes itself with result code 131.
        assertEquals(131, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    private static int position(ListView list, String mac) {
        // No bound check, so the address must already be in the list.
        int i = 0;
        while (!((M2MLock) list.getAdapter().getItem(i)).getAddress().equals(mac))
            i++;
        return i;
    }

    @Test
    public void hiddenKeyIsShownAgain() {
        GetKeyResponse.KeyInfo gate = new GetKeyResponse.KeyInfo();
        gate.mLockUUID = "C8:FD:19:4A:10:03";
        gate.mKeyTitle = "Garden Court main gate";
        gate.mCommunityTitle = "Garden Court";
        gate.mAuthStatus = 1;
        GlobalParameter.dbmgr.refreshStdKeyTable(GlobalParameter.UserId, Arrays.asList(gate));
        // The key is stored first and then marked hidden, so the hidden-keys list has it to show.
        LSTO.GetInstance().setUserKeysHide(gate.mLockUUID);

        KeyHideActivity a = Robolectric.setupActivity(KeyHideActivity.class);
        ListView list = a.findViewById(R.id.accessListView);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        idle(100);
        // Confirming the dialog unhides the key: the list empties and LSTO no longer holds a hide
        // entry for it.
        press(dialog(), OK);
        assertEquals(0, list.getAdapter().getCount());
        assertNull(LSTO.GetInstance().getUserKeysHide(gate.mLockUUID));
    }
}
