/*
 * Checks the nearby-lock list adapter under Robolectric, using the app's own layout and string
 * resources. Two devices are added weakest-signal first, and the rows are then read back by
 * position. The test expects the adapter to sort rows by signal strength, show a placeholder name
 * for a blank name, shorten a date-time validity to its date, and show a validity of "0" as
 * permanent.
 */
package com.lorlevan.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.NearbyDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The nearby-lock list row: its layout and strings are found by the ids that R.java gives. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FragmentRightAdapterTest {

    @Test
    public void nearbyLocksAreListedStrongestFirstWithTheirValidity() {
        Context context = RuntimeEnvironment.getApplication();
        // The adapter inflates the real nearby-device row layout, so the lookups below depend on
        // that layout's view ids.
        FragmentRightAdapter adapter = new FragmentRightAdapter(context, R.layout.listitem_nearby_device);
        adapter.addDevice(new NearbyDevice("AA:BB:CC:DD:EE:01", "Front door", "0", -85));
        // The second device is added with the stronger signal (-50 against -85) and a blank name.
        adapter.addDevice(new NearbyDevice("AA:BB:CC:DD:EE:02", "", "2027-01-31 10:00:00", -50));

        // Position 0 must be the stronger device even though it was added last; a null parent is
        // enough for inflating a row here.
        View first = adapter.getView(0, null, null);
        // A blank device name is expected to show the unknown-device string resource.
        assertEquals(context.getString(R.string.cn_slock_unkown_device),
                ((TextView) first.findViewById(R.id.nearbydeviceName)).getText().toString());
        // Only the date part of the stored date-time string is shown after the label.
        assertEquals("Valid until: 2027-01-31",
                ((TextView) first.findViewById(R.id.nearbydeviceExpireTime)).getText().toString());

        View second = adapter.getView(1, null, null);
        assertEquals("Front door", ((TextView) second.findViewById(R.id.nearbydeviceName)).getText().toString());
        // An expiry of "0" is shown as permanent.
        assertEquals("Valid until: permanent",
                ((TextView) second.findViewById(R.id.nearbydeviceExpireTime)).getText().toString());
    }
}
