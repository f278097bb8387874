// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent (not to be had here).
// Analytics leave the device in the real SDK; this stand-in records nothing and only logs the
// page events when debug mode is on.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static boolean sDebug;

    /**
     * Has only E_UM_NORMAL, unlike the Umeng SDK, whose enum also offers a game scenario.
     */
    public enum EScenarioType { E_UM_NORMAL }

    public static void setScenarioType(Context context, EScenarioType type) {
        if (sDebug) Log.d(TAG, "scenario " + type);
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void onResume(Context context) {
        if (sDebug) Log.d(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        if (sDebug) Log.d(TAG, "pause " + context.getClass().getSimpleName());
    }
}
