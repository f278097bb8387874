/*
 * Base for Runnable jobs: the worker sets a stop flag before running them, and subclasses
 * implement doWork.
 */
package com.norrira.ltcontrol;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class M2MAsyncWorkerJob implements Runnable {
    protected AtomicBoolean mExit = null;

    protected void setExitFlag(AtomicBoolean exit_flag) {
        mExit = exit_flag;
    }

    protected abstract void doWork();
}
