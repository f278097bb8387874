/*
 * Part of the stand-in for the lock SDK com.norrira.stcontrol: what the controller knows about the
 * kind of lock it talks to (the type of M2MBLEController.mILock): its type, how many log records
 * it keeps and the size of one record.
 */
package com.norrira.stcontrol;

public class M2MLockSpec {
    private final int mType;

    public M2MLockSpec(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public int getLogCapacity() {
        return 300;
    }

    public int getLogSize() {
        return M2MLog.LOG_SIZE;
    }
}
