/*
 * Plain value holder pairing a key id with its key string and a comment, filled by the
 * constructor.
 */
package com.lorlevan.utils;

public class SKey {
    public int mKeyId;
    public String mKey;
    public String mComment;

    public SKey(
            int key_id,
            String key,
            String comment) {
        mKeyId = key_id;
        mKey = key;
        mComment = comment;
    }
}
