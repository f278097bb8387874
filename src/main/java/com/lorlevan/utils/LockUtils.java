/*
 * Drives one Bluetooth unlock attempt through the shared M2MBLEController. unLock clears any
 * timeout left from an earlier attempt, builds an M2MLock from the key data, registers a
 * controller callback and starts connecting. The controller callback only turns events into
 * message codes sent to UnlockHandler; M2MLockHandler then sends the unlock command, starts a
 * seven-second timeout, disconnects, and reports to the stored UnlockCallback. All of this state
 * is static, so a new unLock call replaces the callback and both handlers used by the previous
 * attempt.
 */
package com.lorlevan.utils;

import android.os.Handler;
import android.os.Message;

import com.lorlevan.api.GetKeyResponse;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLECtrlCallback;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;
import com.norrira.stcontrol.model.Combination;

import java.util.List;

public class LockUtils {
    /**
     * Receives the outcome of the latest unLock call only; each call overwrites it.
     */
    private static UnlockCallback Callback = null;

    private static final int DEVICE_OUT_OF_RANGE = 0;
    private static final int CONN_TIMEOUT        = 1;
    private static final int LOCK_CONNECTED_OK   = 2;
    private static final int LOCK_CONNECTED_FAILED = 3;
    private static final int LOCK_LOCKED         = 5;
    private static final int LOCK_OPENED         = 6;
    private static final int LOCK_DISCONNECTED   = 7;
    private static final int BLUETOOTH_DISABLED  = 8;
    private static final int TIMEOUT_FINISH      = 20;
    /**
     * Both handlers are created anew in each unLock call; the controller callback and the timeout
     * runnable read this field when they send, so messages go to the newest handler.
     */
    private static M2MLockHandler UnlockHandler = null;
    private static TimeOutHandler mTimeOutHandler = null;
    /**
     * Posted on mTimeOutHandler 7 seconds after a successful connect; when it runs, it ends the
     * attempt through a TIMEOUT_FINISH message.
     */
    private static Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            UnlockHandler.sendEmptyMessage(TIMEOUT_FINISH);
        }
    };

    public static void unLock(final GetKeyResponse.KeyInfo key, UnlockCallback unlockCallback) {
        Callback = unlockCallback;
        // Cancels any timeout and TIMEOUT_FINISH message still pending from a previous attempt
        // before the handlers are replaced, so an old timer cannot end the new attempt.
        if(mTimeOutHandler != null){
            mTimeOutHandler.removeCallbacks(mTimeoutRunnable);
        }
        if(UnlockHandler != null){
            UnlockHandler.removeMessages(TIMEOUT_FINISH);
        }
        // Handlers built with no Looper argument bind to the calling thread's Looper, so unLock
        // must run on a thread that has one, such as the main thread.
        UnlockHandler = new M2MLockHandler();
        mTimeOutHandler = new TimeOutHandler();

        int id;
        byte[] ltk ;
        // Keys from "own_community_uuid" carry their own user ID and a hex key string; every other
        // key uses ID 1 and a key decoded by M2MLock.decryptLTK.
        if(key.mCommunityUUID.equals("own_community_uuid")){
            id = Integer.valueOf(key.mUserID);
            ltk = SecureMessage.hexStringToByteArray(key.mKey);
        }else{
            id = 1;
            ltk = M2MLock.decryptLTK(key.mKey);
        }

        M2MLock lock = new M2MLock(key.mLockUUID,
                key.mKeyTitle,
                6,
                id,
                ltk);

        // The lock and the callback are set on the shared controller before lockConnect, so
        // connection events reach this attempt's callback.
        M2MBLEController.getController().setLock(lock);
        M2MBLEController.getController().setCallback(new M2MBLECtrlCallback() {
            @Override
            public void onDeviceOutofRange() {
                UnlockHandler.sendEmptyMessage(DEVICE_OUT_OF_RANGE);
            }

            @Override
            public void onLockConnTimeout() {
                UnlockHandler.sendEmptyMessage(CONN_TIMEOUT);
            }

            @Override
            public void onLockStateChanged() {
                M2MLock lock = M2MBLEController.getController().getLock();
                // The motor state read after each change decides the outcome: on means opened, and
                // anything else is reported as locked.
                if(lock.mMotorOn){
                    UnlockHandler.sendEmptyMessage(LOCK_OPENED);
                }else{
                    if(!lock.mMotorOn){
                        UnlockHandler.sendEmptyMessage(LOCK_LOCKED);
                    }
                }
            }

            @Override
            public void onLockDisconnected() {
                UnlockHandler.sendEmptyMessage(LOCK_DISCONNECTED);
            }
            // This and the other empty overrides ignore events that an unlock does not need; only
            // the events that send a message above affect the attempt.
            @Override
            public void onFactoryDataReset(boolean success) {

            }

            @Override
            public void onMKeyReclaimed(int i) {

            }

            @Override
            public void onNoActionDisconnect() {

            }

            @Override
            public void onMKeyReceived(int i, String s) {

            }

            @Override
            public void onCommunicationError(M2MBLEController.CommError commError) {

            }

            @Override
            public void onLockScanning() {

            }

            @Override
            public void onLockConnected(M2MBLEController.ConnState connState) {
                if(connState == M2MBLEController.ConnState.CONN_OK){
                    UnlockHandler.sendEmptyMessage(LOCK_CONNECTED_OK);
                }else{
                    UnlockHandler.sendEmptyMessage(LOCK_CONNECTED_FAILED);
                }

            }

            @Override
            public void onLockConnecting() {

            }

            @Override
            public void onTimeSynced() {

            }

            @Override
            public void onOneTimeCombRepoReceived(List<Combination> list) {

            }

            @Override
            public void onAdminPasswdModified() {

            }

            @Override
            public void onDeviceInDfuMode() {

            }

            @Override
            public void onMKeyError(M2MBLEController.mKeyError mKeyError) {
                if(mKeyError == M2MBLEController.mKeyError.MKEY_INVALID_PASSWD){

                }
            }

            @Override
            public void onOneTimeCombRepoGenerated(boolean b) {

            }

            @Override
            public void onPermanentCombinationSet(boolean b) {

            }

            @Override
            public void onMKeyReset() {

            }

            @Override
            public void onSKeyReset() {

            }

            @Override
            public void onSKeyError(M2MBLEController.sKeyError sKeyError) {

            }

            @Override
            public void onWiFiModuleStateChanged(boolean b) {

            }

            @Override
            public void onLogReadTimeout() {

            }

            @Override
            public void onLogRead(List<M2MLog> list) {

            }

            @Override
            public void onWiFiConfigureError(M2MBLEController.WiFiConfigError error) {

            }

            @Override
            public void onWiFiConfigured() {

            }

            @Override
            public void onSKeyPaired(int i, String s) {

            }

            @Override
            public void onSKeyUnpaired(String s) {

            }

            @Override
            public void onSKeyPairReady() {

            }


            @Override
            public void onFingerprintAdd(int i, int i1, int i2) {

            }

            @Override
            public void onFingerprintDel(int i, int i1) {

            }

            @Override
            public void onFingerprintReset(int i, int i1) {

            }
            @Override
            public void onBluetoothDisabled() {
                UnlockHandler.sendEmptyMessage(BLUETOOTH_DISABLED);
            }
        });
        // Connecting is asynchronous; the result arrives later through onLockConnected or through
        // a failure callback.
        M2MBLEController.getController().lockConnect();
    }

    /**
     * onCmdSent follows the unlock command, onOpened a running motor, onFinished a lock,
     * disconnect or timeout, onFailed a range, connection or connect-timeout failure, and
     * onBluetoothRequest disabled Bluetooth.
     */
    public abstract static class UnlockCallback {
        public abstract void onOpened();
        public abstract void onFinished();
        public abstract void onFailed();
        public abstract void onCmdSent();
        public abstract void onBluetoothRequest();
    }

    static class M2MLockHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DEVICE_OUT_OF_RANGE:
                 case CONN_TIMEOUT:
                     if(Callback != null){
                         Callback.onFailed();
                     }
                    // A failed attempt cancels the timeout so that no later TIMEOUT_FINISH reports
                    // a second outcome.
                    mTimeOutHandler.removeCallbacks(mTimeoutRunnable);
                break;

                case LOCK_CONNECTED_OK:
                    // The timer starts before the unlock command is sent; if no lock, open or
                    // disconnect event cancels it within 7000 ms, the attempt ends as finished.
                    mTimeOutHandler.postDelayed(mTimeoutRunnable, 7000);
                    M2MBLEController.getController().unLock();
                    if(Callback != null){
                        Callback.onCmdSent();
                    }
                break;

                case LOCK_CONNECTED_FAILED:
                    if(Callback != null){
                        Callback.onFailed();
                    }
                    mTimeOutHandler.removeCallbacks(mTimeoutRunnable);
                break;

                case LOCK_OPENED:
                    // After the motor opens, the link is dropped and the timeout is cancelled.
                    Callback.onOpened();
                    M2MBLEController.getController().lockDisconnect();
                    mTimeOutHandler.removeCallbacks(mTimeoutRunnable);
                break;

                case LOCK_LOCKED:
                    Callback.onFinished();
                    M2MBLEController.getController().lockDisconnect();
                    mTimeOutHandler.removeCallbacks(mTimeoutRunnable);
                break;

                case LOCK_DISCONNECTED:
                    Callback.onFinished();
                    mTimeOutHandler.removeCallbacks(mTimeoutRunnable);
                break;

                // The runnable has already run, so only the callback and the disconnect are left
                // to do.
                case TIMEOUT_FINISH:
                    Callback.onFinished();
                    M2MBLEController.getController().lockDisconnect();
                    break;

                case BLUETOOTH_DISABLED:
                    Callback.onBluetoothRequest();
                    if(mTimeOutHandler != null){
                        mTimeOutHandler.removeCallbacks(mTimeoutRunnable);
                    }
                break;
                default:
                break;
            }
        }
    }

    /**
     * Adds nothing to Handler; it only holds the delayed timeout runnable so that it can be
     * removed on its own.
     */
    static class TimeOutHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
