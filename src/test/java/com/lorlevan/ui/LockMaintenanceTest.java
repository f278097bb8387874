/*
 * Opens each of the admin's sub-screens directly, after storing the admin lock and connecting, as
 * the admin screen would leave things. It checks the keypad code's mismatch refusal and its
 * success. It walks the fingerprint list through add, rename, delete and reset, checking both the
 * screen and CBL. It also checks that an unlock made before the log screen opens appears as its
 * first row and in the stored log.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.SKey;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The admin's sub-screens, opened (as from the admin screen) with the lock connected. */
public class LockMaintenanceTest extends LockTestBase {

    @Test
    public void keypadCode() {
        ownAdminLock(LOCK_1, PWD_1);
        // The lock is connected before the screen is built, as it would be when this screen is
        // reached from the admin screen.
        connect();
        ModifyUnlockPasswdActivity a = Robolectric.setupActivity(ModifyUnlockPasswdActivity.class);
        type(a, R.id.modifyunlockpwdNew, "123456");
        // The confirmation swaps the last two digits, so the screen must answer with the mismatch
        // toast.
        type(a, R.id.modifyunlockpwdConfirmNew, "123465");
        click(a, R.id.modifyunlockpwdConfirmButton);
        assertEquals(str(R.string.cn_pma_pwd_not_match), toast());

        type(a, R.id.modifyunlockpwdConfirmNew, "123456");
        click(a, R.id.modifyunlockpwdConfirmButton);
        assertEquals(str(R.string.cn_pma_apply_ok), toast());
        // A successful change closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void fingerprintsAddRenameDeleteReset() {
        ownAdminLock(LOCK_1, PWD_1);
        connect();
        FingerManageActivity a = Robolectric.setupActivity(FingerManageActivity.class);
        ListView list = a.findViewById(R.id.keyList);
        click(a, R.id.addkeyAddImg);
        idle(5000); // three presses on the sensor
        AlertDialog name = dialog();
        ((EditText) name.findViewById(R.id.edit_name)).setText("Thumb");
        press(name, OK);
        assertEquals(1, list.getAdapter().getCount());
        // After one add the counter reads 1/1000.
        assertEquals("1/1000", ((TextView) a.findViewById(R.id.addkeyKeyNum)).getText().toString());
        List<SKey> stored = CBL.GetInstance().getFingerprintList(LOCK_1);
        assertEquals("Thumb", stored.get(0).mComment);
        int id = stored.get(0).mKeyId;

        // rename works on the phone alone
        controller().lockDisconnect();
        idle(100);
        shadowOf(list).performItemClick(0);
        idle(100);
        AlertDialog options = dialog();
        options.findViewById(R.id.mkeyEdit).performClick();
        idle(100);
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Index");
        press(edit, OK);
        assertEquals("Index", CBL.GetInstance().getFingerComment(id, LOCK_1));

        // Deleting needs the lock, so it is reconnected first.
        connect();
        shadowOf(list).performItemClick(0);
        idle(100);
        dialog().findViewById(R.id.mkeyDel).performClick();
        idle(100);
        press(dialog(), OK);
        idle(500);
        // The toast ends with the id of the fingerprint deleted, which was read from the store
        // before the rename.
        assertEquals(str(R.string.cn_fma_fb_del_success) + id, toast());
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(CBL.GetInstance().getFingerprintList(LOCK_1).isEmpty());

        click(a, R.id.keyReset);
        press(dialog(), OK);
        idle(500);
        // Only the start of the reset toast is fixed.
        assertTrue(toast().startsWith(str(R.string.cn_fma_fb_reset_success)));
    }

    @Test
    public void logReadShowsTheUnlock() {
        ownAdminLock(LOCK_1, PWD_1);
        connect();
        // The unlock happens before the log screen opens, so there is at least one entry to read
        // back.
        controller().unLock();
        idle(500);
        ReadLogActivity a = Robolectric.setupActivity(ReadLogActivity.class);
        idle(3000);
        ListView list = a.findViewById(R.id.readlogLogListView);
        assertTrue(list.getAdapter().getCount() > 0);
        // Lays out the rows so that getChildAt(0) returns the first one.
        shadowOf(list).populateItems();
        android.view.View row = list.getChildAt(0);
        assertEquals("Open lock", ((TextView) row.findViewById(R.id.logitemOperation)).getText().toString());
        assertEquals("Admin", ((TextView) row.findViewById(R.id.logitemName)).getText().toString());
        // The rows on screen and the stored log must match in count.
        assertEquals(list.getAdapter().getCount(), CBL.GetInstance().GetLogList(LOCK_1).size());
    }
}
