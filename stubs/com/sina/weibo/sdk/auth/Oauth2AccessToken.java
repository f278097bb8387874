// Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken (not to be had here):
// the token read from the Bundle that SsoHandler hands to WeiboAuthListener.onComplete (keys
// "uid", "access_token", "refresh_token", "expires_in" in seconds).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private String mUid = "";
    private String mToken = "";
    private String mRefreshToken = "";
    private long mExpiresAt;

    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (values != null) {
            token.mUid = values.getString("uid", "");
            token.mToken = values.getString("access_token", "");
            token.mRefreshToken = values.getString("refresh_token", "");
            try {
                token.mExpiresAt = System.currentTimeMillis()
                        + Long.parseLong(values.getString("expires_in", "0")) * 1000L;
            } catch (NumberFormatException e) {
                token.mExpiresAt = 0;
            }
        }
        return token;
    }

    /** A token is valid while it is not empty and has not expired. */
    public boolean isSessionValid() {
        return !mToken.isEmpty() && System.currentTimeMillis() < mExpiresAt;
    }

    public String getUid() {
        return mUid;
    }

    public String getToken() {
        return mToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
