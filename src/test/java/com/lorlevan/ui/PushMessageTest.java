/*
 * Sends a shared-key message from a second account to the logged-in user through app server
 * requests, then follows the push. The push is stored in the JPush message table, broadcast, shown
 * on the menu badge, opened from the notification into the message list and the detail screen,
 * marked read and deleted. The static helpers read the current user's stored messages and find the
 * last broadcast of an action. A second test checks that a stored message with only an alert and
 * an id can be deleted from its list row.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.api.MKeySendRequestV2;
import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.UserRegisterRequest;
import com.lorlevan.api.UserRegisterResponse;
import com.lorlevan.app.R;
import com.lorlevan.db.STOData;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.SecureMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** A push from the app-server stand-in reaches the receiver, the message list and the detail (community notices: CommunityPageTest). */
public class PushMessageTest extends CommunityTestBase {
    /** A second account, online on another phone, with the salt its key is made from. */
    static UserRegisterResponse otherUser(String phone) {
        // Requests a phone code first so the server holds a code for that phone, then registers
        // with it; the response carries the salt the sender's key is derived from.
        new PhoneCodeRequest(null, 1, phone).sendRequest();
        return (UserRegisterResponse) new UserRegisterRequest(phone, AppServer.lastCode(phone), "other-phone", "pass1234").sendRequest();
    }

    static List<STOData.JPushMessageInfo> stored() {
        return GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId);
    }

    static Intent lastBroadcast(String action) {
        // Keeps the last match, so the newest broadcast of the action wins; null if there is none.
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    @Test
    public void sharedKeyMessageThroughInboxToDetail() {
        // Logs in with the JPush registration id so pushes are addressed to this device.
        login(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()));
        String me = GlobalParameter.UserId;
        // Replaces the first four characters of the user id to get another account of the same
        // length, e.g. 13812345678 becomes 13702345678.
        String other = "1370" + me.substring(4);
        UserRegisterResponse sender = otherUser(other);
        // The mKey text is encrypted with the key computed from the sender's salt and password.
        String mkey = SecureMessage.mKeyEncryptNew(SecureMessage.calculateKey(sender.getSalt(), "pass1234"),
                "Front door^C8:FD:19:4A:10:01^00112233445566778899AABBCCDDEEFF^2^1999999999^6^0");
        assertTrue(new MKeySendRequestV2(sender.getData(), me, mkey, "C8:FD:19:4A:10:01").sendRequest().getIsSuccess());
        await(() -> stored().size() == 1);
        STOData.JPushMessageInfo saved = stored().get(0);
        // A new message is stored unread, with haveread 0.
        assertEquals(0, saved.haveread);
        assertTrue(lastBroadcast("jpush_message_received_action") != null);
        FragmentLeftSliding menu = new FragmentLeftSliding();
        menu.setMsgBadge();
        assertTrue(menu.getMsgBadgeShow());

        // opening the notification goes to the list, which does not save it again
        Intent pushed = lastBroadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        // The opened-notification broadcast carries the same extras and package as the received
        // one.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtras(pushed).setPackage(pushed.getPackage()));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageOfKeyStateActivity.class.getName(), open.getComponent().getClassName());
        MessageOfKeyStateActivity list = Robolectric.buildActivity(MessageOfKeyStateActivity.class, open).setup().get();
        ListView lv = list.findViewById(R.id.messageofKeyStateListView);
        // A count of exactly 1 is what shows there was no second save.
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(other + " shared the key of Front door with you",
                ((TextView) row.findViewById(R.id.messageItemContent)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageItemNewMark).getVisibility());

        // Clicking the row marks it read in the table, and the badge then clears.
        lv.performItemClick(row, 0, 0);
        assertEquals(1, stored().get(0).haveread);
        menu.setMsgBadge();
        assertFalse(menu.getMsgBadgeShow());
        Intent toDetail = shadowOf(list).getNextStartedActivityForResult().intent;
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, toDetail).setup().get();
        assertEquals(saved.messagealert, ((TextView) detail.findViewById(R.id.msgDetailTitle)).getText().toString());
        assertEquals(11, ((TextView) detail.findViewById(R.id.msgDetailTime)).getText().length());

        click(detail, R.id.msgDetailDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting from the detail screen returns 221; handing that back makes the list drop the
        // row.
        await(() -> shadowOf(detail).getResultCode() == 221);
        shadowOf(list).receiveResult(toDetail, 221, shadowOf(detail).getResultIntent());
        assertTrue(stored().isEmpty());
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void aMessageWithoutExtraDataIsDeletedFromItsRow() {
        // An empty registration id is enough here, since no push is sent.
        login("");
        STOData.JPushMessageInfo bare = new STOData.JPushMessageInfo();
        bare.messagealert = "No details";
        bare.msgid = "bare-1";
        GlobalParameter.dbmgr.addJPushMsg(GlobalParameter.UserId, bare);
        MessageOfKeyStateActivity list = Robolectric.buildActivity(MessageOfKeyStateActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.messageofKeyStateListView);
        // The row's own delete button removes the message even without extra data.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.messageItemDelete).performClick();
        assertTrue(stored().isEmpty());
    }
}
