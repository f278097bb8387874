package com.norrira.ltcontrol;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Repeats doWork until the worker's stop sets the exit flag; mExit must be set by start before
 * run.
 */
public abstract class M2MAsyncWorkerContinuousJob extends M2MAsyncWorkerJob {

    @Override
    public void run() {
        // The flag is checked between calls, so stop takes effect only after the current doWork
        // returns. It is read from the start's own flag, which a later start does not reset.
        AtomicBoolean exit = mExit;
        while (!exit.get()) {
            doWork();
        }
    }
}
