/*
 * Adds remote session close and timeout notifications to the BLE control callback.
 */
package com.norrira.ltcontrol;

import com.norrira.stcontrol.M2MBLECtrlCallback;

public interface M2MRemoteCtrlCallback extends M2MBLECtrlCallback {
    public void onRemoteSessionClosed();
    public void onRemoteSessionTimeout();
}
