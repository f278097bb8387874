package com.norrira.ltcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlevan.stub.relay.RelayLockCentre;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** The remote controller drives a simulated lock through the relay stand-in over TLS. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // no app start: its time check would ask the named NTP hosts
public class M2MRemoteControllerTest {
    static final String LOCK = "C8:FD:19:4A:10:05", PWD = "sbox12345";
    /**
     * Holds the latest arguments per callback name. A second call before await overwrites the
     * first, and await removes the entry so that the next wait needs a new call.
     */
    final Map<String, Object[]> events = new ConcurrentHashMap<String, Object[]>();

    @Test
    public void remoteUnlockThenLogRead() {
        RelayLockCentre.start();
        M2MRemoteController.init(RuntimeEnvironment.getApplication());
        M2MRemoteController c = M2MRemoteController.getController();
        c.setRemoteCtrlCallback((M2MRemoteCtrlCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {M2MRemoteCtrlCallback.class}, (proxy, m, args) -> {
                    // A callback without arguments is stored as an empty array, since
                    // ConcurrentHashMap refuses null values.
                    events.put(m.getName(), args == null ? new Object[0] : args);
                    return null;
                }));
        c.setLock(new M2MLock(LOCK, "Gate", 6, 1, SecureMessage.keyDerivePBKDF2(PWD)));
        RelayLockCentre.Session s = RelayLockCentre.book(LOCK, 1, c.getNonce());
        c.lockConnect(s.id, s.key);
        // The first argument of onLockConnected is the connection state, which must be CONN_OK.
        assertEquals(M2MBLEController.ConnState.CONN_OK, await("onLockConnected")[0]);

        c.unLock();
        await("onLockStateChanged");
        // After the unlock callback, the controller's lock object shows the motor on.
        assertTrue(c.getLock().mMotorOn);

        c.logRead(0);
        @SuppressWarnings("unchecked")
        List<M2MLog> logs = (List<M2MLog>) await("onLogRead")[0];
        // The first log entry is the unlock just sent, made with key id 1.
        assertEquals(M2MBLEController.CmdType.CMDTYPE_UNLOCK, logs.get(0).mCmdType);
        assertEquals(1, logs.get(0).mKeyId);

        // admin password change (sent in parts that fit a relayed frame), then back: the second
        // change, on a session under the new password's LTK, passes only if the lock took that LTK
        for (String[] p : new String[][] {{PWD, "sbox-new-1"}, {"sbox-new-1", PWD}}) {
            c.adminPasswdModify(p[0], p[1]);
            await("onAdminPasswdModified");
            pause(1000); // the controller closes the old socket in the background before it reconnects
            // Each round needs a new lock object under the new password's LTK and a fresh session
            // booked with the controller's current nonce. The second round restores PWD, so the
            // lock ends where it began.
            c.setLock(new M2MLock(LOCK, "Gate", 6, 1, SecureMessage.keyDerivePBKDF2(p[1])));
            s = RelayLockCentre.book(LOCK, 1, c.getNonce());
            c.lockConnect(s.id, s.key);
            await("onLockConnected");
        }
        c.lockDisconnect();
    }

    /** The socket reader is stopped and started again while its thread is still reading: one thread reads on. */
    @Test
    public void restartedReaderLeavesOneThreadReading() throws Exception {
        // readers collects every thread that enters doWork. reading opens once the first one is
        // inside, and frameIn keeps it blocked there.
        Set<Thread> readers = ConcurrentHashMap.newKeySet();
        CountDownLatch reading = new CountDownLatch(1), frameIn = new CountDownLatch(1);
        M2MAsyncWorker worker = new M2MAsyncWorker(new M2MAsyncWorkerContinuousJob() {
            @Override
            protected void doWork() {
                readers.add(Thread.currentThread());
                reading.countDown();
                try {
                    frameIn.await();
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        worker.start();
        reading.await();
        // Stop and start follow each other while the first thread is still blocked on frameIn.
        worker.stop();
        worker.start();
        frameIn.countDown();
        // After the release, 300 ms lets the threads leave or loop, and then only the live ones
        // are counted.
        Thread.sleep(300);
        readers.removeIf(t -> !t.isAlive());
        assertEquals(1, readers.size());
        worker.stop();
    }

    /** Runs the main looper (replies come over real sockets and threads) until the callback came. */
    Object[] await(String callback) {
        // At most 500 rounds of a 20 ms sleep plus a looper idle, so about 10 s pass before the
        // assertion fails.
        for (int i = 0; i < 500 && !events.containsKey(callback); i++)
            pause(20);
        assertTrue(callback + " not called; got " + events.keySet(), events.containsKey(callback));
        return events.remove(callback);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs the main looper tasks that are due within the next 20 ms of its clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
