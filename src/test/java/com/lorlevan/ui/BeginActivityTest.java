package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.RadioButton;

import com.lorlevan.app.R;
import com.lorlevan.stub.server.AppServer;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: a first run shows the guide inside BeginActivity, and "begin" leads to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BeginActivityTest {

    @BeforeClass
    public static void startServer() {
        AppServer.start();
    }

    @Test
    public void firstRunShowsTheGuideAndBeginLeadsToTheMainScreen() {
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the splash animation ends

        ViewPager guide = (ViewPager) begin.findViewById(R.id.viewpager);
        assertEquals(2, guide.getAdapter().getCount());
        Button go = (Button) begin.findViewById(R.id.beginButton);
        assertEquals("Begin", go.getText().toString());
        go.performClick();

        Intent next = shadowOf(begin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(begin.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.rbPass)).isChecked());
        assertNotNull(main.findViewById(R.id.passImgButton)); // the unlock page
        assertNotNull(main.findViewById(R.id.fragmeLogin));   // the left menu, logged out
    }
}
