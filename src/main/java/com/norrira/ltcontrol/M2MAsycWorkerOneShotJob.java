/*
 * Runs doWork once per start and never checks the stop flag.
 */
package com.norrira.ltcontrol;

public abstract class M2MAsycWorkerOneShotJob extends M2MAsyncWorkerJob {

    @Override
    public void run() {
        doWork();
    }
}
