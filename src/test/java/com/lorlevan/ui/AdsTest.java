/*
 * Waits for the home-page pager in MainActivity to hold two ads and compares the title before and
 * after five seconds of looper time. Activities started during setup are then drained, and the
 * pager button's Intent is checked against the shown position. The click report is confirmed only
 * through the FragmentPass log.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.lorlevan.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** J41: the home-page ads are fetched, flipped every 5 s, and a tap opens the link and reports the click. */
public class AdsTest extends CommunityTestBase {

    @Test
    public void adsFlipAndTapOpensLink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.passViewPager);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, "two ads shown");
        TextView title = main.findViewById(R.id.passAdTitle);
        String before = title.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With exactly two ads, one flip must show the other title, whichever ad came first.
        assertEquals(before.equals("Smart lock spring offer") ? "Invite your visitors by phone" : "Smart lock spring offer",
                title.getText().toString());

        int shown = pager.getCurrentItem();
        // Drains every start made during setup, so the next started Intent comes from the tap.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // what the start opened
        }
        main.findViewById(R.id.passViewPagerButton).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Links count from 1 while pager positions count from 0: position 0 opens /web/ad-home-1.
        assertEquals("/web/ad-home-" + (shown + 1), link.getData().getPath());
        await(() -> ShadowLog.getLogsForTag("FragmentPass").stream().anyMatch(l -> l.msg.contains("sendClickAd success")), "click reported");
    }
}
