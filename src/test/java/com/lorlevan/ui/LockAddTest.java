/*
 * Adds a BLE lock through the scan screen. Each test starts with the scan screen open and listing
 * the locks in range, taps one, fills the name and admin password dialog, and checks the local
 * lock store through CBL. add() finds the row by MAC address, so callers need not know the list
 * order. The tests cover a full add with its key download, an error marker mid-download that must
 * leave no lock behind, a short and then a wrong password, and a lock out of range.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLECtrlCallback;
import com.norrira.stcontrol.M2MBLEDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Adding a lock: scan, pick it, name it and give its admin password. */
public class LockAddTest extends LockTestBase {
    /**
     * Scan screen controller and its device list, set up before each test.
     */
    private ActivityController<DeviceScanActivityNew> scan;
    private ListView list;

    @Before
    public void openScan() {
        // Declares BLE support before the scan screen is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        scan = Robolectric.buildActivity(DeviceScanActivityNew.class).setup();
        list = scan.get().findViewById(R.id.devicescanList);
        // Lets the scan run for 2.5 s before any test reads the list.
        idle(2500);
    }

    /** Taps the scanned lock and fills the add dialog; returns the dialog after "Add". */
    private AlertDialog add(String mac, String name, String pwd) {
        // Linear search from row 0 by MAC address; the MAC must be among the listed devices.
        int i = 0;
        while (!((M2MBLEDevice) list.getAdapter().getItem(i)).getAddress().equals(mac))
            i++;
        shadowOf(list).performItemClick(i);
        idle(100);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.friendlyname)).setText(name);
        ((EditText) d.findViewById(R.id.password)).setText(pwd);
        // The dialog is returned after Add so callers can read field errors on it.
        press(d, OK);
        return d;
    }

    @Test
    public void addsTheLockWithItsKeys() {
        // only the fLock-1 locks in range are listed, the sLock-2 is not
        assertEquals(4, list.getAdapter().getCount());
        add(LOCK_1, "Front door", PWD_1);
        idle(3000);
        assertEquals(str(R.string.cn_slock_add_success), toast());
        assertTrue(CBL.GetInstance().LockExists(LOCK_1));
        assertEquals("Front door", CBL.GetInstance().getLock(LOCK_1).mComment);
        // A successful add stores twenty regular mKeys from the lock.
        assertEquals(20, CBL.GetInstance().GetRegularMKeyList(LOCK_1).size());
        // The link is closed again once the add is done.
        assertFalse(controller().isLockConnected());

        // picked again, it is already there
        shadowOf(list).performItemClick(0);
        // Picking a lock that is already stored shows the already-exists dialog instead of the add
        // dialog.
        idle(100);
        assertEquals(str(R.string.cn_slock_already_exist), shadowOf(dialog()).getMessage().toString());

        // Back from the scan screen reports result code 101 with really_add_device set, so the
        // caller learns that a lock was added.
        scan.get().onBackPressed();
        assertEquals(101, shadowOf(scan.get()).getResultCode());
        assertTrue(shadowOf(scan.get()).getResultIntent().getBooleanExtra("really_add_device", false));
    }

    @Test
    public void anErrorMarkerPartWayThroughTheKeysLeavesNoLock() throws Exception {
        add(LOCK_1, "Front door", PWD_1);
        // Polls in 20 ms steps, at most 300 times, until at least three keys are stored, so the
        // error marker lands part-way through the download.
        for (int i = 0; i < 300 && CBL.GetInstance().GetRegularMKeyList(LOCK_1).size() < 3; i++)
            idle(20);
        // The controller's private mCallback is reached by reflection so that an onMKeyReceived
        // with the 0xff code can be injected.
        java.lang.reflect.Field callback = M2MBLEController.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((M2MBLECtrlCallback) callback.get(controller())).onMKeyReceived(0xff, null); // as the lock marks an error
        idle(3000);
        // Both the lock and its admin key (PIN 1) must be gone after the rollback.
        assertFalse(CBL.GetInstance().LockExists(LOCK_1));
        assertEquals(null, CBL.GetInstance().GetLTKByPIN(1, LOCK_1)); // nor its admin key
        assertFalse(str(R.string.cn_slock_add_success).equals(toast()));
    }

    @Test
    public void refusals() {
        // A password that is too short is refused on the field itself: the error sits on the
        // password EditText.
        AlertDialog d = add(LOCK_2, "Garden", "short");
        assertEquals(str(R.string.cn_slock_pwdlen8), ((EditText) d.findViewById(R.id.password)).getError().toString());
        ((EditText) d.findViewById(R.id.password)).setText("wrongpass1");
        press(d, OK);
        idle(1500);
        // A password of the right length that the lock rejects gives the invalid-connection dialog
        // after 1.5 s.
        assertEquals(str(R.string.cn_slock_connect_fail_invalid), shadowOf(dialog()).getMessage().toString());
        assertFalse(CBL.GetInstance().LockExists(LOCK_2));
    }

    @Test
    public void lockTooFarAway() {
        add(FAR_LOCK, "Shed", "faraway99");
        idle(9000);
        // After 9 s without reaching the far lock, the add ends in the timeout dialog.
        assertEquals(str(R.string.cn_slock_addfail_timeout), shadowOf(dialog()).getMessage().toString());
        assertFalse(CBL.GetInstance().LockExists(FAR_LOCK));
    }
}
