/*
 * Session request with a 20-byte payload: bytes 0–3 hold the session id and bytes 4–19 the session
 * key.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

import java.io.UnsupportedEncodingException;

public class SessionRequest extends M2MLTCtrlProtocolBase {
    private static final String TAG = "SessionRequest";

    public SessionRequest() {
        super();
        /* set type here */
        setType(M2MLTCtrlProtocolFactory.SESSION_REQUEST);

        /* allocate data here */
        setData(new byte[20]);
    }

    public void setSessionId(int session_id) {
        byte[] tmp = M2MLTCtrlProtocolBase.int2bytes(session_id);
        byte[] data = getData();
        // Little-endian id, e.g. 258 writes 02 01 00 00.
        System.arraycopy(tmp, 0, data, 0, 4);
    }

    public void setSessionKey(String session_key) {
        // Keys that are not exactly 16 characters are swapped for a fixed default, so the copy
        // below sees 16 characters.
        if (null == session_key || 16 != session_key.length()) {
            session_key = "0000000000000000";
            Log.e(TAG, "invalid session key, set to default: " + session_key);
        }
        try {
            byte[] tmp = session_key.getBytes("ASCII");
            byte[] data = getData();
            // Other payload bytes are left alone, so id and key can be set in either order.
            System.arraycopy(tmp, 0, data, 4, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "failed to convert session key to bytes");
        }
    }
}
