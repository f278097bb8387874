/*
 * Stand-in for com.norrira.stcontrol.M2MLog of the lock SDK: one record of a lock's own log.
 * A record is LOG_SIZE bytes, little-endian: log id (2), key id (1), lock time in seconds (4),
 * then the command (low 4 bits of byte 7) and the fingerprint id (12 bits: high 4 bits of byte 7
 * and byte 8). Key ids: 1 admin, 2..21 mKeys, 127 illegal key, 128 too many illegal tries,
 * 200 fingerprint.
 */
package com.norrira.stcontrol;

public class M2MLog {
    public static final int LOG_SIZE = 9;

    public int mLogId;
    public int mKeyId;
    public long mTimeStp;
    public M2MBLEController.CmdType mCmdType;
    public int mFingerprintId;

    public M2MLog(byte[] rawLog, int deviceType) {
        mLogId = M2MBLEMessage.u16(rawLog, 0);
        mKeyId = rawLog[2] & 0xff;
        mTimeStp = (rawLog[3] & 0xffL) | ((rawLog[4] & 0xffL) << 8) | ((rawLog[5] & 0xffL) << 16)
                | ((rawLog[6] & 0xffL) << 24);
        int cmd = rawLog[7] & 0x0f;
        M2MBLEController.CmdType[] types = M2MBLEController.CmdType.values();
        mCmdType = cmd < types.length ? types[cmd] : M2MBLEController.CmdType.CMDTYPE_UNKNOWN;
        mFingerprintId = ((rawLog[7] & 0xf0) << 4) | (rawLog[8] & 0xff);
    }

    /** The record a lock writes for one event. */
    static byte[] record(int logId, int keyId, long timeSec, M2MBLEController.CmdType cmd, int fingerprintId) {
        return new byte[] {(byte) logId, (byte) (logId >> 8), (byte) keyId, (byte) timeSec,
                (byte) (timeSec >> 8), (byte) (timeSec >> 16), (byte) (timeSec >> 24),
                (byte) (cmd.ordinal() | ((fingerprintId >> 4) & 0xf0)), (byte) fingerprintId};
    }
}
