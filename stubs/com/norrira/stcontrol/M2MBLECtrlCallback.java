/*
 * Stand-in for com.norrira.stcontrol.M2MBLECtrlCallback of the lock SDK: the events the
 * controller (M2MBLEController) reports about the lock it talks to. All of them arrive on the main
 * looper.
 */
package com.norrira.stcontrol;

import com.norrira.stcontrol.model.Combination;

import java.util.List;

public interface M2MBLECtrlCallback {
    void onAdminPasswdModified();
    void onBluetoothDisabled();
    void onCommunicationError(M2MBLEController.CommError error);
    void onDeviceInDfuMode();
    void onDeviceOutofRange();
    void onFactoryDataReset(boolean success);
    void onFingerprintAdd(int result, int ret, int zone_id);
    void onFingerprintDel(int result, int ret);
    void onFingerprintReset(int result, int ret);
    void onLockConnTimeout();
    void onLockConnected(M2MBLEController.ConnState state);
    void onLockConnecting();
    void onLockDisconnected();
    void onLockScanning();
    void onLockStateChanged();
    void onLogRead(List<M2MLog> logs);
    void onLogReadTimeout();
    void onMKeyError(M2MBLEController.mKeyError error);
    void onMKeyReceived(int mkeyId, String mkeyHex);
    void onMKeyReclaimed(int mkeyId);
    void onMKeyReset();
    void onNoActionDisconnect();
    void onOneTimeCombRepoGenerated(boolean success);
    void onOneTimeCombRepoReceived(List<Combination> combinations);
    void onPermanentCombinationSet(boolean success);
    void onSKeyError(M2MBLEController.sKeyError error);
    void onSKeyPairReady();
    void onSKeyPaired(int skeyId, String romIdHex);
    void onSKeyReset();
    void onSKeyUnpaired(String romIdHex);
    void onTimeSynced();
    void onWiFiConfigureError(M2MBLEController.WiFiConfigError error);
    void onWiFiConfigured();
    void onWiFiModuleStateChanged(boolean enabled);
}
