// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.AuthInfo (not to be had here): what the
// app asks Weibo to authorise (app key, redirect address, scope).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    final String mAppKey;
    final String mRedirectUrl;
    final String mScope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        // The context is ignored here, unlike the SDK's AuthInfo, which reads the app's package
        // name and signing key hash from it.
        mAppKey = appKey;
        mRedirectUrl = redirectUrl;
        mScope = scope;
    }
}
