/*
 * Splits a log read reply into M2MLog records: a two-byte count, then fixed-size records parsed
 * with the caller's device type. It stops early on a truncated record or on a log id below
 * start_log.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

import com.norrira.stcontrol.M2MLog;

import java.util.ArrayList;
import java.util.List;

public class LogReadResponse extends M2MLTCtrlProtocolBase{
    public LogReadResponse() {
        super();

        /* set type here */
        setType(M2MLTCtrlProtocolFactory.LOG_READ_RESPONSE);
    }

    public List<M2MLog> getLogList(int log_size, int device_type, int start_log) {
        List<M2MLog> log_list = new ArrayList<M2MLog>();
        byte[] src = getData();
        // Bad input yields an empty list, never null.
        if (null == src || src.length < 2 || log_size <= 0) {
            Log.e("debug", "invalid log data");
            return log_list;
        }

        // Little-endian count of up to 65535, used only as far as the data length allows.
        int log_num = (src[0]&0xff) | ((src[1]&0xff) << 8);

        Log.d("debug", "log num: " + log_num);
        for (int i = 0; i < log_num; i++) {
            // Computed in long so index times size cannot overflow int; e.g. size 16 and i 2 give
            // offset 34, which needs at least 50 bytes.
            long offset = 2L + (long) i * log_size;
            if (offset + log_size > src.length) {
                Log.e("debug", "log data shorter than log num");
                break;
            }
            byte[] log = new byte[log_size];
            System.arraycopy(src, (int) offset, log, 0, log_size);
            M2MLog slog = new M2MLog(log, device_type);
            Log.d("debug", "log id: " + slog.mLogId + " key_id: " + slog.mKeyId);
            /* break immediately when the log is old enough */
            if (slog.mLogId < start_log) {
                break;
            }
            log_list.add(slog);
        }
        return log_list;
    }
}
