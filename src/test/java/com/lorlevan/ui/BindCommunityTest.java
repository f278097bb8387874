/*
 * Drives the community-binding flow through its screens under Robolectric. The bind screen starts
 * each list screen for a result; the test picks rows there and hands the list's result back, then
 * checks the labels, the application dialogs and the access-key tab of the key screen. The request
 * field links started() and back(): started() stores the last request started for a result, and
 * back() replays its intent with the list's result, so each back() must follow the started() for
 * the same list. The Utils location fields are set before each bind screen is built, because the
 * screen's city label is filled from them when it opens.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.adapter.BuildingListAdapter;
import com.lorlevan.adapter.UnitListAdapter;
import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;
import com.lorlevan.location.Utils;
import com.lorlevan.utils.GlobalParameter;
import com.norrira.utils.BluetoothUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J29 and J16: bind a community and apply as house owner; the community keys then show under access keys. */
public class BindCommunityTest extends CommunityTestBase {
    /**
     * Last start-for-result request taken by started(); back() reuses its intent, so each
     * started() call overwrites it.
     */
    private ShadowActivity.IntentForResult request;

    /** The list screen the last tap started for a result. */
    private <T extends Activity> T started(Activity from, Class<T> screen) {
        // The assignment inside the condition keeps the request that ended the wait;
        // getNextStartedActivityForResult consumes the queued entry, so the one found is the one
        // kept.
        await(() -> (request = shadowOf(from).getNextStartedActivityForResult()) != null, "nothing started");
        // Fails at once if the tap opened another screen than the one expected.
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        // The list screen is built from the very intent the bind screen sent, so any extras in it
        // reach the list.
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /**
     * Clicks a row of the shared selectList view with a null row view and an id equal to the
     * position.
     */
    private static void pick(Activity list, int position) {
        ((ListView) list.findViewById(R.id.selectList)).performItemClick(null, position, position);
    }

    /** Hands the list screen's result back to the bind screen. */
    private void back(Activity from, Activity list) {
        // A list that has not finished has not settled its result, so handing it back would be
        // premature.
        assertTrue(list.isFinishing());
        // Delivers the list's result code and data to the bind screen against the original request
        // intent.
        shadowOf(from).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /** The access-key tab of the key screen. */
    private static ListView accessKeys(KeyManageActivity keys) {
        // The list is read only after switching to the access tab, so its adapter shows access
        // keys.
        click(keys, R.id.keymanageAccessTab);
        return keys.findViewById(R.id.accessListView);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void bindHouseThenCommunityKeysShow() {
        // With all three location fields cleared the city label starts empty, so the first confirm
        // has to complain about the city.
        Utils.province = Utils.city = Utils.district = null;
        BindCommunityActivity bind = Robolectric.buildActivity(BindCommunityActivity.class).setup().get();
        click(bind, R.id.bindcomConfirm);
        awaitToast(R.string.cn_bca_select_city);

        click(bind, R.id.bindcomCity);
        SelectCityListActivity city = started(bind, SelectCityListActivity.class);
        // The same list screen drills down three levels, and each pick replaces its rows:
        // positions 0, then 0, then 1 reach the district.
        pick(city, 0);  // Guangdong
        pick(city, 0);  // Shenzhen
        pick(city, 1);  // Nanshan (after Futian)
        back(bind, city);
        // The label joins the three picked names with single spaces.
        assertEquals("Guangdong Shenzhen Nanshan", text(bind, R.id.bindcomCityName));
        click(bind, R.id.bindcomConfirm);
        // With the city set, the next missing field confirm reports is the community.
        awaitToast(R.string.cn_bca_select_unit);
        // within a week the stored city list opens at once, without a server round trip
        bind.findViewById(R.id.bindcomCity).performClick();
        // The started intent is read with no await, so this fails if the list screen only opens
        // after a server reply.
        assertEquals(SelectCityListActivity.class.getName(),
                shadowOf(bind).getNextStartedActivityForResult().intent.getComponent().getClassName());

        click(bind, R.id.bindcomCommunity);
        SelectUnitListActivity unit = started(bind, SelectUnitListActivity.class);
        ListView units = unit.findViewById(R.id.selectList);
        // Each pick loads the next level, so the awaits hold the next pick until the adapter type
        // changes from communities to buildings to units; picking earlier would hit the old rows.
        pick(unit, 0);  // Garden Court
        await(() -> units.getAdapter() instanceof BuildingListAdapter);
        pick(unit, 0);  // Building 1
        await(() -> units.getAdapter() instanceof UnitListAdapter);
        pick(unit, 0);  // Unit 1
        back(bind, unit);
        assertEquals("Garden Court Building 1 Unit 1", text(bind, R.id.bindcomCommunityName));

        click(bind, R.id.bindcomHouse);
        SelectHouseListActivity house = started(bind, SelectHouseListActivity.class);
        pick(house, 0);  // 101
        back(bind, house);
        assertEquals("101", text(bind, R.id.bindcomHouseName));

        // With city, community, unit and house all set, confirm sends the owner application and
        // shows a progress dialog while it is pending.
        click(bind, R.id.bindcomConfirm);
        // Once the latest dialog is no longer the progress dialog, the server has answered.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), "application not answered");
        AlertDialog approved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(approved.isShowing());
        // The approval dialog's title is the community name; its message starts with the success
        // text and ends with the number string the server returns.
        assertEquals("Garden Court", shadowOf(approved).getTitle().toString());
        assertTrue(shadowOf(approved).getMessage().toString().startsWith("success!"));
        assertTrue(shadowOf(approved).getMessage().toString().endsWith("075586001234"));
        approved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A fresh key screen built after approval must receive both access keys.
        ListView access = accessKeys(Robolectric.buildActivity(KeyManageActivity.class).setup().get());
        await(() -> access.getAdapter().getCount() == 2, "gate and unit door keys");

        // applying again: the server's refusal comes in the result dialog; confirm closes the screen
        click(bind, R.id.bindcomConfirm);
        // The repeated application is answered too, this time with a refusal.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), "no result dialog");
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You are already the owner of this house", shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing the refusal dialog finishes the bind screen.
        await(bind::isFinishing);
    }

    @Test
    public void accessKeysHideStaysAfterReload() {
        own("house-gc-2-1-301");
        ActivityController<KeyManageActivity> c = Robolectric.buildActivity(KeyManageActivity.class).setup();
        ListView access = accessKeys(c.get());
        await(() -> access.getAdapter().getCount() == 2, "gate and unit door keys");
        // The second row's title is remembered, because hiding the first row must leave exactly
        // this key.
        String kept = ((GetKeyResponse.KeyInfo) access.getAdapter().getItem(1)).mKeyTitle;
        // Tapping row 0 opens a confirm dialog, and its positive button hides that key.
        access.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> access.getAdapter().getCount() == 1, "hidden");
        // Pausing and resuming reloads the list; the hidden key must not come back.
        c.pause().resume();
        // The main looper must also be idle, so a late reload cannot land after the count is
        // checked.
        await(() -> shadowOf(Looper.getMainLooper()).isIdle() && access.getAdapter().getCount() == 1);
        assertEquals(kept, ((GetKeyResponse.KeyInfo) access.getAdapter().getItem(0)).mKeyTitle);
    }

    @Test
    public void communityKeyOpensTheGate() {
        own("house-gc-2-1-302");
        // Bluetooth is enabled through the app's BluetoothUtil adapter before MainActivity starts.
        BluetoothUtil.getAdapter(RuntimeEnvironment.getApplication()).enable();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> !GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId).isEmpty(), "keys downloaded at start");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // a few scans
        ImageButton button = main.findViewById(R.id.passImgButton);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The button image must be the open-success drawable; the latest toast text serves as the
        // failure message when it is not.
        assertEquals(toast(), R.drawable.ic_open_success, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void locatedDistrictListsItsCommunities() {
        Utils.province = "Guangdong";
        Utils.city = "Shenzhen";
        Utils.district = "Futian";
        BindCommunityActivity bind = Robolectric.buildActivity(BindCommunityActivity.class).setup().get();
        assertEquals("Guangdong Shenzhen Futian", text(bind, R.id.bindcomCityName));
        click(bind, R.id.bindcomCommunity);
        SelectUnitListActivity unit = started(bind, SelectUnitListActivity.class);
        ListView list = unit.findViewById(R.id.selectList);
        // Only the located district's communities are listed: one for this district.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bay View", ((GetCommunityResponse.CommunityInfo) list.getAdapter().getItem(0)).mTitle);
    }

    @Test
    public void aListThatComesAfterTheScreenWasLeftOpensNothing() throws InterruptedException {
        Utils.province = "Guangdong";
        Utils.city = "Shenzhen";
        Utils.district = "Futian";
        BindCommunityActivity bind = Robolectric.buildActivity(BindCommunityActivity.class).setup().get();
        // performClick starts the community request without waiting for its answer.
        bind.findViewById(R.id.bindcomCommunity).performClick();
        // The screen finishes before the server answers; once the pending requests complete,
        // nothing may be started from it.
        bind.finish();
        finishServerRequests();
        assertEquals(null, shadowOf(bind).getNextStartedActivityForResult());
    }
}
