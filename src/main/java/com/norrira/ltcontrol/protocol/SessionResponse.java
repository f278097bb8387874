/*
 * Session reply whose first payload byte is a feedback code; -1 marks missing data.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

public class SessionResponse extends M2MLTCtrlProtocolBase {
    private static final String TAG = "SessionResponse";

    public SessionResponse() {
        super();
        /* set type here */
        setType(M2MLTCtrlProtocolFactory.SESSION_RESPONSE);
    }
    public int getFeedbackCode() {
        byte[] raw_data = getData();
        int code = -1;
        if (null == raw_data || 0 == raw_data.length) {
            Log.e(TAG, "data is null");
        } else {
            // Read signed, so 0xFF also returns -1 and values above 127 come back negative.
            code = raw_data[0];
        }
        return code;
    }
}
