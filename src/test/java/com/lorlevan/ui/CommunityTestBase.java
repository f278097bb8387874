/*
 * Base for community tests that need the application initialized and a user logged in. startApp
 * runs before every test, initializing the application and then logging in. Subclasses share the
 * own, toast, click and type helpers.
 */
package com.lorlevan.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.lorlevan.api.ApplyForOwnerRequest;
import com.lorlevan.utils.GlobalParameter;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The app started as BeginActivity starts it, against the app-server stand-in, with a user registered there and logged in. */
public abstract class CommunityTestBase extends AppTestBase {
    @Before
    public void startApp() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        login("");
    }

    /** Makes the user the approved owner of a house, as the bind-community job ends. */
    static void own(String houseId) {
        // Fails the test at once if the server refuses the owner application, so later steps never
        // run for a user who owns nothing.
        assertTrue(new ApplyForOwnerRequest(GlobalParameter.UserId, houseId).sendRequest().getIsSuccess());
    }

    static void awaitToast(int resId) {
        // The expected text is resolved from the resource, and the failure message shows both the
        // expected text and the latest toast.
        String text = RuntimeEnvironment.getApplication().getString(resId);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()), text + " <> " + ShadowToast.getTextOfLatestToast());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, so the caller can check the
        // outcome straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only sets the text. Nothing is clicked or idled, so the caller must trigger and run whatever
     * reads it.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
