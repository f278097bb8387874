// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (not to be had here).
// Its IWXAPI plays both WeChat and the app's WeChat callback page: a sign-in request is answered
// with an authorisation code made once per install and kept (so the app-server stand-in can map
// it to one user), handed to the app as the broadcast LoginActivity waits for
// (action "wx_login", string extra "wx_code"), on the main looper, to the app's own package.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // checkSignature is ignored here, unlike the SDK, which verifies WeChat's signature when
        // it is true.
        return new LocalApi(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    private static class LocalApi implements IWXAPI {
        private final Context mContext;
        private final String mAppId;
        private String mRegisteredAppId;

        LocalApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public void registerApp(String appId) {
            mRegisteredAppId = appId;
        }

        @Override
        public boolean isWXAppInstalled() {
            // Always true here, unlike the SDK, which reports whether WeChat is actually installed
            // on the device.
            return true;
        }

        /** A request from an app that has not registered its app id gets no answer. */
        @Override
        public void sendReq(SendAuth.Req req) {
            if (req == null || mRegisteredAppId == null || !mRegisteredAppId.equals(mAppId)) {
                Log.e(TAG, "sendReq before registerApp(" + mAppId + ")");
                return;
            }
            final Intent intent = new Intent("wx_login");
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("wx_code", installCode());
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mContext.sendBroadcast(intent);
                }
            });
        }

        private String installCode() {
            SharedPreferences prefs = mContext.getSharedPreferences("wechat_stand_in", Context.MODE_PRIVATE);
            String code = prefs.getString("code", null);
            if (code == null) {
                code = "wx" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("code", code).commit();
            }
            return code;
        }
    }
}
