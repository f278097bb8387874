/*
 * Checks that Location turns a simulated network fix into a placed location and stops once
 * destroyed. The counting receiver is registered before startLocation, so no broadcast can be
 * missed. The geocoder's shadow gets its Address after startLocation and before the first fix, so
 * the first lookup already returns it. destroyLocation is then called, and a second fix must leave
 * both the broadcast count and Utils unchanged.
 */
package com.lorlevan.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;

import com.lorlevan.utils.GlobalParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;

/** Location as MainActivity runs it: each fix is placed by the geocoder and announced with "com.location". */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // no app start: its time check would ask the named NTP hosts
public class LocationTest {
    /**
     * Counted by the anonymous receiver, which runs only when the test idles the main looper.
     */
    private int broadcasts;

    @Test
    public void fixIsPlacedAndBroadcastUntilDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalParameter.App_Context = app;
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only the network provider is enabled, and it is the same provider that fix() stamps on
        // every simulated location.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.location"));

        Location location = new Location();
        location.startLocation("Battery_Saving");
        // mGeocoder is private, so reflection is the only way to reach its shadow from here.
        Field geocoder = Location.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        Address place = new Address(Locale.US);
        place.setAdminArea("Guangdong");
        place.setLocality("Shenzhen");
        place.setSubLocality("Nanshan");
        // setFromLocation makes every reverse lookup return this single Address, whatever
        // coordinates are passed.
        shadowOf((Geocoder) geocoder.get(location)).setFromLocation(Collections.singletonList(place));

        lm.simulateLocation(fix(22.5333, 113.9305));
        // Polls up to 200 rounds of 10 ms, about 2 s, and idles the main looper each round so
        // posted work, including the receiver call, runs. It stops at the first broadcast.
        for (int i = 0; i < 200 && broadcasts == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, broadcasts);
        // The three fields come from the one Address set above, joined with spaces for a single
        // comparison.
        assertEquals("Guangdong Shenzhen Nanshan", Utils.province + " " + Utils.city + " " + Utils.district);
        assertEquals(22.5333, Utils.latitude, 1e-9);
        assertEquals(113.9305, Utils.longitude, 1e-9);

        // The second fix (30.259, 120.13) gets 100 ms and one idle. A count still at 1 and a
        // latitude still at 22.5333 show that nothing is listening any more.
        location.destroyLocation();
        lm.simulateLocation(fix(30.259, 120.13));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts);
        assertEquals(22.5333, Utils.latitude, 1e-9);
    }

    /**
     * The current time is set so the fix carries a real timestamp rather than zero.
     */
    private static android.location.Location fix(double lat, double lon) {
        android.location.Location l = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
