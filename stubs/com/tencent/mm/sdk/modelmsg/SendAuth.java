// Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.SendAuth (not to be had here): the
// sign-in request the app sends through IWXAPI.sendReq.
package com.tencent.mm.sdk.modelmsg;

public class SendAuth {
    /**
     * Req extends nothing here, unlike the SDK's, which extends BaseReq and so carries transaction
     * and openId fields.
     */
    public static class Req {
        public String scope;
        public String state;

        public Req() {
        }
    }
}
