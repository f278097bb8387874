// Stand-in for the JPush push SDK's cn.jpush.android.api.TagAliasCallback (not to be had here):
// the answer to JPushInterface.setTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    /** code 0 = accepted; the app also handles 6002 (timeout), which this stand-in never sends. */
    void gotResult(int code, String alias, Set<String> tags);
}
