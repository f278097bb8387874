/*
 * Relay message that carries one 20-byte BLE command as its payload, written and read in place in
 * the message buffer.
 */
package com.norrira.ltcontrol.protocol;

import android.util.Log;

public class RelayMessage extends M2MLTCtrlProtocolBase {
    private static final String TAG = "RelayMessage";

    public RelayMessage() {
        super();

        /* set type here */
        setType(M2MLTCtrlProtocolFactory.MESSAGE_RELAY);

        /* allocate data here */
        setData(new byte[20]);
    }

    public void setBleCmd(byte[] ble_cmd) {
        // A null or wrong-length command is replaced by 20 zero bytes instead of being rejected.
        if (null == ble_cmd || 20 != ble_cmd.length) {
            ble_cmd = new byte[20];
            Log.e(TAG, "invalid ble cmd, set to default: " + ble_cmd);

        }
        byte[] data = getData();
        System.arraycopy(ble_cmd, 0, data, 0, ble_cmd.length);
    }

    public byte[] getBleCmd() {
        byte[] raw_data = getData();
        byte[] ble_cmd;
        if (null == raw_data || 20 != raw_data.length) {
            Log.e(TAG, "invalid data");
            ble_cmd = null;
        } else {
            // Returns the message's own buffer, not a copy, so edits change what getBytes sends.
            ble_cmd = raw_data;
        }
        return ble_cmd;
    }
}
