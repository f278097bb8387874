/*
 * Part of the stand-in for the lock SDK com.norrira.stcontrol: the command pacing of the
 * controller (the type of M2MBLEController.mCmdMgr). A new command may go out once the lock has
 * answered the last one, or when that one has waited longer than FEEDBACK_WAIT_MS.
 */
package com.norrira.stcontrol;

import android.os.SystemClock;

public class M2MCmdManager {
    static final long FEEDBACK_WAIT_MS = 2000;

    private long mSentAt;
    private boolean mFeedback = true;

    public synchronized boolean isCmdSendable(int type) {
        return mFeedback || SystemClock.uptimeMillis() - mSentAt > FEEDBACK_WAIT_MS;
    }

    public synchronized void setCmd(int type) {
        mSentAt = SystemClock.uptimeMillis();
        mFeedback = false;
    }

    public synchronized void setCmdGetFeedback(boolean feedback) {
        mFeedback = feedback;
    }

    public synchronized void initCmdStatus() {
        mFeedback = true;
    }
}
