/*
 * Part of the stand-in for the lock SDK com.norrira.stcontrol: the command pacing of the
 * controller (the type of M2MBLEController.mCmdMgr). A new command may go out once the lock has
 * answered the last one, or when that one has waited longer than FEEDBACK_WAIT_MS. The admin key
 * write goes in parts (a command carries 12 data bytes at most) that follow each other without
 * waiting: the lock answers the write once, not each part.
 */
package com.norrira.stcontrol;

import android.os.SystemClock;

import com.lorlevan.utils.ILock;

public class M2MCmdManager {
    static final long FEEDBACK_WAIT_MS = 2000;

    private long mSentAt;
    private boolean mFeedback = true;
    private int mType = -1;

    public synchronized boolean isCmdSendable(int type) {
        return mFeedback || type == mType && type == ILock.MSG_LTK_WRITE || SystemClock.uptimeMillis() - mSentAt > FEEDBACK_WAIT_MS;
    }

    public synchronized void setCmd(int type) {
        mSentAt = SystemClock.uptimeMillis();
        mType = type;
        mFeedback = false;
    }

    public synchronized void setCmdGetFeedback(boolean feedback) {
        mFeedback = feedback;
    }

    public synchronized void initCmdStatus() {
        mFeedback = true;
    }
}
