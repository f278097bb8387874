/*
 * Drives the community fragment inside a bare host activity and checks what each tile shows or
 * starts. openPage first stores the server's key list for the current user locally, as the app's
 * start does, and only then builds the page. Because of that order, own(...) must run before
 * openPage so that the owned communities are among the stored keys. tap clicks a view on the page
 * and returns the next activity the host started, which is null for a tile that only shows a
 * toast. The first test switches between two owned communities through the chooser dialog, and the
 * second pushes a notice and deletes one saved copy.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.api.GetKeyRequest;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.utils.GlobalParameter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J30, J31: the community page of an owner of two communities, its tiles, and the property's notices. */
public class CommunityPageTest extends CommunityTestBase {
    /**
     * Set by openPage. tap reads started activities from this host, so each test must call
     * openPage before tapping anything.
     */
    private Activity host;
    private View page;

    /** The keys come down as at start (MainActivity), then the page opens. */
    private void openPage() {
        // Stores the keys fetched for the current user in the local key table, so the fragment
        // built next finds the communities the user owns.
        GlobalParameter.dbmgr.refreshStdKeyTable(GlobalParameter.UserId,
                ((GetKeyResponse) new GetKeyRequest(GlobalParameter.UserId).sendRequest()).getKeyList());
        host = Robolectric.buildActivity(Activity.class).setup().get();
        FragmentCommunity fragment = new FragmentCommunity();
        // commitNow runs the transaction at once, so the fragment's view exists when getView is
        // called on the next line.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        page = fragment.getView();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private Intent tap(int id) {
        page.findViewById(id).performClick();
        // getNextStartedActivity takes the oldest start not yet read, or returns null when there
        // is none.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void pageTilesAndSwitch() {
        own("house-gc-1-1-101");
        own("house-bv-a-1-1201");
        openPage();
        String first = text(R.id.comdetailName);
        // The test doesn't fix which community is shown first, so the other name is worked out
        // from the first. If "Garden Court" comes first, other is "Bay View"; any other first name
        // makes other "Garden Court".
        String other = first.equals("Garden Court") ? "Bay View" : "Garden Court";

        Intent intro = tap(R.id.communityInfo);
        await(() -> intro != null);
        PMDetailActivity detail = Robolectric.buildActivity(PMDetailActivity.class, intro).setup().get();
        assertEquals(first, ((TextView) detail.findViewById(R.id.pmdetailTitle)).getText().toString());
        // The property bill tile starts nothing; it only shows the in-development toast.
        tap(R.id.comdetailPropertyBillArea);
        awaitToast(R.string.cn_developing);

        // switch to the other community in the chooser; its info comes from the server
        page.findViewById(R.id.communityTitel).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = chooser.findViewById(R.id.communityList);
        // With two owned communities the chooser holds both, and only the row whose title equals
        // other is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (other.equals(((GetKeyResponse.KeyInfo) list.getAdapter().getItem(i)).mCommunityTitle)) {
                list.performItemClick(null, i, i);
            }
        }
        // The name changes only once the chosen community's info has come from the server, so the
        // test waits on the text instead of reading it straight away.
        await(() -> other.equals(text(R.id.comdetailName)));
        Intent dial = tap(R.id.comdetailServicePhoneLl);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The expected number and uuid depend on the community switched to: "Bay View" expects the
        // first value of each pair, and "Garden Court" the second.
        assertEquals(other.equals("Bay View") ? "tel:075583005678" : "tel:075586001234", dial.getDataString());
        Intent repair = tap(R.id.comdetailRepairArea);
        assertEquals(RepairReportActivity.class.getName(), repair.getComponent().getClassName());
        assertEquals(other.equals("Bay View") ? "com-bay-view" : "com-garden-court", repair.getStringExtra("communityinfo_uuid"));

        // With the login flag cleared, the repair tile must refuse with the please-login toast
        // instead of starting the repair screen.
        GlobalParameter.LoginState = false;
        tap(R.id.comdetailRepairArea);
        awaitToast(R.string.cn_fls_please_login);
    }

    @Test
    public void noticeShowsAndIsDeleted() {
        // Logging in with this install's push registration id lets a notice that the server pushes
        // to owners reach this install.
        login(JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication()));
        own("house-ls-5-1-101");
        openPage();
        // one push per owner online; in one test run the owners share this install
        int sent = AppServer.notice("com-lakeside", "Water off", "No water on Friday 9-12");
        // notice returns how many pushes it sent, and this owner must be among the recipients.
        assertTrue(sent >= 1);
        await(() -> text(R.id.community_message_info).contains("Water off : No water on Friday 9-12"), "notice strip");

        Intent open = tap(R.id.communityMessage);
        CommunityMessageInfo notices = Robolectric.buildActivity(CommunityMessageInfo.class, open).setup().get();
        ListView list = notices.findViewById(R.id.communityList);
        // Every push sent reaches this same install, so the notices list must hold sent entries,
        // not just one.
        await(() -> list.getAdapter().getCount() == sent, "all pushes saved");
        // Row 0 is built straight from the adapter and its select control is tapped, which opens a
        // confirm dialog; the dialog's positive button deletes that notice.
        list.getAdapter().getView(0, null, list).findViewById(R.id.communityInfoSelect).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getCount() == sent - 1, "deleted");
        // The deletion must reach the stored push table as well, not only the list on screen.
        assertEquals(sent - 1, GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId).size());
    }
}
