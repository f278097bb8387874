// Stand-in for the JPush push SDK's cn.jpush.android.api.JPushInterface (not to be had here).
// It keeps one registration id per install and the tags the app sets, and lets the app-server
// stand-in deliver a notification to a registration id, which reaches the app as the broadcast
// its push receiver handles. The key and action values are this stand-in's own.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_stand_in";

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";

    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.api.EXTRA_NOTIFICATION_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.api.EXTRA_ALERT";
    public static final String EXTRA_EXTRA = "cn.jpush.android.api.EXTRA_EXTRA";
    public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.api.EXTRA_CONTENT_TYPE";
    public static final String EXTRA_RICHPUSH_HTML_PATH = "cn.jpush.android.api.EXTRA_RICHPUSH_HTML_PATH";
    public static final String EXTRA_RICHPUSH_HTML_RES = "cn.jpush.android.api.EXTRA_RICHPUSH_HTML_RES";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.api.EXTRA_MSG_ID";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.api.EXTRA_NOTIFICATION_ID";

    /** The application, remembered from the latest call that passes a Context (deliver has none). */
    private static Context sApp;
    private static boolean sDebug;
    private static boolean sStopped;

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    /**
     * Only records the context and makes a local registration id. The real SDK's init also starts
     * its push service and registers with its servers.
     */
    public static void init(Context context) {
        remember(context);
        String id = registrationId(context);
        if (sDebug) Log.d(TAG, "registered as " + id);
    }

    public static void resumePush(Context context) {
        remember(context);
        sStopped = false;
    }

    /**
     * True unless sStopped is set, and nothing here sets it, so it is always true. The real SDK
     * reports its live connection to the push server.
     */
    public static boolean getConnectionState(Context context) {
        remember(context);
        return !sStopped;
    }

    /** Made on first use and kept in this install's preferences. */
    public static String getRegistrationID(Context context) {
        remember(context);
        return registrationId(context);
    }

    /** Replaces this install's tags and answers code 0 on the main looper. */
    public static void setTags(Context context, Set<String> tags, final TagAliasCallback callback) {
        remember(context);
        final Set<String> kept = filterValidTags(tags);
        prefs(context).edit().putStringSet("tags", new HashSet<String>(kept)).apply();
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.gotResult(0, null, kept);
                }
            });
        }
    }

    /** Drops null, empty and blank tags. */
    public static Set<String> filterValidTags(Set<String> tags) {
        Set<String> valid = new LinkedHashSet<String>();
        if (tags != null) {
            for (String tag : tags) {
                if (tag != null && !tag.trim().isEmpty()) {
                    valid.add(tag);
                }
            }
        }
        return valid;
    }

    /**
     * Called by the app-server stand-in. A message for this install's registration id is
     * broadcast to the app's package as ACTION_NOTIFICATION_RECEIVED, on the main looper, with a
     * fresh message id and notification id; a message for any other id (or before the app has
     * used push) is dropped.
     */
    public static void deliver(final String registrationId, final String title, final String alert,
                               final String extrasJson) {
        final Context app = sApp;
        if (app == null) {
            if (sDebug) Log.d(TAG, "push not started; dropped message for " + registrationId);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (registrationId == null || !registrationId.equals(registrationId(app))) {
                    if (sDebug) Log.d(TAG, "not for this install: " + registrationId);
                    return;
                }
                SharedPreferences prefs = prefs(app);
                int notificationId = prefs.getInt("last_notification_id", 0) + 1;
                prefs.edit().putInt("last_notification_id", notificationId).commit();

                Intent intent = new Intent(ACTION_NOTIFICATION_RECEIVED);
                intent.setPackage(app.getPackageName());
                intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
                intent.putExtra(EXTRA_ALERT, alert);
                intent.putExtra(EXTRA_EXTRA, extrasJson);
                intent.putExtra(EXTRA_MSG_ID, registrationId + "-" + System.currentTimeMillis() + "-" + notificationId);
                intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
                app.sendBroadcast(intent);
            }
        });
    }

    private static void remember(Context context) {
        if (context != null) {
            sApp = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    private static synchronized String registrationId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
