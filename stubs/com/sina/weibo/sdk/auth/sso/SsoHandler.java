// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler (not to be had here). It
// plays the Weibo app: authorize() answers the listener's onComplete on the main looper with a
// uid, access token and refresh token made once per install and kept, so the app-server
// stand-in can map them to one user.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.security.SecureRandom;
import java.util.UUID;

public class SsoHandler {
    /** How long a token made here stays valid, in seconds. */
    private static final long EXPIRES_IN = 30L * 24 * 3600;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        SharedPreferences prefs = mActivity.getApplicationContext()
                .getSharedPreferences("weibo_stand_in", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            // Weibo uids are numbers; ten digits, not starting with 0.
            uid = String.valueOf(1000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 9000000000L);
            prefs.edit()
                    .putString("uid", uid)
                    .putString("access_token", "wb" + UUID.randomUUID().toString().replace("-", ""))
                    .putString("refresh_token", "wbr" + UUID.randomUUID().toString().replace("-", ""))
                    .commit();
        }
        values.putString("uid", uid);
        values.putString("access_token", prefs.getString("access_token", ""));
        values.putString("refresh_token", prefs.getString("refresh_token", ""));
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /**
     * The real SDK finishes an authorisation here from the Weibo page's activity result. This
     * stand-in starts no such page (authorize answers by itself), so there is nothing to pass on.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
