package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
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

/** Pushes from the app-server stand-in reach the receiver, the message list, the detail and the community notices. */
public class PushMessageTest extends CommunityTestBase {
    private static int sPhones;

    /** Registers an account on the server; a device registration id makes it online there. */
    static UserRegisterResponse register(String phone, String mobileId) {
        new PhoneCodeRequest(null, 1, phone).sendRequest();
        return (UserRegisterResponse) new UserRegisterRequest(phone, AppServer.lastCode(phone), mobileId, "pass1234").sendRequest();
    }

    static String phone() {
        return String.format("1370%03d%04d", ++sPhones, System.nanoTime() % 10000);
    }

    /** This install's user, logged in as the login page leaves it. */
    static String loginHere() {
        Application app = RuntimeEnvironment.getApplication();
        String me = phone();
        GlobalParameter.UserId = register(me, JPushInterface.getRegistrationID(app)).getData();
        GlobalParameter.dbmgr.createJPushMsgTable(GlobalParameter.UserId);
        return me;
    }

    static List<STOData.JPushMessageInfo> stored() {
        return GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId);
    }

    static Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    @Test
    public void sharedKeyMessageThroughInboxToDetail() {
        String me = loginHere();
        String other = phone();
        UserRegisterResponse sender = register(other, "other-phone");
        String mkey = SecureMessage.mKeyEncryptNew(SecureMessage.calculateKey(sender.getSalt(), "pass1234"),
                "Front door^C8:FD:19:4A:10:01^00112233445566778899AABBCCDDEEFF^2^1999999999^6^0");
        assertTrue(new MKeySendRequestV2(sender.getData(), me, mkey, "C8:FD:19:4A:10:01").sendRequest().getIsSuccess());
        await(() -> stored().size() == 1);
        STOData.JPushMessageInfo saved = stored().get(0);
        assertEquals(0, saved.haveread);
        assertTrue(lastBroadcast("jpush_message_received_action") != null);
        FragmentLeftSliding menu = new FragmentLeftSliding();
        menu.setMsgBadge();
        assertTrue(menu.getMsgBadgeShow());

        // opening the notification goes to the list, which does not save it again
        Intent pushed = lastBroadcast(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED").putExtras(pushed).setPackage(pushed.getPackage()));
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageOfKeyStateActivity.class.getName(), open.getComponent().getClassName());
        MessageOfKeyStateActivity list = Robolectric.buildActivity(MessageOfKeyStateActivity.class, open).setup().get();
        ListView lv = list.findViewById(R.id.messageofKeyStateListView);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals(other + " shared the key of Front door with you",
                ((TextView) row.findViewById(R.id.messageItemContent)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.messageItemNewMark).getVisibility());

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
        await(() -> shadowOf(detail).getResultCode() == 221);
        shadowOf(list).receiveResult(toDetail, 221, shadowOf(detail).getResultIntent());
        assertTrue(stored().isEmpty());
        assertEquals(0, lv.getAdapter().getCount());
    }

    @Test
    public void communityNoticeSavedForTheCommunityPage() {
        loginHere();
        own("house-gc-1-1-102");
        assertEquals(1, AppServer.notice("com-garden-court", "Notice", "Water is off on Friday"));
        await(() -> stored().size() == 1);
        assertTrue(lastBroadcast("jpush_message_received_community_action") != null);

        // not in the message list; on the notices of its community
        MessageOfKeyStateActivity list = Robolectric.setupActivity(MessageOfKeyStateActivity.class);
        assertEquals(0, ((ListView) list.findViewById(R.id.messageofKeyStateListView)).getAdapter().getCount());
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CommunityMessageInfo.class)
                .putExtra("communityinfo_uuid", "com-garden-court");
        CommunityMessageInfo notices = Robolectric.buildActivity(CommunityMessageInfo.class, i).setup().get();
        assertEquals(1, ((ListView) notices.findViewById(R.id.communityList)).getAdapter().getCount());
    }
}
