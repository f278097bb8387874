/*
 * Decodes a relay server reply: payload bytes 0–3 give an IPv4 host and bytes 4–5 a port, and each
 * getter checks the length on its own.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

public class GetRelayServerResponse extends M2MLTCtrlProtocolBase {
    private static final String TAG = "M2MGetRelayServer";
    public GetRelayServerResponse() {
        super();
        /* set type here */
        setType(M2MLTCtrlProtocolFactory.RELAYBALANCE_RESPONSE);
    }
    public String getServerHost() {
        byte[] raw_data = getData();
        String host = null;
        if (null == raw_data || raw_data.length < 4) {
            Log.e(TAG, "invalid raw data");
        } else {
            // Bytes are read in reverse order, so b0..b3 print as b3.b2.b1.b0; masking keeps each
            // part in 0–255.
            host = String.format("%d.%d.%d.%d", (raw_data[3]&0xff), (raw_data[2]&0xff), (raw_data[1]&0xff), (raw_data[0]&0xff));
        }

        return host;
    }

    public int getServerPort() {
        byte[] raw_data = getData();
        int port = 0;
        if (null == raw_data || raw_data.length < 6) {
            Log.e(TAG, "invalid raw data");
        } else {
            // Little-endian 16-bit value: bytes 0x90, 0x1F give 0x1F90 = 8080. Data shorter than 6
            // bytes returns 0.
            port = (raw_data[4]&0xff) | ((raw_data[5]&0xff)<<8);
        }
        return port;
    }
}
