/*
 * Maps wire type codes to message objects. The int overload picks the matching subclass, whose
 * constructor sets the type and any fixed payload. The byte[] overload decodes a 4-byte
 * little-endian code, the layout getBytes writes, and hands it on. Unknown codes and malformed
 * input yield null, so callers must check the result.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

public class M2MLTCtrlProtocolFactory {
    /**
     * Codes as they are written into the first four header bytes.
     */
    public static final int START               = 1;
    public static final int RELAYBALANCE_REQUEST= 4;
    public static final int RELAYBALANCE_RESPONSE=5;
    public static final int SESSION_REQUEST     = 106;
    public static final int SESSION_RESPONSE    = 107;
    public static final int MESSAGE_RELAY       = 109;
    public static final int APP_TIMEOUT         = 124;
    public static final int LOG_READ_REQUEST    = 126;
    public static final int LOG_READ_RESPONSE   = 127;
    private static final String TAG = "M2MLTCtrlProtocolFactory";

    public static M2MLTCtrlProtocolBase createProtocol(int type) {
        M2MLTCtrlProtocolBase protocol = null;
        // Response-side classes come back with no payload until setData is called.
        switch (type) {
            case START              : protocol = new Start();                    break;
            case RELAYBALANCE_REQUEST: protocol = new GetRelayServerRequest(); break;
            case RELAYBALANCE_RESPONSE: protocol = new GetRelayServerResponse(); break;
            case SESSION_REQUEST    : protocol = new SessionRequest();          break;
            case SESSION_RESPONSE   : protocol = new SessionResponse();        break;
            case MESSAGE_RELAY      : protocol = new RelayMessage();           break;
            case LOG_READ_REQUEST   : protocol = new LogReadRequest();          break;
            case LOG_READ_RESPONSE  : protocol = new LogReadResponse();         break;
            case APP_TIMEOUT        : protocol = new ConnTimeout();             break;
        }
        return protocol;
    }

    public static M2MLTCtrlProtocolBase createProtocol(byte[] raw_type) {
        M2MLTCtrlProtocolBase protocol = null;
        if (null == raw_type || 4 != raw_type.length) {
            Log.e(TAG, "invalid type");
        } else {
            // E.g. {0x6B, 0, 0, 0} decodes to 107 and yields a SessionResponse.
            int type = (raw_type[0]&0xff) |
                    ((raw_type[1]&0xff) << 8) |
                    ((raw_type[2]&0xff) << 16) |
                    ((raw_type[3]&0xff) << 24);
            protocol = createProtocol(type);
        }
        return protocol;
    }
}
