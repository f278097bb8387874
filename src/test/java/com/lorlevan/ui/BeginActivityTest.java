/*
 * Covers a first start with no stored data. After two seconds of looper time BeginActivity shows a
 * two-page guide, and its button starts MainActivity and finishes itself. MainActivity is built
 * from the Intent that tap actually started, so later checks run on the screen the app asked for.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorlevan.app.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: a first run shows the guide inside BeginActivity, "begin" leads to the main screen on
 * its unlock page; the user image opens the left menu and the community tab switches the page.
 */
public class BeginActivityTest extends AppTestBase {

    @Test
    public void firstRunShowsTheGuideAndBeginLeadsToTheMainScreen() {
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the splash animation ends

        ViewPager guide = (ViewPager) begin.findViewById(R.id.viewpager);
        assertEquals(2, guide.getAdapter().getCount());
        Button go = (Button) begin.findViewById(R.id.beginButton);
        assertEquals("Begin", go.getText().toString());
        go.performClick();

        // Taken without await: the begin button starts MainActivity at once, with no server round
        // trip.
        Intent next = shadowOf(begin).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(begin.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs work posted during setup before the page and menu are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.rbPass)).isChecked());
        View login = main.findViewById(R.id.fragmeLogin); // the left menu, logged out
        assertFalse(login.isShown());
        main.findViewById(R.id.passUserImg).performClick(); // the user image opens it
        assertTrue(login.isShown());

        // The community page is shown only after the looper runs the switch, then its title is
        // read.
        main.findViewById(R.id.rbCommunity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Smart community", ((TextView) main.findViewById(R.id.comdetailName)).getText().toString());
    }
}
