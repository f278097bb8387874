// Stand-in for the Weibo SDK's com.sina.weibo.sdk.exception.WeiboException (not to be had here):
// a failed Weibo sign-in.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
