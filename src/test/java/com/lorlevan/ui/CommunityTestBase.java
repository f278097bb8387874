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

import java.util.function.BooleanSupplier;

/** The app started as BeginActivity starts it, against the app-server stand-in, with a user registered there and logged in. */
public abstract class CommunityTestBase extends AppTestBase {
    @Before
    public void startApp() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        login("");
    }

    /** Makes the user the approved owner of a house, as the bind-community job ends. */
    static void own(String houseId) {
        assertTrue(new ApplyForOwnerRequest(GlobalParameter.UserId, houseId).sendRequest().getIsSuccess());
    }

    /** Runs the main looper until the condition holds (server replies arrive on other threads). */
    static void await(BooleanSupplier condition) {
        await(condition, "");
    }

    static void await(BooleanSupplier condition, String what) {
        boolean holds = condition.getAsBoolean();
        for (int i = 0; i < 500 && !holds; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            holds = condition.getAsBoolean();
        }
        assertTrue(what, holds);
    }

    static void awaitToast(int resId) {
        String text = RuntimeEnvironment.getApplication().getString(resId);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()), text + " <> " + ShadowToast.getTextOfLatestToast());
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
