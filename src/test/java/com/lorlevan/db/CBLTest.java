/*
 * Exercises the CBL per-user database: locks, regular keys, share records, fingerprints, logs and
 * device sync with the server. Before each test the singleton is initialised and opened on a user
 * database; after each test it is closed. addAdminLock builds one admin lock with its keys,
 * records, a fingerprint and two logs, and the tests read them back, update, reset, delete and
 * switch user databases. The sync test runs a small loopback server that stores the last upload
 * and returns it on download. waitFor alternates looper idling and short sleeps until the
 * background work reports completion.
 */
package com.lorlevan.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.SKey;
import com.lorlevan.utils.SLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The per-user lock store, as the lock screens and the key list use it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CBLTest {
    /**
     * Two lock addresses; most tests use both to show that each operation touches only the lock it
     * names.
     */
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    /**
     * The last byte exceeds 0x7f and is negative as a Java byte, so the round trip must keep
     * signed bytes intact.
     */
    private static final byte[] LTK = {1, 2, 3, (byte) 0xfe};

    private CBL cbl;

    @Before
    public void setUp() {
        // Init must run before GetInstance, and SetupDatabase before any data call; each user id
        // maps to its own database name.
        CBL.Init(RuntimeEnvironment.getApplication());
        cbl = CBL.GetInstance();
        cbl.SetupDatabase(CBL.getUserDBName("3131"), null);
    }

    @After
    public void tearDown() {
        // Closing the database ends each test's use of the singleton, so the next setUp opens a
        // fresh database.
        cbl.CloseDatabase();
    }

    /** An admin lock as ILockAddDialogFragment stores it, with its 20 shared keys. */
    private void addAdminLock(String lock) {
        // Admin key number 1 with expiry 0, comment "admin" and lock type 6; the tests below read
        // these back through the key-1 getters.
        cbl.AddNewLock(lock, 6, 1, "Front door", LTK, 1700000000L, 0, "admin", 0);
        // Key ids 2 to 21 give 20 regular keys, each with a share record that starts unassigned
        // and with an empty receiver.
        for (int id = 2; id <= 21; id++) {
            SKey key = new SKey(id, "0a0b0c" + id, "unused");
            cbl.AddRegularMKey(key, lock, 0L);
            cbl.addMKeyShareRecord(lock, new MKeyShareRecord(key, 0, false, false, "", 0));
        }
        cbl.addFingerprint(7, "thumb", lock);
        // Log ids 5 and 9 are added, so the latest log id for this lock is 9.
        cbl.AddLog(new SLog(5, 1700000100L, 2, "Bob", 1, ""), lock);
        cbl.AddLog(new SLog(9, 1700000200L, 1, "Admin", 1, ""), lock);
    }

    @Test
    public void aLockAddedWithItsKeysRecordsAndLogsReadsBackAsAdded() {
        // The flag is cleared first, so the assertion proves that adding a lock sets it again to
        // mark data for upload.
        GlobalParameter.Need_UploadLocks = false;
        addAdminLock(A);
        assertTrue(GlobalParameter.Need_UploadLocks);
        // ShareKeyActivity hands out key 2
        cbl.updateShareRecordAssignState(A, 2, true);
        cbl.updateShareRecordAuthend(A, 2, 1800000000L);
        cbl.updateShareRecordReceiverID(A, 2, "13800000000");
        cbl.updateShareRecordComment(A, 2, "Bob");
        cbl.updateShareRecordShareTime(A, 2, 1700000050L);
        cbl.updateShareRecordOnline(A, 2, true);
        // a key received from someone else (MKeyReceive)
        cbl.AddNewLock(B, 6, 5, "Garage", LTK, 0, 1800000000L, "", 1);

        assertEquals(2, cbl.GetLockList().size());
        assertEquals("Front door", cbl.getLock(A).mComment);
        assertEquals(1, cbl.getLock(A).mUsermKey);
        assertEquals(5, cbl.getLock(B).mUsermKey);
        // The admin key's LTK is found by key number 1 and lock address.
        assertArrayEquals(LTK, cbl.GetLTKByPIN(1, A));
        assertEquals(0L, cbl.GetMKeyExpireTime(1, A));
        assertEquals(1800000000L, cbl.GetMKeyExpireTime(5, B));
        assertEquals(1, cbl.GetMKeyOnline(5, B));
        assertEquals(6, cbl.GetLockType(A));

        List<SKey> regular = cbl.GetRegularMKeyList(A);
        assertEquals(20, regular.size());
        // Regular keys come back in the order they were added, starting at id 2.
        assertEquals("0a0b0c2", regular.get(0).mKey);
        MKeyShareRecord r = cbl.getMKeyShareRecordList(A).get(0);
        assertEquals(2, r.mKeyId);
        assertTrue(r.mKeyAssigned && r.mKeyOnlineUse);
        assertEquals("13800000000", r.mKeyReceiverId);
        assertEquals(1800000000L, r.mKeyAuthend);
        assertEquals(1700000050L, r.mKeyShareTime);
        // A key counts as used once its share record is assigned; key 3 was never assigned.
        assertTrue(cbl.GetMKeyUsed(2, A));
        assertFalse(cbl.GetMKeyUsed(3, A));

        // log descriptions
        assertEquals("Bob", cbl.getShareRecordComment(2, A));
        assertEquals("admin", cbl.GetMKeyComment(1, A));
        assertEquals("thumb", cbl.getFingerComment(7, A));
        // An id that was never stored yields null, not an empty string.
        assertNull(cbl.GetIKeyComment(129, A));
        assertEquals(9, cbl.GetLatestLogID(A));
        // A lock with no logs reports 0 as its latest log id.
        assertEquals(0, cbl.GetLatestLogID(B));
        assertEquals("Bob", cbl.GetLogList(A).get(0).mkeyDesc);

        cbl.UpdateLockName(A, "Back door");
        // Replaces only the admin key's LTK; the lock and its other keys stay unchanged.
        cbl.UpdateAdminMKeyLTK(A, new byte[]{9, 9});
        cbl.updateFingerprintComment(7, "index", A);
        assertEquals("Back door", cbl.GetLockComment(A));
        assertArrayEquals(new byte[]{9, 9}, cbl.GetLTKByPIN(1, A));
        assertEquals("index", cbl.getFingerprintList(A).get(0).mComment);
    }

    @Test
    public void deleteResetAndRecoveryClearWhatTheyShouldAndNothingMore() {
        addAdminLock(A);
        addAdminLock(B);
        cbl.updateShareRecordAssignState(A, 2, true);
        cbl.updateShareRecordReceiverID(A, 2, "13800000000");
        cbl.updateShareRecordAssignState(A, 3, true);

        // Recovery frees one shared key: the assignment and receiver are cleared while its key
        // value is kept, and key 3 is not touched.
        cbl.recoveryShareRecordMKey(A, 2);
        MKeyShareRecord freed = cbl.getMKeyShareRecordList(A).get(0);
        assertFalse(freed.mKeyAssigned);
        assertEquals("", freed.mKeyReceiverId);
        assertEquals("0a0b0c2", freed.mKeyLTK);
        assertTrue(cbl.getMKeyShareRecordList(A).get(1).mKeyAssigned);

        // Both resets are needed: one clears the regular keys and the other clears the share
        // records. The admin key's LTK survives both, and lock B keeps all 20 of each.
        cbl.mKeyReset(A);
        cbl.resetMKeyShareRecord(A);
        assertEquals(0, cbl.GetRegularMKeyList(A).size());
        assertEquals(0, cbl.getMKeyShareRecordList(A).size());
        assertArrayEquals(LTK, cbl.GetLTKByPIN(1, A));
        assertEquals(20, cbl.GetRegularMKeyList(B).size());
        assertEquals(20, cbl.getMKeyShareRecordList(B).size());

        cbl.addFingerprint(8, "ring", A);
        // Deleting fingerprint 7 leaves the newly added 8; the later reset clears every
        // fingerprint of A but none of B.
        cbl.deleteFingerprint(7, A);
        assertEquals(1, cbl.getFingerprintList(A).size());
        cbl.resetFingerprint(A);
        assertEquals(0, cbl.getFingerprintList(A).size());
        assertEquals(1, cbl.getFingerprintList(B).size());

        // Deleting the lock also removes its admin key and its logs, while lock B and its two logs
        // remain.
        cbl.DeleteLock(A, true);
        assertFalse(cbl.LockExists(A));
        assertFalse(cbl.MKeyExists(1, A));
        assertEquals(0, cbl.GetLogList(A).size());
        assertTrue(cbl.LockExists(B));
        assertEquals(2, cbl.GetLogList(B).size());
    }

    @Test
    public void twoUsersDataStayApartAndComeBackAfterANewSetup() {
        addAdminLock(A);
        // Opening another user's database replaces the current one, so lock A is no longer
        // visible.
        cbl.SetupDatabase(CBL.getUserDBName("3232"), null);
        assertFalse(cbl.LockExists(A));
        cbl.AddNewLock(B, 6, 5, "Garage", LTK, 0, 0, "", 0);

        cbl.CloseDatabase();
        // With no database open, the lock list is empty rather than an error.
        assertEquals(0, cbl.GetLockList().size());
        // Reopening the first user's database brings back its lock and records, and the second
        // user's lock stays separate.
        cbl.SetupDatabase(CBL.getUserDBName("3131"), "token");
        assertEquals(1, cbl.GetLockList().size());
        assertEquals(20, cbl.getMKeyShareRecordList(A).size());
        assertFalse(cbl.LockExists(B));
    }

    @Test
    public void datesStartWithTheDayAndMissingHexDecodesToEmptyText() {
        // Seconds are formatted as year-month-day followed by hours, minutes and seconds, with the
        // day first.
        assertTrue(CBL.GetFormatDateStringBySecond(1700000000L).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // the download parser uses the decoded text without a null check
        assertEquals("", CBL.HexStr2Utf8Str(null));
    }

    /** A server that keeps the last uploaded devices and hands them back on download. */
    private static HttpServer deviceServer(final Map<String, String> saved) throws Exception {
        // Loopback server on a free port; the single root context receives every API path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads the whole body in 4 KB chunks until the stream ends.
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
            JsonObject reply = new JsonObject();
            reply.addProperty("IsSuccess", true);
            if (exchange.getRequestURI().getPath().endsWith("/user/UpdateDevices")) {
                // Upload bodies are URL-encoded forms; each pair is split on its first "=" only,
                // and the decoded value is stored under the field name.
                for (String pair : body.toString("UTF-8").split("&")) {
                    String[] kv = pair.split("=", 2);
                    saved.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
                }
                reply.addProperty("Data", "");
            } else {
                // Every other path is treated as a download and returns the stored locks and
                // cameras fields.
                JsonObject data = new JsonObject();
                data.addProperty("locks", saved.get("locks"));
                data.addProperty("cameras", saved.get("cameras"));
                reply.add("Data", data);
            }
            byte[] out = reply.toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        return server;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of main-looper idling and a 20 ms sleep, about 10 s in all, then the
        // condition must hold.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void uploadedDevicesComeBackOnAnotherPhoneAndChangesAreUploadedPeriodically() throws Exception {
        final Map<String, String> saved = new HashMap<String, String>();
        HttpServer server = deviceServer(saved);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // LSTO is initialised so that the sync code has the app's settings store available.
            LSTO.Init(context);
            ServerParameter.API_BASE = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            GlobalParameter.UserId = "11";
            addAdminLock(A);
            cbl.updateShareRecordAssignState(A, 2, true);
            cbl.updateShareRecordReceiverID(A, 2, "13800000000");
            // A non-ASCII lock name checks that text survives the upload and the later download.
            cbl.UpdateLockName(A, "前门");
            cbl.addPassword(A, 1, "123456", "onlyone");

            // The upload runs in the background; the flag is expected to be cleared once the
            // server accepts it.
            cbl.uploadDevicesToServer();
            waitFor(() -> !GlobalParameter.Need_UploadLocks);
            assertTrue(saved.get("locks").contains("\"password\":\"123456\""));

            // the same user on a new phone
            cbl.SetupDatabase(CBL.getUserDBName("3131ff"), null);
            final boolean[] finished = {false};
            // Completion of the download is signalled by a broadcast, so the test registers a
            // non-exported receiver before starting it.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    finished[0] = true;
                }
            }, new IntentFilter("download_devices_finish"), Context.RECEIVER_NOT_EXPORTED);
            cbl.downloadDevicesFromServer();
            waitFor(() -> finished[0]);

            assertEquals("前门", cbl.GetLockComment(A));
            assertArrayEquals(LTK, cbl.GetLTKByPIN(1, A));
            assertEquals(20, cbl.GetRegularMKeyList(A).size());
            assertEquals("13800000000", cbl.getMKeyShareRecordList(A).get(0).mKeyReceiverId);
            assertTrue(cbl.GetMKeyUsed(2, A));
            assertEquals("thumb", cbl.getFingerComment(7, A));
            assertEquals(2, cbl.GetLogList(A).size());
            // Writing the downloaded data is not expected to mark the database for upload again.
            assertFalse(GlobalParameter.Need_UploadLocks);

            cbl.autoUploadLockStart();
            cbl.UpdateLockName(A, "Back door");
            // The rename sets the upload flag, and advancing the looper by 61 s lets the periodic
            // upload fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            waitFor(() -> !GlobalParameter.Need_UploadLocks);
            cbl.autoUploadLockStop();
            // The uploaded lock data stores the name hex-encoded, so the check searches for the
            // hex form of the new name.
            assertTrue(saved.get("locks").contains(CBL.Utf8Str2HexStr("Back door")));
        } finally {
            server.stop(0);
        }
    }
}
