/*
 * Drives the app's first screens under Robolectric and prints a text snapshot of each one. The
 * local AppServer is started once before any activity is built. BeginActivity is created, the
 * looper is advanced, the guide pager is jumped to its last page, and the begin button is clicked.
 * The activity that the click asks for is then built by hand from the recorded intent. After each
 * step, settle waits real and looper time, and show walks the visible view tree plus any showing
 * popup.
 */
package com.lorlevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.ui.BeginActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README start (not a test: surefire's name patterns leave it out of `mvn test`). It starts the
 * app from its launcher in Robolectric with the stand-ins on loopback and prints what comes up, the
 * activity on top and its visible texts, after the first-run guide and after "begin":
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Runs once per class, so the server is listening before any activity starts its requests.
     */
    @BeforeClass
    public static void standIns() {
        AppServer.start();
    }

    @Test
    public void start() throws Exception {
        // setup() runs create, start, resume and visible; the extra window-focus event covers code
        // that only runs once the window has focus.
        Activity begin = Robolectric.buildActivity(BeginActivity.class).setup().windowFocusChanged(true).get();
        settle(); // the splash animation ends
        show("first-run guide, page 1", begin);
        ViewPager guide = (ViewPager) begin.findViewById(R.id.viewpager);
        // Jumps straight to index count-1 with smooth scrolling off, so no scroll animation needs
        // to finish.
        guide.setCurrentItem(guide.getAdapter().getCount() - 1, false);
        settle();
        show("first-run guide, last page", begin);

        begin.findViewById(R.id.beginButton).performClick();
        // Robolectric records the started intent rather than launching it, so the next activity is
        // built manually below; a click that starts nothing would leave this null.
        Intent next = shadowOf(begin).getNextStartedActivity();
        Class<? extends Activity> topClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity top = Robolectric.buildActivity(topClass, next).setup().windowFocusChanged(true).get();
        settle();
        show("after begin", top);
    }

    /** Lets the stand-ins answer (on their own threads) and the main looper run what they post. */
    private static void settle() throws InterruptedException {
        // Each of the 30 rounds sleeps 100 ms of real time and advances the main looper 100 ms,
        // giving about 3 s of each. The real sleep lets server threads reply, and the looper step
        // runs whatever they posted.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(String when, Activity activity) {
        StringBuilder out = new StringBuilder("=== " + when + ": " + activity.getClass().getName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        // Popups live outside the activity's decor view, so the most recent one is read through
        // the application shadow and printed only while it is showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            out.append("  (popup)\n");
            texts(popup.getContentView(), out);
        }
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        // Skips hidden views and views with no on-screen area, together with their whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Every TextView subclass counts, including buttons and edit fields, but empty texts are
        // not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
