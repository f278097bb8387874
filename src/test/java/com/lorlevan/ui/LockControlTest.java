/*
 * Exercises the lock control screens against the controller from the base class. The admin screen
 * connects, syncs the lock's clock, unlocks, renames through LockNameEditActivity, changes the
 * admin password, factory-resets and deletes; the normal-user screen connects with a shared mKey.
 * Child screens are built from the intent the control screen started, and their result is handed
 * back with receiveResult so the control screen updates. sharedKey() stores one key in both CBL
 * and the controller so the two agree before a screen opens, and each test lets time pass after
 * setup before it checks the connection.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MLock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The control screens of one lock: the admin's and a shared key holder's. */
public class LockControlTest extends LockTestBase {

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void adminConnectsUnlocksRenamesAndDeletes() {
        ownAdminLock(LOCK_1, PWD_1);
        ActivityController<AdminShortCtrlActivity4Finger> c = Robolectric.buildActivity(AdminShortCtrlActivity4Finger.class).setup();
        AdminShortCtrlActivity4Finger a = c.get();
        // Lets 1.5 s pass so the screen can connect before anything is checked.
        idle(1500);
        assertTrue(controller().isLockConnected());
        assertEquals(str(R.string.ascf_rtc_ok), toast()); // first connect syncs the lock's clock
        // The clock sync leaves a nonzero synced time for this lock in LSTO.
        assertTrue(LSTO.GetInstance().getRtcSyncInfo(LOCK_1).syncedTime > 0);
        assertEquals(str(R.string.cn_ascf_been_locked), text(a, R.id.fingerCtrlLockState));
        // The battery label ends with a percent sign.
        assertTrue(text(a, R.id.fingerCtrlBatteryNum).endsWith("%"));

        click(a, R.id.fingerCtrlUnlockRl);
        idle(300);
        assertEquals(str(R.string.cn_ascf_been_unlock), text(a, R.id.fingerCtrlLockState));
        idle(6000); // the lock relocks by itself
        assertEquals(str(R.string.cn_ascf_been_locked), text(a, R.id.fingerCtrlLockState));

        click(a, R.id.fingerCtrlLockNameRl);
        // The rename screen gets the current name in the device_name extra.
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals("Front door", edit.getStringExtra("device_name"));
        LockNameEditActivity e = Robolectric.buildActivity(LockNameEditActivity.class, edit).setup().get();
        // A name of spaces only is refused with the input-name toast, so blanks count as empty.
        type(e, R.id.nameeditName, "  ");
        click(e, R.id.nameeditSave);
        assertEquals(str(R.string.cn_nea_input_name), toast());
        type(e, R.id.nameeditName, "Back door");
        click(e, R.id.nameeditSave);
        // Save stores the name in CBL itself and returns result code 201.
        assertEquals(201, shadowOf(e).getResultCode());
        assertEquals("Back door", CBL.GetInstance().getLock(LOCK_1).mComment);
        // Handing 201 back makes the admin screen show the new name.
        shadowOf(a).receiveResult(edit, 201, shadowOf(e).getResultIntent());
        assertEquals("Back door", text(a, R.id.fingerCtrlLockName));

        // Confirming delete removes the lock from CBL and finishes the screen with result code
        // 211.
        click(a, R.id.fingerCtrlDelete);
        press(dialog(), OK);
        assertFalse(CBL.GetInstance().LockExists(LOCK_1));
        assertEquals(211, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void adminPasswordChangeThenFactoryReset() {
        ownAdminLock(LOCK_2, PWD_2);
        ActivityController<AdminShortCtrlActivity4Finger> c = Robolectric.buildActivity(AdminShortCtrlActivity4Finger.class).setup();
        AdminShortCtrlActivity4Finger admin = c.get();
        idle(1500);
        click(admin, R.id.fingerCtrlDevicePwdRl);
        Intent open = shadowOf(admin).getNextStartedActivity();
        // The admin screen is paused while the password screen is in front.
        c.pause();
        ModifyDevicePwdActivity a = Robolectric.buildActivity(ModifyDevicePwdActivity.class, open).setup().get();
        type(a, R.id.modifydevicepwdOld, "wrongpass1");
        type(a, R.id.modifydevicepwdNew, "newpass99");
        type(a, R.id.modifydevicepwdConfirmNew, "newpass99");
        click(a, R.id.modifydevicepwdConfirmButton);
        assertEquals(str(R.string.cn_mdpa_fb_wrong_oldpwd), toast());

        type(a, R.id.modifydevicepwdOld, PWD_2);
        click(a, R.id.modifydevicepwdConfirmButton);
        AlertDialog done = dialog();
        assertEquals(str(R.string.cn_mdpa_fb_modify_success), shadowOf(done).getMessage().toString());
        done.dismiss();
        idle(100);
        assertEquals(121, shadowOf(a).getResultCode());
        // The stored admin key for PIN 1 becomes the PBKDF2 derivation of the new password.
        assertArrayEquals(SecureMessage.keyDerivePBKDF2("newpass99"), CBL.GetInstance().GetLTKByPIN(1, LOCK_2));

        // back on the admin screen, which reconnects with the new key
        shadowOf(admin).receiveResult(open, 121, null);
        c.resume();
        idle(1500);
        assertTrue(controller().isLockConnected());

        // The reset succeeds in two steps: the success toast after 300 ms, then the lock's removal
        // and result code 211 after another 1.6 s.
        click(admin, R.id.resetDevice);
        press(dialog(), OK);
        idle(300);
        assertEquals(str(R.string.cn_rda_reset_device_success), toast());
        idle(1600);
        assertFalse(CBL.GetInstance().LockExists(LOCK_2));
        assertEquals(211, shadowOf(admin).getResultCode());

        // the lock is back to its factory admin password
        controller().setLock(new M2MLock(LOCK_2, "Front door", 6, 1, SecureMessage.keyDerivePBKDF2(PWD_2)));
        // After the reset, the key from the original password connects again.
        connect();
        assertTrue(controller().isLockConnected());
    }

    @Test
    public void aFinishedScreenGetsNoLaterLockEvent() {
        ownAdminLock(LOCK_1, PWD_1);
        ActivityController<AdminShortCtrlActivity4Finger> c = Robolectric.buildActivity(AdminShortCtrlActivity4Finger.class).setup();
        idle(1500);
        assertTrue(controller().isLockConnected());
        // Finished and paused but not destroyed, so the screen is still alive when the lock drops
        // the link.
        c.get().finish();
        c.pause();
        // The latest dialog before the drop; if the same object is still latest afterwards, no new
        // dialog appeared.
        android.app.Dialog before = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        idle(61000); // the lock drops an idle link before the screen is destroyed
        assertFalse(controller().isLockConnected());
        assertTrue(before == org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void sharedKeyHolderUnlocks() {
        sharedKey(LOCK_2, PWD_2, 0);
        NormalUserShortCtrlActivity a = Robolectric.setupActivity(NormalUserShortCtrlActivity.class);
        idle(1000);
        assertTrue(controller().isLockConnected());
        // An authEnd of 0 shows as valid for ever.
        assertEquals(str(R.string.cn_kla_forever_valid), text(a, R.id.userCtrlBeginEndTime));
        click(a, R.id.userCtrlUnlockRl);
        idle(300);
        assertEquals(str(R.string.cn_ascf_been_unlock), text(a, R.id.userCtrlLockState));
    }

    @Test
    public void sharedKeyHolderConnectsOnceBluetoothIsTurnedOn() {
        sharedKey(LOCK_2, PWD_2, 0);
        // With Bluetooth off, the screen asks the user to enable it instead of connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        NormalUserShortCtrlActivity a = Robolectric.setupActivity(NormalUserShortCtrlActivity.class);
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // The adapter is turned on before RESULT_OK is delivered, matching what the system request
        // does; the screen then connects.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle(1000);
        assertTrue(controller().isLockConnected());
    }

    @Test
    public void expiredKeyIsRefused() {
        // authEnd is one minute in the past, in seconds since the epoch.
        sharedKey(LOCK_2, PWD_2, System.currentTimeMillis() / 1000 - 60);
        Robolectric.setupActivity(NormalUserShortCtrlActivity.class);
        idle(1000);
        assertFalse(controller().isLockConnected());
        // An expired key is refused before connecting, with the out-of-date dialog.
        assertEquals(str(R.string.cn_mkma_mkey_outofdate), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void lockOutOfRange() {
        CBL.GetInstance().AddNewLock(ABSENT_LOCK, 6, 2, "Garage", new byte[16], 0, 0, "", 0);
        controller().setLock(new M2MLock(ABSENT_LOCK, "Garage", 6, 2, new byte[16]));
        // The lock is stored and set on the controller but not in range; after 3.5 s the screen
        // gives up with the not-scanned toast and keeps the connect label.
        NormalUserShortCtrlActivity a = Robolectric.setupActivity(NormalUserShortCtrlActivity.class);
        idle(3500);
        assertFalse(controller().isLockConnected());
        assertEquals(str(R.string.cn_bt_noscaned), toast());
        assertEquals(str(R.string.cn_slock_connect), text(a, R.id.userCtrlConnectText));
    }

    /** The lock issues an mKey to its admin; this user holds it until authEnd (0: for ever). */
    private static void sharedKey(String mac, String adminPwd, long authEnd) {
        // issueMKey returns the key id at index 0 and the long-term key as hex at index 1.
        String[] key = issueMKey(mac, adminPwd);
        assertNotNull(key[1]);
        int id = Integer.parseInt(key[0]);
        byte[] ltk = SecureMessage.hexStringToByteArray(key[1]);
        // The same id and key go into CBL and the controller, so the screen finds the lock stored
        // and the controller accepts the key.
        CBL.GetInstance().AddNewLock(mac, 6, id, "Garden door", ltk, 0, authEnd, "", 0);
        controller().setLock(new M2MLock(mac, "Garden door", 6, id, ltk));
    }
}
