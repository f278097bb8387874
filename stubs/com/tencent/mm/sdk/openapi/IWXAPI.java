// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.IWXAPI (not to be had here): the
// handle the app talks to WeChat through. WXAPIFactory makes the working one.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public interface IWXAPI {
    /**
     * Returns nothing here; in the SDK, registerApp and sendReq each return a boolean that tells
     * whether the call went through.
     */
    void registerApp(String appId);

    boolean isWXAppInstalled();

    void sendReq(SendAuth.Req req);
}
