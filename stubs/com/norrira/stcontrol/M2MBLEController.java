/*
 * Stand-in for com.norrira.stcontrol.M2MBLEController of the lock SDK: the one controller (a
 * singleton) that connects to the lock set with setLock and sends it commands, reporting through
 * the M2MBLECtrlCallback set with setCallback, on the main looper. Here the radio is in-process:
 * the lock is a SimulatedLock from the stand-in's data file. A connect opens a link with a fresh
 * session nonce and proves the lock's LTK (admin key: the PBKDF2 of the admin password; an mKey:
 * the key the lock issued); every command is a secured frame (M2MBLEMessage) through
 * writeSecureCmd, which com.norrira.ltcontrol.M2MRemoteController overrides to go through the
 * relay server instead.
 */
package com.norrira.stcontrol;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorlevan.utils.ILock;
import com.lorlevan.utils.NorriRaBLEDevice;
import com.lorlevan.utils.SecureMessage;
import com.norrira.utils.BluetoothUtil;
import com.norrira.utils.M2MRandomUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class M2MBLEController {
    private static final String TAG = "M2MBLEController";

    public enum CmdType {
        CMDTYPE_UNKNOWN, CMDTYPE_UNLOCK, CMDTYPE_OFFICEMODE, CMDTYPE_HOMEMODE, CMDTYPE_ALARMON,
        CMDTYPE_ALARMOFF, CMDTYPE_SYNCTIME, CMDTYPE_ILLEGAL_UNLOCK, CMDTYPE_ILLEGAL_TRIES
    }

    public enum mKeyError {
        MKEY_OUT_OF_USE, MKEY_FAILED_TO_CHANGE_PASSWD, MKEY_INVALID_PASSWD, MKEY_INCORRECT_OLD_PASSWD
    }

    public enum ConnState { CONN_OK, UNKNOWN_ERROR }

    public enum CommError { CMD_SENT_TOO_FAST, BLE_MSG_INCORRECT }

    public enum sKeyError {}

    public enum WiFiConfigError {}

    /** Newest log first. */
    public static class LogComparator implements Comparator<M2MLog> {
        public int compare(M2MLog lhs, M2MLog rhs) {
            return rhs.mLogId - lhs.mLogId;
        }
    }

    /** How long a connect looks for a lock that is not in range, and waits for one too far away. */
    static final long SCAN_WAIT_MS = 3000;
    static final long CONN_TIMEOUT_MS = 8000;
    static final long LINK_MS = 500;
    static final long LOG_READ_TIMEOUT_MS = 10000;
    static final int MKEY_NONE = 0xff;

    private static M2MBLEController Instance = null;

    protected boolean mSessionStarted = false;
    protected boolean mLockConnecting = false;
    protected List<M2MLog> mLogCache = new ArrayList<M2MLog>();
    protected int mLogCounter = 0;
    protected boolean mLogReadTerminated = false;
    protected M2MLockSpec mILock = new M2MLockSpec(NorriRaBLEDevice.TYPE_FLOCK1);
    protected M2MCmdManager mCmdMgr = new M2MCmdManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private M2MBLEScanner mScanner;
    private M2MLock mLock;
    private M2MBLECtrlCallback mCallback;

    private SimulatedLock mPeer;
    private byte[] mNonce;
    private byte[] mSessionLtk;
    private int mOutCounter;
    private int mInCounter;
    private byte[] mPartKey;
    private int mStartLogId;
    private Runnable mPending;

    private final Runnable mLogReadTimeout = new Runnable() {
        public void run() {
            mLogReadTerminated = true;
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLogReadTimeout(); } });
        }
    };

    /** One callback call, made on the main looper to the callback set at that time. */
    private abstract static class Event {
        abstract void to(M2MBLECtrlCallback cb);
    }

    /** A new application context (the app started again) gets a new controller. */
    public static void initSingletonInstance(Context context) {
        if (Instance == null || Instance.mContext != context) {
            Instance = new M2MBLEController();
            Instance.setApplicationContext(context);
        }
    }

    public static M2MBLEController getController() {
        return Instance;
    }

    protected void setApplicationContext(Context context) {
        mContext = context;
    }

    public M2MBLEScanner getScanner() {
        return mScanner;
    }

    public void setScanner(M2MBLEScanner scanner) {
        mScanner = scanner;
    }

    public M2MLock getLock() {
        return mLock;
    }

    public void setLock(M2MLock lock) {
        mLock = lock;
        if (lock != null)
            mILock = new M2MLockSpec(lock.getType());
    }

    public void setCallback(M2MBLECtrlCallback callback) {
        mCallback = callback;
    }

    public boolean isLockConnected() {
        return mSessionStarted;
    }

    public boolean isLockConnecting() {
        return mLockConnecting;
    }

    private void report(final Event event) {
        mHandler.post(new Runnable() {
            public void run() {
                M2MBLECtrlCallback cb = mCallback;
                if (cb != null)
                    event.to(cb);
            }
        });
    }

    private void later(long ms, Runnable step) {
        mPending = step;
        mHandler.postDelayed(step, ms);
    }

    public void lockConnect() {
        if (mLock == null || mSessionStarted || mLockConnecting)
            return;
        BluetoothAdapter adapter = mContext != null ? BluetoothUtil.getAdapter(mContext) : BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onBluetoothDisabled(); } });
            return;
        }
        mLockConnecting = true;
        report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLockConnecting(); } });

        final SimulatedLock peer = SimulatedLock.find(mLock.getAddress());
        if (peer == null || !peer.isConnectable()) {
            later(peer == null ? SCAN_WAIT_MS : CONN_TIMEOUT_MS, new Runnable() {
                public void run() {
                    mPending = null;
                    mLockConnecting = false;
                    if (peer == null)
                        report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onDeviceOutofRange(); } });
                    else
                        report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLockConnTimeout(); } });
                }
            });
            return;
        }
        later(LINK_MS, new Runnable() {
            public void run() {
                mPending = null;
                linkUp(peer);
            }
        });
    }

    /** The link is up: prove the key with the first secured frame; the lock answers or drops. */
    private void linkUp(final SimulatedLock peer) {
        mPeer = peer;
        mNonce = M2MRandomUtils.genRandomByteArray(16);
        mSessionLtk = mLock.getLTK();
        mOutCounter = 0;
        mInCounter = 0;
        mCmdMgr.initCmdStatus();
        peer.open(mNonce, mLock.getPIN(), new SimulatedLock.Link() {
            public void onFrame(byte[] frame) {
                if (peer == mPeer)
                    handleLockFrame(frame);
            }

            public void onDropped(final int reason) {
                if (peer != mPeer)
                    return;
                endSession();
                if (reason == SimulatedLock.DROP_AUTH)
                    report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onMKeyError(mKeyError.MKEY_INVALID_PASSWD); } });
                else if (reason == SimulatedLock.DROP_IDLE)
                    report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onNoActionDisconnect(); } });
                report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLockDisconnected(); } });
            }
        });
        writeSecureCmd(ILock.MSG_LTK_VERIFY, new byte[0]);
    }

    private void endSession() {
        if (mPending != null)
            mHandler.removeCallbacks(mPending);
        mPending = null;
        if (mPeer != null)
            mPeer.close();
        mPeer = null;
        mSessionStarted = false;
        mLockConnecting = false;
        stopReadLogTimer();
    }

    public void lockDisconnect() {
        boolean linked = mSessionStarted || mLockConnecting;
        endSession();
        if (linked)
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLockDisconnected(); } });
    }

    /** Sends one secured command over the link (data never null: the relay override reads its length); the lock's answers come to handleLockFrame. */
    protected void writeSecureCmd(int type, byte[] data) {
        SimulatedLock peer = mPeer;
        if (peer == null) {
            Log.w(TAG, "no lock connected, command " + type + " not sent");
            return;
        }
        if (!mCmdMgr.isCmdSendable(type)) {
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onCommunicationError(CommError.CMD_SENT_TOO_FAST); } });
            return;
        }
        byte[] frame = M2MBLEMessage.seal(++mOutCounter, type, data, mNonce, mSessionLtk);
        mCmdMgr.setCmd(type);
        // Without an LTK no frame can be made; what goes out then is one the lock cannot verify.
        peer.receive(frame != null ? frame : new byte[20]);
    }

    private void handleLockFrame(byte[] frame) {
        byte[] plain = M2MBLEMessage.open(frame, mNonce, mSessionLtk);
        if (plain == null) {
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onCommunicationError(CommError.BLE_MSG_INCORRECT); } });
            return;
        }
        int counter = M2MBLEMessage.u16(plain, 0);
        if (counter <= mInCounter)
            return;
        mInCounter = counter;
        mCmdMgr.setCmdGetFeedback(true);

        final int result = plain[4] & 0xff;
        final int code = M2MBLEMessage.u16(plain, 5);
        final int extra = M2MBLEMessage.u16(plain, 7);
        switch (M2MBLEMessage.u16(plain, 2)) {
        case ILock.RECV_MSG_LTK_VERIFY:
            mLockConnecting = false;
            mSessionStarted = true;
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLockConnected(ConnState.CONN_OK); } });
            break;
        case ILock.RECV_MSG_STATUS:
        case ILock.RECV_MSG_REED_SWITCH_CHANGE:
        case ILock.RECV_MSG_LOCK_STATUS_CHANGE:
        case ILock.RECV_MSG_BATTERY_MEASURE_CHANGE:
        case ILock.RECV_MSG_ALARM_STATUS_CHANGE:
        case ILock.RECV_MSG_MOTOR_STATUS_CHANGE:
            if (mLock != null)
                mLock.parseStatus(plain);
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLockStateChanged(); } });
            break;
        case ILock.RECV_MSG_LOG_READ_RESPONSE:
            logEntry(Arrays.copyOfRange(plain, 4, 4 + mILock.getLogSize()));
            break;
        case ILock.RECV_MSG_MKEY_ADD_LTK:
            mPartKey = Arrays.copyOfRange(plain, 4, 16);
            break;
        case ILock.RECV_MSG_MKEY_ADD_SUCCESS: {
            final int id = result;
            String hex = null;
            if (id != MKEY_NONE && mPartKey != null) {
                byte[] seed = Arrays.copyOf(mPartKey, 16);
                System.arraycopy(plain, 5, seed, 12, 4);
                hex = SecureMessage.byteArrayToHexString(M2MBLEMessage.getInstance().deriveNewMKey(seed, mSessionLtk));
            }
            mPartKey = null;
            final String key = hex;
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onMKeyReceived(key != null ? id : MKEY_NONE, key); } });
            break;
        }
        case ILock.RECV_MSG_MKEY_DELETE_SUCCESS:
            if (result == 0)
                report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onMKeyReset(); } });
            break;
        case ILock.RECV_MSG_LTK_WRITE:
            if (result == 0) {
                lockDisconnect();
                report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onAdminPasswdModified(); } });
            } else {
                report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onMKeyError(mKeyError.MKEY_INCORRECT_OLD_PASSWD); } });
            }
            break;
        case SimulatedLock.RECV_MSG_RTC_SYNCED:
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onTimeSynced(); } });
            break;
        case ILock.RECV_MSG_FACTORY_SET:
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onFactoryDataReset(result == 0); } });
            break;
        case ILock.RECV_MSG_FINGER_RECORD:
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onFingerprintAdd(result, code, extra); } });
            break;
        case ILock.RECV_MSG_FINGER_DELETE:
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onFingerprintDel(result, code); } });
            break;
        case ILock.RECV_MSG_FINGER_RESET:
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onFingerprintReset(result, code); } });
            break;
        case ILock.RECV_MSG_PASSWD_APPLY:
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onPermanentCombinationSet(result == 0); } });
            break;
        default:
            Log.w(TAG, "unknown lock message " + M2MBLEMessage.u16(plain, 2));
        }
    }

    /** One log record: keep reading older ones until the start id or the oldest is reached. */
    private void logEntry(byte[] record) {
        M2MLog log = new M2MLog(record, mILock.getType());
        if (log.mLogId > mStartLogId)
            mLogCache.add(log);
        if (mLogCounter > 1 && log.mLogId > mStartLogId + 1) {
            bleLogRead(--mLogCounter);
        } else if (!mLogReadTerminated) {
            stopReadLogTimer();
            Collections.sort(mLogCache, new LogComparator());
            final List<M2MLog> logs = new ArrayList<M2MLog>(mLogCache);
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onLogRead(logs); } });
        }
    }

    public void unLock() {
        writeSecureCmd(ILock.MSG_UNLOCK, new byte[0]);
    }

    public void lockStateRequest() {
        writeSecureCmd(ILock.MSG_GET_STATUS, new byte[0]);
    }

    /** Connects to the lock set with setLock and proves its key, as lockConnect does. */
    public void lockVerify() {
        lockConnect();
    }

    public void timeSync(long unixSeconds, long tzOffset) {
        writeSecureCmd(ILock.MSG_RTC_SYNC, new byte[] {(byte) unixSeconds, (byte) (unixSeconds >> 8),
                (byte) (unixSeconds >> 16), (byte) (unixSeconds >> 24), (byte) tzOffset});
    }

    public void mKeyRequest(long validity) {
        writeSecureCmd(ILock.MSG_MKEY_ADD, new byte[0]);
    }

    public void mKeyReset() {
        writeSecureCmd(ILock.MSG_MKEY_DELALL, new byte[0]);
    }

    /**
     * The new password must be 8 to 16 characters; the lock checks the old one. The old LTK, then the
     * new one, go in four parts (part number, 8 bytes): a command carries 12 data bytes at most.
     */
    public void adminPasswdModify(String oldPwd, String newPwd) {
        if (oldPwd == null || newPwd == null || newPwd.length() < 8 || newPwd.length() > 16) {
            report(new Event() { void to(M2MBLECtrlCallback cb) { cb.onMKeyError(mKeyError.MKEY_INVALID_PASSWD); } });
            return;
        }
        byte[] keys = Arrays.copyOf(SecureMessage.keyDerivePBKDF2(oldPwd), 32);
        System.arraycopy(SecureMessage.keyDerivePBKDF2(newPwd), 0, keys, 16, 16);
        // a part that was not sent (too fast) stops the rest
        for (int part = 0; part < 4 && (part == 0 || mCmdMgr.isCmdSendable(ILock.MSG_LTK_WRITE)); part++) {
            byte[] data = new byte[9];
            data[0] = (byte) part;
            System.arraycopy(keys, 8 * part, data, 1, 8);
            writeSecureCmd(ILock.MSG_LTK_WRITE, data);
        }
    }

    public void setPermanentCombination(char[] passwd, int len) {
        byte[] data = new byte[1 + len];
        data[0] = (byte) len;
        for (int i = 0; i < len && i < passwd.length; i++)
            data[1 + i] = (byte) passwd[i];
        writeSecureCmd(ILock.MSG_PASSWD_APPLY, data);
    }

    public void fingerprintAdd() {
        writeSecureCmd(ILock.MSG_FINGER_RECORD, new byte[0]);
    }

    public void fingerprintDelete(int id) {
        writeSecureCmd(ILock.MSG_FINGER_DELETE, new byte[] {(byte) id, (byte) (id >> 8)});
    }

    public void fingerprintReset() {
        writeSecureCmd(ILock.MSG_FINGER_RESET, new byte[0]);
    }

    public void resetDevice() {
        writeSecureCmd(SimulatedLock.MSG_FACTORY_RESET, new byte[0]);
    }

    /** Reads the records newer than startLogId, newest first, and reports them in one list. */
    public void logRead(int startLogId) {
        if (!mSessionStarted)
            return;
        mStartLogId = startLogId;
        mLogCache.clear();
        mLogReadTerminated = false;
        mLogCounter = mILock.getLogCapacity();
        bleLogRead(mLogCounter);
    }

    /** Asks for one record: counter = log capacity for the newest, one less for each older one. */
    protected void bleLogRead(int counter) {
        mHandler.removeCallbacks(mLogReadTimeout);
        mHandler.postDelayed(mLogReadTimeout, LOG_READ_TIMEOUT_MS);
        writeSecureCmd(ILock.MSG_LOG_READ, new byte[] {(byte) counter, (byte) (counter >> 8)});
    }

    protected void stopReadLogTimer() {
        mHandler.removeCallbacks(mLogReadTimeout);
    }
}
