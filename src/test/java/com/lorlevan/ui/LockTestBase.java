/*
 * Brings the app up for each test with Bluetooth enabled and a user logged in. It then gives
 * subclasses helpers that store and select admin keys, drive the single shared BLE controller,
 * advance the paused main looper, and reach views, toasts and dialogs. Helpers that trigger work
 * end with idle, so posted callbacks and the simulated locks' replies run before the caller
 * asserts. Controller state is shared: setLock and setCallback replace whatever an earlier helper
 * installed, so calls that act on the selected lock must follow the matching setLock.
 */
package com.lorlevan.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lorlevan.db.CBL;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLECtrlCallback;
import com.norrira.stcontrol.M2MLock;
import com.norrira.utils.BluetoothUtil;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * The app started as BeginActivity does it (BaseApplication.init) with Bluetooth on, a user logged
 * in (an account the app-server stand-in knows) with an empty lock store, and the simulated locks
 * of stubs/stcontrol-locks.txt in range.
 */
public abstract class LockTestBase extends AppTestBase {
    /** fLock-1 locks of the data file with their factory admin passwords. */
    protected static final String LOCK_1 = "C8:FD:19:4A:10:01", PWD_1 = "admin1234";
    /**
     * Second lock of the data file, used where two owned locks must be in range at once, with its
     * admin password.
     */
    static final String LOCK_2 = "C8:FD:19:4A:10:02", PWD_2 = "garden5678";
    static final String FAR_LOCK = "C8:FD:19:4A:10:04";
    /**
     * The no-lock test expects no scan to find this address, so a key stored for it leaves the
     * user with no lock in range.
     */
    static final String ABSENT_LOCK = "C8:FD:19:4A:10:99";

    @Before
    public void startApp() {
        // Bluetooth is switched on before init, so the app starts with the adapter already
        // enabled.
        BluetoothUtil.getAdapter(RuntimeEnvironment.getApplication()).enable();
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        login("");
    }

    static M2MBLEController controller() {
        return M2MBLEController.getController();
    }

    /** Stores an admin key for the lock (as adding it does) and selects it, as the lock list does. */
    protected static M2MLock ownAdminLock(String mac, String pwd) {
        // The same derived key goes to the store and to the controller's lock object, so both hold
        // one credential.
        byte[] ltk = SecureMessage.keyDerivePBKDF2(pwd);
        CBL.GetInstance().AddNewLock(mac, 6, 1, "Front door", ltk, System.currentTimeMillis() / 1000, 0, "admin", 0);
        M2MLock lock = new M2MLock(mac, "Front door", 6, 1, ltk);
        // Selecting is a separate step from storing: controller calls such as lockConnect act on
        // whatever lock was set last.
        controller().setLock(lock);
        return lock;
    }

    /** Connects the selected lock, as the admin screen does before opening its sub-screens. */
    static void connect() {
        controller().lockConnect();
        idle(1000);
    }

    /** An mKey the lock issues over an admin connection: {id, hex key}. */
    static String[] issueMKey(String mac, String adminPwd) {
        // Filled by the callback; both entries stay null if the lock never reports an mKey.
        final String[] got = new String[2];
        controller().setLock(new M2MLock(mac, "Admin", 6, 1, SecureMessage.keyDerivePBKDF2(adminPwd)));
        // A dynamic proxy implements every callback method, records only onMKeyReceived and
        // ignores the rest by returning null.
        controller().setCallback((M2MBLECtrlCallback) Proxy.newProxyInstance(M2MBLECtrlCallback.class.getClassLoader(),
                new Class<?>[] {M2MBLECtrlCallback.class}, (proxy, m, args) -> {
                    if (m.getName().equals("onMKeyReceived")) {
                        got[0] = String.valueOf(args[0]);
                        got[1] = (String) args[1];
                    }
                    return null;
                }));
        connect();
        // Reset comes before the request, and each is followed by an idle so its reply lands
        // before the next command is sent.
        controller().mKeyReset();
        idle(200);
        controller().mKeyRequest(0);
        idle(200);
        controller().lockDisconnect();
        // The callback is removed after disconnecting so that later controller events do not write
        // into this array.
        controller().setCallback(null);
        idle(100);
        return got;
    }

    protected static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(100);
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        idle(100);
    }

    protected static final int OK = DialogInterface.BUTTON_POSITIVE;

    static View in(Dialog d, int id) {
        return d.findViewById(id);
    }
}
