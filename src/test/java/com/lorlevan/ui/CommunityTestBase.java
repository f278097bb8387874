package com.lorlevan.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.lorlevan.api.ApplyForOwnerRequest;
import com.lorlevan.api.PhoneCodeRequest;
import com.lorlevan.api.UserRegisterRequest;
import com.lorlevan.db.CBL;
import com.lorlevan.stub.server.AppServer;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.SecureMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** The app started as BeginActivity starts it, against the app-server stand-in, with a user registered there and logged in. */
@RunWith(RobolectricTestRunner.class)
public abstract class CommunityTestBase {
    private static int sUsers;

    @BeforeClass
    public static void startServer() {
        AppServer.start();
    }

    @Before
    public void startApp() {
        ((BaseApplication) RuntimeEnvironment.getApplication()).init();
        login("");
    }

    /**
     * Registers a new account and logs it in here, with its per-user tables as registering makes
     * them. Only with this install's push id (mobileId) is it online for the server's pushes.
     */
    static void login(String mobileId) {
        String phone = String.format("1390%03d%04d", ++sUsers, System.nanoTime() % 10000);
        new PhoneCodeRequest(null, 1, phone).sendRequest();
        GlobalParameter.UserId = new UserRegisterRequest(phone, AppServer.lastCode(phone), mobileId, "pass1234").sendRequest().getData();
        GlobalParameter.bindedPhone = phone;
        GlobalParameter.LoginState = true;
        GlobalParameter.UserType = 0;
        GlobalParameter.dbmgr.createStdKeyTable(GlobalParameter.UserId);
        GlobalParameter.dbmgr.createCityListTable(GlobalParameter.UserId);
        GlobalParameter.dbmgr.createLogTable(GlobalParameter.UserId);
        GlobalParameter.dbmgr.createJPushMsgTable(GlobalParameter.UserId);
        CBL.GetInstance().SetupDatabase(CBL.getUserDBName(SecureMessage.string2HexString(GlobalParameter.UserId)), null);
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
