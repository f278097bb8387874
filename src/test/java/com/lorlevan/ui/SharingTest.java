/*
 * Drives the app's key-sharing screens under Robolectric against the app server and a simulated
 * lock, then checks what each user's local lock store holds. user() registers fresh phone
 * accounts, share() has one user hand a key to another through ShareKeyActivity and the Contacts
 * provider, and receive() makes the receiver open the pushed key message. Tests switch the acting
 * account with as(), so share() must come before receive() for the same pair. The static counter
 * sUsers, the Contacts.sMobile number and the LOCK address are shared by all tests in the class.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.UserRegisterRequest;
import com.lorlevan.api.UserRegisterResponse;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.SLock;
import com.lorlevan.utils.SecureMessage;
import com.lorlevan.utils.SerializableInterface;
import com.norrira.stcontrol.M2MLock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Keys of a lock shared between two users of the app server (J26–J28), and a user's locks kept there. */
public class SharingTest extends LockTestBase {
    /** A lock no other test resets: the share takes its 20 mKeys anew. */
    static final String LOCK = "C8:FD:19:4A:10:05", PWD = "sbox12345";
    /**
     * Counts the accounts made so far, so each call to user() puts a different middle part into
     * the phone number.
     */
    private static int sUsers;

    /** Registers a phone account as RegisterActivity does (the mKey key from salt and password kept in LSTO). */
    static String user() {
        // Builds an 11-digit number: "1375", the counter padded to three digits, then four digits
        // of nanoTime. For example, counter 2 and a nanoTime ending in 0042 give "13750020042".
        String phone = String.format("1375%03d%04d", ++sUsers, System.nanoTime() % 10000);
        // A code must be requested before registering, because the next line reads back the code
        // the server handed out for this phone.
        new PhoneCodeRequest(null, 1, phone).sendRequest();
        UserRegisterResponse r = (UserRegisterResponse) new UserRegisterRequest(phone, AppServer.lastCode(phone), "reg-" + phone, "pass1234").sendRequest();
        // Takes the stored key record for the new user id, sets its remote-send key from the
        // server's salt and the same password used to register, and writes it back.
        STOData.EncrptKey key = LSTO.GetInstance().getEncrptyKey(r.getData());
        key.mKeyRemoteSend = SecureMessage.calculateKey(r.getSalt(), "pass1234");
        LSTO.GetInstance().setEncryptKey(r.getData(), key);
        return r.getData();
    }

    /**
     * Polls up to 500 rounds, each running the looper for 20 ms and sleeping 10 ms, then asserts
     * the condition once more. It therefore fails with an AssertionError if the condition never
     * becomes true.
     */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle(20); // lock replies come after the radio's delay, server replies on other threads
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    static void awaitToast(int id) {
        // Compares the text of the latest toast with the string resource, so an older toast with
        // the same text also passes.
        await(() -> str(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The phone's address book: one contact, "Bob", with a landline and the receiver's mobile. */
    public static class Contacts extends ContentProvider {
        /**
         * Must be set before any phone query runs, and must have at least three characters,
         * because query() splits it after the third.
         */
        static String sMobile;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone numbers are returned only for selection argument "7", Bob's _ID; any other
            // contact gets an empty cursor. The mobile is split after three digits, so
            // "13750020042" is listed as "137 50020042".
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                if ("7".equals(args[0])) {
                    phones.addRow(new Object[] {"010 6552 9988"});
                    phones.addRow(new Object[] {sMobile.substring(0, 3) + " " + sMobile.substring(3)});
                }
                return phones;
            }
            // Every other URI, including the contact picked by URI, gets the single Bob row with
            // HAS_PHONE_NUMBER set to 1.
            MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            contact.addRow(new Object[] {"7", "Bob", 1});
            return contact;
        }

        /**
         * The provider is read-only: creation succeeds and every write returns null or 0.
         */
        @Override
        public boolean onCreate() { return true; }
        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The owner shares the lock from ShareKeyActivity (opened from the admin screen) with the receiver
     * picked from the contacts; the lock first gives out 20 mKeys.
     */
    static MKeyShareRecord share(String owner, String receiver) {
        // The owner must hold the lock as admin before the share screen can take keys from it.
        as(owner);
        ownAdminLock(LOCK, PWD);
        ShareKeyActivity a = Robolectric.buildActivity(ShareKeyActivity.class, new Intent().putExtra("device_address", LOCK)).setup().get();
        // Waits until the lock has handed out its 20 regular mKeys and the progress dialog has
        // closed, since adding a receiver before that would race the lock.
        await(() -> CBL.GetInstance().GetRegularMKeyList(LOCK).size() == 20 && !dialog().isShowing());
        // A 7-digit number is rejected with the phone-format toast, and nothing is added.
        type(a, R.id.sharekeyReceiverPhone, "1234567");
        click(a, R.id.sharekeyReceiverAdd);
        assertEquals(str(R.string.cn_format_phone_num), toast());

        Contacts.sMobile = receiver;
        // The provider is registered under the contacts authority only now, after sMobile is set,
        // so the pick below reads the receiver's number.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(a, R.id.sharekeyReceiverSelect);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the picker with the content URI ending in "7", so the app queries Bob's phone
        // numbers.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        ListView numbers = (ListView) dialog().findViewById(R.id.select_listview);
        assertEquals(2, numbers.getAdapter().getCount());
        // Row 0 is the landline and row 1 is the mobile; picking row 1 adds the receiver.
        shadowOf(numbers).performItemClick(1); // the mobile
        // Typing the same number again must give the "already added" toast and leave one row. This
        // proves the contact pick added it.
        type(a, R.id.sharekeyReceiverPhone, receiver);
        click(a, R.id.sharekeyReceiverAdd);
        assertEquals(str(R.string.cn_ska_have_add_this_phone), toast());
        assertEquals(1, ((ListView) a.findViewById(R.id.sharekeyListView)).getAdapter().getCount());

        click(a, R.id.sharekeyConfirAuth);
        awaitToast(R.string.cn_ska_send_finish);
        // The owner disconnects so the receiver's install can later connect to the lock by itself.
        controller().lockDisconnect(); // the owner's phone leaves the lock
        // Returns the first record marked assigned; its comment "Bob" comes from the contact's
        // display name.
        for (MKeyShareRecord r : CBL.GetInstance().getMKeyShareRecordList(LOCK)) {
            if (r.mKeyAssigned) {
                assertEquals(receiver, r.mKeyReceiverId);
                assertEquals("Bob", r.mKeyComment);
                return r;
            }
        }
        throw new AssertionError("no record assigned");
    }

    /** The receiver opens the key message (notifyType "2") the server pushed, as from the message list. */
    static void receive(String receiver) {
        as(receiver);
        // Builds the bundle as a push would: the extras map with notifyType "2" is serialized into
        // bytes under the push extra key.
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("notifyType", "2");
        extra.put("summary", "A key for you");
        Bundle b = new Bundle();
        b.putString("jpush_msginfo_messagealert", "Key message");
        b.putByteArray("jpush_msginfo_extra", SerializableInterface.serialize(extra));
        Robolectric.buildActivity(MessageDetailActivity.class, new Intent().putExtra("jpush_message_info", b)).setup();
        // The message screen shows a dialog while it fetches the key, and its closing marks the
        // end of the fetch.
        await(() -> !dialog().isShowing());
    }

    static MKeyShareRecord record(int keyId) {
        // Looks the record up by key id in the owner's store; a missing id fails the test.
        for (MKeyShareRecord r : CBL.GetInstance().getMKeyShareRecordList(LOCK)) {
            if (r.mKeyId == keyId) {
                return r;
            }
        }
        throw new AssertionError("no record " + keyId);
    }

    /** The main page of this install; it opens the nearest lock the user holds a key for. */
    static ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void unlocksFromTheMainPage(MainActivity main) {
        idle(3000); // a few scans
        ImageButton button = main.findViewById(R.id.passImgButton);
        button.performClick();
        idle(1500);
        // Only a successful open sets the button image to ic_open_success, so the resource id
        // shows the unlock worked.
        assertEquals(R.drawable.ic_open_success, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharedKeyIsReceivedAtTheStartAndOpensTheLock() {
        // Bob is registered first, so his number carries the lower counter value; Alice owns the
        // lock and shares with him.
        String bob = user(), alice = user();
        MKeyShareRecord record = share(alice, bob);
        as(bob);
        MainActivity main = main().get();
        // Bob never opens the message, so the key can only come from the main page fetching it at
        // start.
        awaitToast(R.string.cn_fk_receive_mkey_success);
        SLock lock = CBL.GetInstance().getLock(LOCK);
        assertEquals(record.mKeyId, lock.mUsermKey);
        // An expire time of 0 together with an online flag of 1 is what this share gives when no
        // end date is set.
        assertEquals(0, CBL.GetInstance().GetMKeyExpireTime(lock.mUsermKey, LOCK));
        assertEquals(1, CBL.GetInstance().GetMKeyOnline(lock.mUsermKey, LOCK));
        unlocksFromTheMainPage(main);
    }

    @Test
    public void locksComeBackFromTheServerAfterAFreshInstall() {
        String carol = user();
        as(carol);
        ownAdminLock(LOCK, PWD);
        CBL.GetInstance().UpdateLockName(LOCK, "Garage");
        ActivityController<MainActivity> first = main();
        // Runs the looper past 61 seconds so the periodic upload fires while the lock name change
        // is pending.
        idle(61000); // the periodic upload while there are changes
        await(() -> !GlobalParameter.Need_UploadLocks);
        first.pause().stop().destroy();

        // the app installed anew: an empty lock store for the same user
        CBL.GetInstance().CloseDatabase();
        RuntimeEnvironment.getApplication().deleteDatabase(CBL.getUserDBName(SecureMessage.string2HexString(carol)));
        as(carol);
        assertFalse(CBL.GetInstance().LockExists(LOCK));
        MainActivity main = main().get();
        // The lock and its name "Garage" can come back only from the server upload made before.
        await(() -> CBL.GetInstance().LockExists(LOCK));
        assertEquals("Garage", CBL.GetInstance().GetLockComment(LOCK));
        unlocksFromTheMainPage(main);
    }

    @Test
    public void changedEndDateUpdatesTheKeyAndRevokingRemovesIt() {
        String bob = user(), alice = user();
        MKeyShareRecord record = share(alice, bob);
        receive(bob);

        as(alice);
        ShareRecordActivity list = Robolectric.buildActivity(ShareRecordActivity.class, new Intent().putExtra("device_address", LOCK)).setup().get();
        ListView records = list.findViewById(R.id.sharerecordListView);
        assertEquals(1, records.getAdapter().getCount());
        shadowOf(records).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        ShareRecordDetailActivity detail = Robolectric.buildActivity(ShareRecordDetailActivity.class, open).setup().get();
        click(detail, R.id.recorddetailEndTimeChange);
        ((RadioGroup) in(dialog(), R.id.allot_radio_group)).check(((RadioGroup) in(dialog(), R.id.allot_radio_group)).getChildAt(1).getId());
        press(dialog(), OK);
        ((DatePicker) in(dialog(), R.id.datepicker)).updateDate(2040, 0, 15);
        press(dialog(), OK);
        press(dialog(), OK); // confirm the change
        awaitToast(R.string.cn_mdpa_fb_modify_success);
        long end = record(record.mKeyId).mKeyAuthend;
        // The bound is met only by a far-off end date, so this shows the edit reached the owner's
        // record.
        assertTrue(end > 2200000000L);

        receive(bob);
        // After receiving again, Bob's local expire time must equal the owner's new end.
        assertEquals(end, CBL.GetInstance().GetMKeyExpireTime(record.mKeyId, LOCK));

        as(alice);
        click(detail, R.id.recorddetailRecoveryKey);
        press(dialog(), OK);
        awaitToast(R.string.cn_srda_recovery_success);
        assertFalse(record(record.mKeyId).mKeyAssigned);

        receive(bob);
        // After the key is revoked, the next message removes the lock from Bob's store.
        assertFalse(CBL.GetInstance().LockExists(LOCK));
    }

    @Test
    public void aKeyTakenBackAfterTheReceiverDeletedTheLockIsNotAddedAgain() {
        String bob = user(), alice = user();
        share(alice, bob);
        receive(bob);
        SLock held = CBL.GetInstance().getLock(LOCK);
        // The simulated lock is set up with Bob's key id and its LTK so his control screen can
        // connect and delete the lock.
        controller().setLock(new M2MLock(LOCK, "Garden door", 6, held.mUsermKey, CBL.GetInstance().GetLTKByPIN(held.mUsermKey, LOCK)));
        NormalUserShortCtrlActivity own = Robolectric.setupActivity(NormalUserShortCtrlActivity.class);
        click(own, R.id.userCtrlDelete);
        press(dialog(), OK);
        assertFalse(CBL.GetInstance().LockExists(LOCK));
        controller().lockDisconnect();

        as(alice);
        ShareRecordActivity list = Robolectric.buildActivity(ShareRecordActivity.class, new Intent().putExtra("device_address", LOCK)).setup().get();
        shadowOf((ListView) list.findViewById(R.id.sharerecordListView)).performItemClick(0);
        ShareRecordDetailActivity detail = Robolectric.buildActivity(ShareRecordDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        click(detail, R.id.recorddetailRecoveryKey);
        press(dialog(), OK);
        awaitToast(R.string.cn_srda_recovery_success);

        receive(bob);
        // The revoke message must not re-add the lock Bob has already deleted.
        assertFalse(CBL.GetInstance().LockExists(LOCK));
    }

    @Test
    public void resetAuthorisationTakesBackEveryKey() {
        String bob = user(), alice = user();
        MKeyShareRecord record = share(alice, bob);
        receive(bob);
        assertTrue(CBL.GetInstance().LockExists(LOCK));

        as(alice);
        ShareRecordActivity list = Robolectric.buildActivity(ShareRecordActivity.class, new Intent().putExtra("device_address", LOCK)).setup().get();
        // Reset takes back every key at once, so the record list empties and the record is no
        // longer assigned.
        click(list, R.id.sharerecordReset);
        press(dialog(), OK);
        await(() -> !dialog().isShowing());
        assertEquals(0, ((ListView) list.findViewById(R.id.sharerecordListView)).getAdapter().getCount());
        assertFalse(record(record.mKeyId).mKeyAssigned);

        receive(bob);
        assertFalse(CBL.GetInstance().LockExists(LOCK));
    }

    @Test
    public void takingBackEveryKeyEndsWhenTheServerDoesNotAnswer() {
        String bob = user(), alice = user();
        MKeyShareRecord record = share(alice, bob);
        as(alice);
        ShareRecordActivity list = Robolectric.buildActivity(ShareRecordActivity.class, new Intent().putExtra("device_address", LOCK)).setup().get();
        String server = com.lorlevan.bgtask.ServerParameter.API_BASE;
        // Port 1 on loopback refuses connections, so every server call fails fast. The base URL is
        // put back in finally so later tests still reach the server.
        com.lorlevan.bgtask.ServerParameter.API_BASE = "http://127.0.0.1:1/"; // nothing listens there
        try {
            click(list, R.id.sharerecordReset);
            press(dialog(), OK);
            await(() -> !dialog().isShowing());
        } finally {
            com.lorlevan.bgtask.ServerParameter.API_BASE = server;
        }
        // With no server answer the dialog still closes, and the record stays assigned.
        assertTrue(record(record.mKeyId).mKeyAssigned);
    }

    @Test
    public void aKeyForAnUnregisteredPhoneIsNotSent() {
        as(user());
        ownAdminLock(LOCK, PWD);
        ShareKeyActivity a = Robolectric.buildActivity(ShareKeyActivity.class, new Intent().putExtra("device_address", LOCK)).setup().get();
        await(() -> CBL.GetInstance().GetRegularMKeyList(LOCK).size() == 20 && !dialog().isShowing());
        type(a, R.id.sharekeyReceiverPhone, "13759990000");
        click(a, R.id.sharekeyReceiverAdd);
        click(a, R.id.sharekeyConfirAuth);
        // A number typed without picking a contact has no comment, so confirming first asks about
        // the empty receiver comment.
        assertEquals(str(R.string.cn_ska_receiver_comment_empty), shadowOf(dialog()).getMessage().toString());
        press(dialog(), OK);
        // The partial-failure message appears once the server rejects the unregistered receiver,
        // and that rejection text is shown as a toast.
        await(() -> str(R.string.cn_ska_send_part_failed).equals(String.valueOf(shadowOf(dialog()).getMessage())));
        assertEquals("The receiver has not registered", toast());
        controller().lockDisconnect();
        // Every record must stay unassigned, since no key was sent.
        for (MKeyShareRecord r : CBL.GetInstance().getMKeyShareRecordList(LOCK)) {
            assertFalse(r.mKeyAssigned);
        }
    }
}
