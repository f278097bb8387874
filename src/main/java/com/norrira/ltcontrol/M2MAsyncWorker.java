package com.norrira.ltcontrol;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one job on a fresh thread per start; stop only raises the shared exit flag and does not
 * join or interrupt the thread.
 */
public class M2MAsyncWorker {
    private Thread mWorker;
    private M2MAsyncWorkerJob mJob;
	private AtomicBoolean mStopWorker;
	private boolean mIsRunning;
	public static final String TAG = "M2MAsyncWorker";

	public M2MAsyncWorker() {
		this(null);
	}

	public M2MAsyncWorker(M2MAsyncWorkerJob job) {
	    mWorker = null;
	    mJob = null;
		mStopWorker = new AtomicBoolean(false);
		mIsRunning = false;
		mStopWorker.set(false);
		mJob = job;
	}

	public void setJob(M2MAsyncWorkerJob job) {
		mJob = job;
	}
	
	public void start() {
		if (null != mJob) {
			// Hand the job a fresh flag so a restart after stop does not exit at once, while a
			// thread from an earlier start still sees its own raised flag.
			mStopWorker = new AtomicBoolean(false);
			mJob.setExitFlag(mStopWorker);
			// A new Thread is built on every start, since a Java Thread cannot be started twice.
			mWorker = new Thread(mJob);
			mWorker.start();
			mIsRunning = true;
		} else {
		    Log.w(TAG, "Job is null");
			mIsRunning = false;
		}
	}
	
	public void stop() {
		if (mIsRunning) {
			// Only jobs that poll mExit notice this; a one-shot job keeps running to completion.
			mStopWorker.getAndSet(true);
			mIsRunning = false;
			mWorker = null;
		} else {
		    Log.w(TAG, "worker is not running");
		}
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
}
