/*
 * Decides whether the device clock can be trusted by querying NTP servers on a background thread,
 * and reports the time through a callback on the thread that built the handler. getTimeManager
 * returns one shared, lazily created instance; init must supply a Context before autoTimeEnabled
 * is used. startTimeCheck tries the servers in order and stops at the first answer; a reading
 * within 60 seconds of the local clock sets mLocalCorrect. The thread sends message 1 with the
 * time in seconds, or message 0 if every server fails, and M2MTimeMgrHandler passes it to the
 * callback stored by the latest getNetworkTime call.
 */
package com.lorlevan.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class M2MTimeManager {

    private static final int NTP_TIMEOUT = 5000;
    private static Context mAppCtx = null;
    /**
     * Created on the first getTimeManager call; its handler binds to the Looper of that calling
     * thread.
     */
    private static M2MTimeManager TimerMgr = null;

    private Thread mDeamon = null;
    /**
     * True only after a check found the clock within a minute; each new check resets it to false
     * until a server answers.
     */
    private AtomicBoolean mLocalCorrect = null;

    private M2MTimeMgrCallback mCallback = null;
    private M2MTimeMgrHandler mHandler = null;

    public static void init(Context app) {
        mAppCtx = app;
    }

    public static M2MTimeManager getTimeManager() {
        if (null == TimerMgr) {
            TimerMgr = new M2MTimeManager();
        }
        return TimerMgr;
    }

    private M2MTimeManager() {
        mLocalCorrect = new AtomicBoolean(false);
        mCallback = null;
        // A Handler built with no Looper argument uses the current thread's Looper, so the first
        // getTimeManager call must come from a Looper thread.
        mHandler = new M2MTimeMgrHandler(this);
    }

    public void startTimeCheck() {
        if (null == mDeamon || !mDeamon.isAlive()) {
            // A new check starts only when none is running, so repeated calls while the thread is
            // alive do nothing.
            mLocalCorrect.set(false);

            mDeamon = new Thread(new Runnable() {
                @Override
                public void run() {
                    List<String> server_list = new ArrayList<String> ();
                    // All three entries read the same property, so when it is set the thread
                    // queries that one host three times; otherwise it uses the three defaults in
                    // order.
                    server_list.add(System.getProperty("lorlevan.ntp.host", "ntp.sjtu.edu.cn"));
                    server_list.add(System.getProperty("lorlevan.ntp.host", "time-a.nist.gov"));
                    server_list.add(System.getProperty("lorlevan.ntp.host", "time-nw.nist.gov"));

                    boolean time_got = false;

                    // A server that throws is skipped after its client is closed; the loop ends at
                    // the first server that returns a nonzero time.
                    for (String server : server_list) {
                        NTPUDPClient timeClient = null;
                        try {
                            timeClient = new NTPUDPClient ();
                            timeClient.setDefaultTimeout(NTP_TIMEOUT);
                            InetAddress inetAddress = InetAddress.getByName(server);
                            TimeInfo timeInfo = timeClient.getTime(inetAddress, Integer.getInteger("lorlevan.ntp.port", 123));
                            long returnTime = timeInfo.getReturnTime();   //local device time
                            Date networkDate = new Date(returnTime);
                            if (0 != networkDate.getTime()) {
                                if (isLocalTimeCorrect(networkDate.getTime() / 1000)) {
                                    mLocalCorrect.set(true);
                                }
                                time_got = true;

                                // what = 1 marks success, and arg1 carries the time in whole
                                // seconds.
                                Message msg = new Message();
                                msg.what = 1;
                                msg.arg1 = (int)(networkDate.getTime() / 1000);
                                mHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (null != timeClient) {
                                timeClient.close();
                            }
                        }

                        if (time_got) {
                            break;
                        }
                    }

                    // Only when every server failed does the callback get onRequestFailed, through
                    // message 0.
                    if (!time_got) {
                        mHandler.sendEmptyMessage(0);
                    }
                }
            });
            mDeamon.start();
        }
    }

    public void getNetworkTime(M2MTimeMgrCallback callback) {
        mCallback = callback;

        // Once the clock has been confirmed, the local time is returned at once with no network
        // request; otherwise the caller gets onRequesting and the result arrives later.
        if (mLocalCorrect.get()) {
            callback.onTimeObtained(System.currentTimeMillis() / 1000);
        } else {
            if (null != mDeamon && mDeamon.isAlive()) {
                callback.onRequesting();
            } else {
                callback.onRequesting();

                startTimeCheck();
            }
        }
    }

    private boolean isLocalTimeCorrect(long network_time) {
        // Takes seconds and compares in milliseconds: a reading 30 s off passes, and one 90 s off
        // fails.
        return Math.abs(network_time * 1000 - System.currentTimeMillis()) < 60 * 1000;
    }

    public boolean autoTimeEnabled() {
        // Reads the system AUTO_TIME setting, counting a missing value as off; mAppCtx must be set
        // through init first.
        return (1 == Settings.Global.getInt(mAppCtx.getContentResolver(), Settings.Global.AUTO_TIME, 0));
    }

    public abstract static class M2MTimeMgrCallback {
        public abstract void onTimeObtained(long time);
        public abstract void onRequesting();
        public abstract void onRequestFailed();
    }

    private static class M2MTimeMgrHandler extends Handler {
        WeakReference<M2MTimeManager> mRef = null;

        public M2MTimeMgrHandler(M2MTimeManager mgr) {
            mRef = new WeakReference<M2MTimeManager>(mgr);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the manager weakly, so a message arriving after the manager has
            // been collected is dropped.
            if (null == mRef.get()) {
                return;
            }

            if (1 == msg.what) {
                if (null != mRef.get().mCallback) {
                    mRef.get().mCallback.onTimeObtained(msg.arg1);
                }
            } else {
                if (null != mRef.get().mCallback) {
                    mRef.get().mCallback.onRequestFailed();
                }
            }
        }
    }

}
