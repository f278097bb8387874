/*
 * Part of the stand-in for the lock SDK com.norrira.stcontrol: the locks themselves, simulated in
 * the process. The locks in range are listed in stcontrol-locks.txt (read from the class path, or
 * from stubs/ in the working directory): address, model name, signal strength, factory admin
 * password. Each lock keeps its own state for the life of the process: admin LTK (from the admin
 * password), the mKeys it issued (ids 2..21), fingerprints, keypad code, motor, clock and its log.
 * A phone opens a link with a session nonce and the key id it holds; every frame must carry a MAC
 * under that key (M2MBLEMessage), or the lock logs an illegal try and drops the link. The lock
 * answers with frames of its own (message numbers as in com.lorlevan.utils.ILock), some at once,
 * some later (relock after an unlock, fingerprint enrolment steps), and drops an idle link.
 */
package com.norrira.stcontrol;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.lorlevan.utils.ILock;
import com.lorlevan.utils.SecureMessage;
import com.norrira.utils.M2MRandomUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class SimulatedLock {
    private static final String TAG = "SimulatedLock";
    public static final String DATA_FILE = "stcontrol-locks.txt";

    /** The phone's end of a link. */
    public interface Link {
        void onFrame(byte[] frame);
        void onDropped(int reason);
    }

    public static final int DROP_AUTH = 1;
    public static final int DROP_IDLE = 2;
    public static final int DROP_RESET = 3;

    /** A weaker signal than this is seen in scans but too weak to connect. */
    static final int MIN_CONNECT_RSSI = -90;
    static final long REPLY_MS = 50;
    static final long RELOCK_MS = 5000;
    static final long FINGER_STEP_MS = 1500;
    static final long IDLE_MS = 60000;
    static final int FINGER_CAPACITY = 1000;
    static final int RECV_MSG_RTC_SYNCED = 19;
    static final int MSG_FACTORY_RESET = 20;

    private static Map<String, SimulatedLock> Locks;

    private final String mAddress;
    private final String mModel;
    private final int mRssi;
    private final String mFactoryPassword;

    private byte[] mAdminLtk;
    private final byte[][] mMKeys = new byte[22][];
    private int mMKeyIssues;
    private final TreeSet<Integer> mFingers = new TreeSet<Integer>();
    private String mCombination;
    /** When the motor last opened the lock (uptime ms), or -1; it relocks RELOCK_MS later. */
    private long mUnlockedAt;
    private int mUnlocks;
    private long mClockOffset;
    private boolean mClockSynced;
    private final List<byte[]> mLog = new ArrayList<byte[]>();
    private int mNextLogId;
    private int mIllegalTries;

    private Handler mHandler;
    private Link mLink;
    private int mLinkNo;
    private byte[] mNonce;
    private int mKeyId;
    private byte[] mSessionLtk;
    private int mInCounter;
    private int mOutCounter;
    /** The admin key write being received (old LTK, new LTK) and how many of its parts came. */
    private byte[] mLtkWrite;
    private int mLtkParts;

    private final Runnable mRelock = new Runnable() {
        public void run() {
            if (mSessionLtk != null)
                reply(ILock.RECV_MSG_MOTOR_STATUS_CHANGE, status());
        }
    };

    private final Runnable mIdle = new Runnable() {
        public void run() {
            drop(DROP_IDLE);
        }
    };

    SimulatedLock(String address, String model, int rssi, String factoryPassword) {
        mAddress = address;
        mModel = model;
        mRssi = rssi;
        mFactoryPassword = factoryPassword;
        factoryReset();
    }

    /** The locks in range, in the order of the data file. */
    public static synchronized List<SimulatedLock> inRange() {
        return new ArrayList<SimulatedLock>(locks().values());
    }

    /** The lock with this address, or null when no such lock is in range. */
    public static synchronized SimulatedLock find(String address) {
        return address == null ? null : locks().get(address.toUpperCase(Locale.US));
    }

    private static Map<String, SimulatedLock> locks() {
        if (Locks == null) {
            Locks = new LinkedHashMap<String, SimulatedLock>();
            try {
                InputStream in = SimulatedLock.class.getResourceAsStream("/" + DATA_FILE);
                if (in == null)
                    in = new FileInputStream(new File("stubs", DATA_FILE));
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
                    if (f.length == 4)
                        Locks.put(f[0].toUpperCase(Locale.US), new SimulatedLock(f[0].toUpperCase(Locale.US),
                                f[1], Integer.parseInt(f[2]), f[3]));
                }
                reader.close();
            } catch (Exception e) {
                Log.e(TAG, "no lock data file " + DATA_FILE + ": " + e);
            }
        }
        return Locks;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getModel() {
        return mModel;
    }

    public int getRssi() {
        return mRssi;
    }

    boolean isConnectable() {
        return mRssi >= MIN_CONNECT_RSSI;
    }

    /** A phone connects holding key keyId; the first frame it sends proves the key. */
    public synchronized void open(byte[] nonce, int keyId, Link link) {
        close();
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());
        mLink = link;
        mNonce = nonce;
        mKeyId = keyId;
        mInCounter = 0;
        mOutCounter = 0;
        mLtkWrite = null;
        mHandler.postDelayed(mIdle, IDLE_MS);
    }

    public synchronized void close() {
        mLink = null;
        mLinkNo++;
        mNonce = null;
        mSessionLtk = null;
        if (mHandler != null)
            mHandler.removeCallbacks(mIdle);
    }

    /** A frame from the phone over the open link; handled after the radio's delay. */
    public synchronized void receive(final byte[] frame) {
        final int linkNo = mLinkNo;
        if (mLink != null)
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    synchronized (SimulatedLock.this) {
                        if (linkNo == mLinkNo)
                            handle(frame);
                    }
                }
            }, REPLY_MS);
    }

    private byte[] keyFor(int keyId) {
        if (keyId == 1)
            return mAdminLtk;
        return keyId >= 2 && keyId <= 21 ? mMKeys[keyId] : null;
    }

    private void handle(byte[] frame) {
        byte[] key = mSessionLtk != null ? mSessionLtk : keyFor(mKeyId);
        byte[] plain = key == null ? null : M2MBLEMessage.open(frame, mNonce, key);
        if (plain == null) {
            if (mSessionLtk == null) {
                // A key this lock does not hold: an illegal try; three in a row raise the alarm entry.
                log(ILock.ILLEGAL_KEYID, M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK, 0);
                if (++mIllegalTries % 3 == 0)
                    log(ILock.ILLEGAL_KEY_TRIES, M2MBLEController.CmdType.CMDTYPE_ILLEGAL_TRIES, 0);
                drop(DROP_AUTH);
            }
            return;
        }
        int counter = M2MBLEMessage.u16(plain, 0);
        if (counter <= mInCounter)
            return;
        mInCounter = counter;
        if (mSessionLtk == null) {
            mSessionLtk = key;
            mIllegalTries = 0;
        }
        mHandler.removeCallbacks(mIdle);
        mHandler.postDelayed(mIdle, IDLE_MS);

        int type = M2MBLEMessage.u16(plain, 2);
        boolean admin = mKeyId == 1;
        switch (type) {
        case ILock.MSG_LTK_VERIFY:
            reply(ILock.RECV_MSG_LTK_VERIFY, new byte[] {0});
            break;
        case ILock.MSG_GET_STATUS:
            reply(ILock.RECV_MSG_STATUS, status());
            break;
        case ILock.MSG_UNLOCK:
            mUnlockedAt = SystemClock.uptimeMillis();
            mUnlocks++;
            log(mKeyId, M2MBLEController.CmdType.CMDTYPE_UNLOCK, 0);
            reply(ILock.RECV_MSG_MOTOR_STATUS_CHANGE, status());
            mHandler.removeCallbacks(mRelock);
            mHandler.postDelayed(mRelock, RELOCK_MS);
            break;
        case ILock.MSG_LOG_READ: {
            // The counter counts down from the log capacity: capacity is the newest record.
            int back = new M2MLockSpec(0).getLogCapacity() - M2MBLEMessage.u16(plain, 4);
            int i = mLog.size() - 1 - back;
            reply(ILock.RECV_MSG_LOG_READ_RESPONSE, i >= 0 && back >= 0 ? mLog.get(i) : new byte[M2MLog.LOG_SIZE]);
            break;
        }
        case ILock.MSG_MKEY_ADD: {
            int id = 2;
            while (id <= 21 && mMKeys[id] != null)
                id++;
            if (!admin || id > 21) {
                reply(ILock.RECV_MSG_MKEY_ADD_SUCCESS, new byte[] {(byte) 0xff});
                break;
            }
            byte[] seed = Arrays.copyOf(M2MRandomUtils.genRandomByteArray(12), 16);
            int issue = ++mMKeyIssues;
            for (int b = 0; b < 4; b++)
                seed[12 + b] = (byte) (issue >> (8 * b));
            mMKeys[id] = M2MBLEMessage.getInstance().deriveNewMKey(seed, mAdminLtk);
            reply(ILock.RECV_MSG_MKEY_ADD_LTK, Arrays.copyOf(seed, 12));
            reply(ILock.RECV_MSG_MKEY_ADD_SUCCESS, new byte[] {(byte) id, seed[12], seed[13], seed[14], seed[15]});
            break;
        }
        case ILock.MSG_MKEY_DELALL:
            if (admin)
                Arrays.fill(mMKeys, null);
            reply(ILock.RECV_MSG_MKEY_DELETE_SUCCESS, new byte[] {(byte) (admin ? 0 : 1)});
            break;
        case ILock.MSG_RTC_SYNC: {
            long t = (plain[4] & 0xffL) | ((plain[5] & 0xffL) << 8) | ((plain[6] & 0xffL) << 16) | ((plain[7] & 0xffL) << 24);
            mClockOffset = t - System.currentTimeMillis() / 1000;
            mClockSynced = true;
            log(mKeyId, M2MBLEController.CmdType.CMDTYPE_SYNCTIME, 0);
            reply(RECV_MSG_RTC_SYNCED, new byte[] {0});
            break;
        }
        case ILock.MSG_LTK_WRITE: {
            // In four parts (part number, 8 bytes): 0-1 the old LTK, which must be the admin LTK (a
            // wrong one is answered at once, its later parts ignored), then 2-3 the new LTK.
            int part = plain[4] & 0xff;
            if (part == 0) {
                mLtkWrite = new byte[32];
                mLtkParts = 0;
            }
            if (mLtkWrite == null || part != mLtkParts)
                break;
            System.arraycopy(plain, 5, mLtkWrite, 8 * part, 8);
            mLtkParts++;
            if (part == 1 && !(admin && Arrays.equals(Arrays.copyOf(mLtkWrite, 16), mAdminLtk))) {
                mLtkWrite = null;
                reply(ILock.RECV_MSG_LTK_WRITE, new byte[] {1});
            } else if (part == 3) {
                mAdminLtk = Arrays.copyOfRange(mLtkWrite, 16, 32);
                mLtkWrite = null;
                reply(ILock.RECV_MSG_LTK_WRITE, new byte[] {0});
            }
            break;
        }
        case MSG_FACTORY_RESET:
            reply(ILock.RECV_MSG_FACTORY_SET, new byte[] {(byte) (admin ? 0 : 1)});
            if (admin) {
                factoryReset();
                drop(DROP_RESET);
            }
            break;
        case ILock.MSG_FINGER_RECORD:
            if (!admin || mFingers.size() >= FINGER_CAPACITY) {
                reply(ILock.RECV_MSG_FINGER_RECORD, finger(1, 0x51, 0));
                break;
            }
            // enrolment: press, press again, press again, then the id the lock gives the finger
            reply(ILock.RECV_MSG_FINGER_RECORD, finger(0, 65521, 0));
            enrolStep(65522, 1);
            enrolStep(65523, 2);
            enrolStep(0, 3);
            break;
        case ILock.MSG_FINGER_DELETE: {
            int id = M2MBLEMessage.u16(plain, 4);
            if (!admin || id < 1 || id > FINGER_CAPACITY)
                reply(ILock.RECV_MSG_FINGER_DELETE, finger(1, 0x60, 0));
            else if (!mFingers.remove(id))
                reply(ILock.RECV_MSG_FINGER_DELETE, finger(1, 0x13, 0));
            else
                reply(ILock.RECV_MSG_FINGER_DELETE, finger(0, id, 0));
            break;
        }
        case ILock.MSG_FINGER_RESET:
            if (admin)
                mFingers.clear();
            reply(ILock.RECV_MSG_FINGER_RESET, finger(admin ? 0 : 1, admin ? 0 : 0x51, 0));
            break;
        case ILock.MSG_PASSWD_APPLY: {
            int len = plain[4] & 0xff;
            String code = new String(plain, 5, Math.min(len, 11), java.nio.charset.StandardCharsets.US_ASCII);
            boolean ok = admin && len == 6 && code.matches("[0-9]{6}");
            if (ok)
                mCombination = code;
            reply(ILock.RECV_MSG_PASSWD_APPLY, new byte[] {(byte) (ok ? 0 : 1)});
            break;
        }
        default:
            Log.w(TAG, "unknown command " + type);
        }
    }

    private void enrolStep(final int step, int n) {
        final int linkNo = mLinkNo;
        mHandler.postDelayed(new Runnable() {
            public void run() {
                synchronized (SimulatedLock.this) {
                    if (linkNo != mLinkNo)
                        return;
                    if (step != 0) {
                        reply(ILock.RECV_MSG_FINGER_RECORD, finger(0, step, 0));
                    } else {
                        int id = 1;
                        while (mFingers.contains(id))
                            id++;
                        mFingers.add(id);
                        reply(ILock.RECV_MSG_FINGER_RECORD, finger(0, id, id));
                    }
                }
            }
        }, n * FINGER_STEP_MS);
    }

    private static byte[] finger(int status, int code, int id) {
        return new byte[] {(byte) status, (byte) code, (byte) (code >> 8), (byte) id, (byte) (id >> 8)};
    }

    /** Battery level, then the state bits (ILock.PROPERTY_*). */
    private byte[] status() {
        long open = SystemClock.uptimeMillis() - mUnlockedAt;
        boolean motorOn = mUnlockedAt >= 0 && open >= 0 && open < RELOCK_MS;
        int bits = (motorOn ? ILock.PROPERTY_MOTOR : ILock.PROPERTY_LOCK) | (mClockSynced ? ILock.PROPERTY_RTCSYNC : 0);
        return new byte[] {(byte) Math.max(5, 100 - mUnlocks / 50), (byte) bits};
    }

    /** A reply's counter is above the last command's too (the relay's controller keeps one counter both ways). */
    private void reply(int type, byte[] data) {
        if (mLink != null)
            mLink.onFrame(M2MBLEMessage.seal(mOutCounter = Math.max(mOutCounter, mInCounter) + 1, type, data, mNonce, mSessionLtk));
    }

    /** The log records, newest first, as the lock uploads them to the relay lock centre. */
    public synchronized List<byte[]> uploadLog() {
        List<byte[]> records = new ArrayList<byte[]>(mLog);
        Collections.reverse(records);
        return records;
    }

    private void drop(int reason) {
        Link link = mLink;
        close();
        if (link != null)
            link.onDropped(reason);
    }

    private void log(int keyId, M2MBLEController.CmdType cmd, int fingerprintId) {
        long now = System.currentTimeMillis() / 1000 + mClockOffset;
        mLog.add(M2MLog.record(mNextLogId++, keyId, now, cmd, fingerprintId));
        if (mLog.size() > new M2MLockSpec(0).getLogCapacity())
            mLog.remove(0);
    }

    /** Back to the state the lock left the factory in. */
    private void factoryReset() {
        mAdminLtk = SecureMessage.keyDerivePBKDF2(mFactoryPassword);
        Arrays.fill(mMKeys, null);
        mFingers.clear();
        mCombination = null;
        mUnlockedAt = -1;
        mClockOffset = 0;
        mClockSynced = false;
        mLog.clear();
        mNextLogId = 1;
        mIllegalTries = 0;
    }
}
