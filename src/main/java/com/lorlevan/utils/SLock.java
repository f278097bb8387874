/*
 * Plain record for a lock: its id, its type, the key number of its user and a comment, all public
 * and filled by the constructor.
 */
package com.lorlevan.utils;

public class SLock {
    public String mLockID;
    public int mLockType;
    public int mUsermKey;
    public String mComment;

    public SLock(
            String lock_id,
            int lock_type,
            int user_mkey,
            String comment) {
        mLockID = lock_id;
        mLockType = lock_type;
        mUsermKey = user_mkey;
        mComment = comment;
    }
}
