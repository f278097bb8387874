/*
 * Start message whose four-byte payload carries a server time; any other length gives 0.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

public class Start extends M2MLTCtrlProtocolBase {
    private static final String TAG = "Start";

    public Start() {
        super();
        /* set type here */
        setType(M2MLTCtrlProtocolFactory.START);
    }

    public long getServerTime() {
        byte[] raw_time = getData();
        long  time = 0;
        if (null == raw_time || 4 != raw_time.length) {
            Log.e(TAG, "invalid raw time");
        } else {
            // Assembled as an int and then widened, so bytes 00 00 00 80 give a negative value,
            // not 2147483648.
            time = (raw_time[0]&0xff) |
                    ((raw_time[1]&0xff) << 8) |
                    ((raw_time[2]&0xff) << 16) |
                    ((raw_time[3]&0xff) << 24);
        }
        return time;
    }
}
