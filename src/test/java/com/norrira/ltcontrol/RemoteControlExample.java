/*
 * Plays a scripted remote session and prints it instead of asserting anything. The callback proxy
 * prints each callback's name and formatted arguments and adds the name to seen. send clears seen,
 * runs one command and waits up to about 5 s for any of the callbacks listed for it. After the
 * password change, the script waits, builds a lock under the new LTK and books a new session
 * before the next commands.
 */
package com.norrira.ltcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlevan.stub.relay.RelayLockCentre;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Example (README: "Remote lock control"): the remote controller drives the simulated lock
 * C8:FD:19:4A:10:01 (admin password admin1234) through the relay stand-in and prints each command
 * and every callback that comes back. Not part of the test run; run it with -Dtest=RemoteControlExample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // no app start: its time check would ask the named NTP hosts
public class RemoteControlExample {
    /**
     * Names of the callbacks since the last send; it is a concurrent set because callbacks and the
     * polling loop may run on different threads.
     */
    final Set<String> seen = ConcurrentHashMap.newKeySet();

    @Test
    public void run() {
        System.out.println("relay lock centre stand-in on 127.0.0.1:" + RelayLockCentre.start());
        M2MRemoteController.init(RuntimeEnvironment.getApplication());
        final M2MRemoteController c = M2MRemoteController.getController();
        c.setRemoteCtrlCallback((M2MRemoteCtrlCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {M2MRemoteCtrlCallback.class}, (proxy, m, args) -> {
                    // The lock is passed so that a state change also prints motor and battery.
                    System.out.println("   <- " + m.getName() + show(m.getName(), args, c.getLock()));
                    seen.add(m.getName());
                    return null;
                }));
        c.setLock(new M2MLock("C8:FD:19:4A:10:01", "Front door", 6, 1, SecureMessage.keyDerivePBKDF2("admin1234")));
        RelayLockCentre.Session s = RelayLockCentre.book("C8:FD:19:4A:10:01", 1, c.getNonce());
        send("lockConnect(session " + s.id + ")", () -> c.lockConnect(s.id, s.key), "onLockConnected");
        send("unLock", c::unLock, "onLockStateChanged");
        send("lockStateRequest", c::lockStateRequest, "onLockStateChanged");
        // Either listed callback ends the wait, so an error answer doesn't cost the full 5 s.
        send("mKeyRequest", () -> c.mKeyRequest(0L), "onMKeyReceived", "onMKeyError");
        send("adminPasswdModify", () -> c.adminPasswdModify("admin1234", "front-door-2"), "onAdminPasswdModified", "onMKeyError");
        // the change ends the session: a new one under the new password's LTK, once the old socket is closed
        idle(1000);
        c.setLock(new M2MLock("C8:FD:19:4A:10:01", "Front door", 6, 1, SecureMessage.keyDerivePBKDF2("front-door-2")));
        RelayLockCentre.Session s2 = RelayLockCentre.book("C8:FD:19:4A:10:01", 1, c.getNonce());
        send("lockConnect(session " + s2.id + ", new password)", () -> c.lockConnect(s2.id, s2.key), "onLockConnected");
        send("lockStateRequest", c::lockStateRequest, "onLockStateChanged");
        send("fingerprintAdd", c::fingerprintAdd, "onFingerprintAdd");
        send("fingerprintDelete(1)", () -> c.fingerprintDelete(1), "onFingerprintDel");
        send("fingerprintReset", c::fingerprintReset, "onFingerprintReset");
        send("logRead(0)", () -> c.logRead(0), "onLogRead");
        send("lockDisconnect", c::lockDisconnect, "onLockDisconnected");
    }

    /** Sends one command, then runs the main looper until one of the callbacks came (or 5 s passed). */
    void send(String what, Runnable command, String... callbacks) {
        System.out.println("-> " + what);
        // Cleared first, so only callbacks after this command are counted.
        seen.clear();
        command.run();
        // 250 rounds of idle(20) give about 5 s of real time.
        for (int i = 0; i < 250 && Arrays.stream(callbacks).noneMatch(seen::contains); i++)
            idle(20);
        // A timeout is printed and the script goes on; nothing fails.
        if (Arrays.stream(callbacks).noneMatch(seen::contains))
            System.out.println("   (no answer)");
    }

    /** Runs the main looper for ms of real time (replies come over real sockets and threads). */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again instead of the run being failed.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Joins the arguments as text, giving each log entry of a List argument its own line. For
     * example, a state change with argument CONN_OK and a lock at 80% with its motor off gives
     * "(CONN_OK, motor off, battery 80%)".
     */
    static String show(String callback, Object[] args, M2MLock lock) {
        List<String> out = new ArrayList<String>();
        for (Object a : args == null ? new Object[0] : args) {
            if (a instanceof List) {
                for (Object o : (List<?>) a) {
                    // Any List argument is taken to hold only M2MLog entries.
                    M2MLog l = (M2MLog) o;
                    out.add("\n      log " + l.mLogId + ": key " + l.mKeyId + " " + l.mCmdType + " at " + l.mTimeStp);
                }
            } else {
                out.add(String.valueOf(a));
            }
        }
        if (callback.equals("onLockStateChanged"))
            out.add("motor " + (lock.mMotorOn ? "on" : "off") + ", battery " + lock.mLastBatteryLevel + "%");
        return "(" + String.join(", ", out) + ")";
    }
}
