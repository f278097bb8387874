/*
 * Shared base for the UI tests. AppServer starts once per test class, and await pumps the main
 * looper while replies come back. After each test, finishServerRequests drains the AsyncTask
 * queue. login and as set up a logged-in user through requests and GlobalParameter alone, with no
 * login screen.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.UserRegisterRequest;
import com.lorlevan.db.CBL;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.SecureMessage;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Tests that run the app against the app-server stand-in. The server requests a test starts
 * (AsyncTaskManager's AsyncTasks) finish within it: their replies never land in the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Counts users made by login; together with the time digits it keeps each phone distinct while
     * the server lives for the whole class.
     */
    private static int sUsers;

    @BeforeClass
    public static void startServer() {
        AppServer.start();
    }

    /** Waits for the AsyncTasks queued so far and runs their replies, until a round starts no more. */
    @After
    public void finishServerRequests() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int round = 0; round < 50; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker counting down
            // means every earlier task has run.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown); // runs after the tasks queued before it
            done.await(30, TimeUnit.SECONDS);
            // An idle main looper means no reply is waiting. Otherwise running the replies may
            // queue more tasks, so another round follows, up to 50.
            if (main.isIdle()) {
                return;
            }
            main.idle();
        }
    }

    /** Runs the main looper until the condition holds (server replies arrive on other threads). */
    static void await(BooleanSupplier condition) {
        await(condition, "");
    }

    static void await(BooleanSupplier condition, String what) {
        boolean holds = condition.getAsBoolean();
        // Up to 500 tries 10 ms apart, about 5 s of real time, before the assertion fails with the
        // given text.
        for (int i = 0; i < 500 && !holds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            holds = condition.getAsBoolean();
        }
        assertTrue(what, holds);
    }

    /**
     * Registers a new account and logs it in here, with its per-user tables as registering makes
     * them. Only with this install's push id (mobileId) is it online for the server's pushes.
     */
    static void login(String mobileId) {
        // The phone is 1390, a three-digit counter and the last four digits of nanoTime: the third
        // user at a nanoTime ending in 1234 gets 13900031234.
        String phone = String.format("1390%03d%04d", ++sUsers, System.nanoTime() % 10000);
        new PhoneCodeRequest(null, 1, phone).sendRequest();
        // The register reply's data is taken as the new user's id and switched in at once.
        as(new UserRegisterRequest(phone, AppServer.lastCode(phone), mobileId, "pass1234").sendRequest().getData());
        GlobalParameter.bindedPhone = phone;
        GlobalParameter.LoginState = true;
        // Type 0 is the type a phone registration stores.
        GlobalParameter.UserType = 0;
    }

    /** The user logged in on this phone, with their own lock store. */
    static void as(String user) {
        GlobalParameter.UserId = user;
        // Tables are keyed by user id, so they exist before any screen reads them for this user.
        GlobalParameter.dbmgr.createStdKeyTable(user);
        GlobalParameter.dbmgr.createCityListTable(user);
        GlobalParameter.dbmgr.createLogTable(user);
        GlobalParameter.dbmgr.createJPushMsgTable(user);
        // The user's database name is derived from the hex form of the id.
        CBL.GetInstance().SetupDatabase(CBL.getUserDBName(SecureMessage.string2HexString(user)), null);
    }
}
