// Stand-in for the Yoosee P2P camera SDK's com.p2p.core.P2PHandler (not to be had here). It plays
// the camera devices: each device id keeps its password (taken from the first request that names
// the device, as when a new device is set up), its remote defence, motion and buzzer settings,
// and answers with the com.yoosee.* broadcasts, sent to the app's package on the main looper:
//   call       -> P2P_ACCEPT then P2P_READY, or P2P_REJECT on a wrong password
//   reject     -> P2P_REJECT when a call was up
//   getNpcSettings -> RET_GET_REMOTE_DEFENCE (int "state": 0 off, 1 on, 3 wrong password; "contactId")
//   setRemoteDefence -> RET_SET_REMOTE_DEFENCE ("result" 9997 = set; "contactId"), or
//                       RET_GET_REMOTE_DEFENCE state 3 on a wrong password
//   setMotion/setBuzzer -> kept, no answer.
// The state lives as long as the application; a new application starts with no devices.
package com.p2p.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class P2PHandler {
    private static final String ACTION = "com.yoosee.";
    private static final int SET_OK = 9997;
    private static final int STATE_WRONG_PASSWORD = 3;

    private static P2PHandler sInstance;

    private static class Device {
        String encryptedPassword;
        int remoteDefence;
        int motion;
        int buzzer;
    }

    private Context mApp;
    private final Map<String, Device> mDevices = new HashMap<String, Device>();
    private String mCallDevice;
    private P2PView mView;
    private boolean mMuted;
    private int mPlayMode;

    public static synchronized P2PHandler getInstance() {
        if (sInstance == null) {
            sInstance = new P2PHandler();
        }
        return sInstance;
    }

    synchronized void attach(Context app) {
        if (mApp != app) {
            mApp = app;
            mDevices.clear();
            mCallDevice = null;
        }
    }

    void setView(P2PView view) {
        mView = view;
        showPlaying();
    }

    void setMute(boolean mute) {
        mMuted = mute;
    }

    /** The form of a password that call() takes. */
    public String EntryPassword(String password) {
        if (password == null) {
            return "0";
        }
        CRC32 crc = new CRC32();
        crc.update(password.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue());
    }

    public void openAudioAndStartPlaying(int mode) {
        mPlayMode = mode;
        showPlaying();
    }

    public synchronized void call(String contactId, String encryptedPassword, boolean isOutCall, int callType,
                                  String callId, String ipFlag, String pushMessage, int voiceState, String deviceId) {
        Device device = device(deviceId, encryptedPassword);
        if (!device.encryptedPassword.equals(encryptedPassword)) {
            send(new Intent(ACTION + "P2P_REJECT"));
            return;
        }
        mCallDevice = deviceId;
        showPlaying();
        send(new Intent(ACTION + "P2P_ACCEPT"));
        send(new Intent(ACTION + "P2P_READY"));
    }

    public synchronized void reject() {
        if (mCallDevice != null) {
            mCallDevice = null;
            showPlaying();
            send(new Intent(ACTION + "P2P_REJECT"));
        }
    }

    public synchronized void getNpcSettings(String id, String password) {
        Device device = device(id, EntryPassword(password));
        answerDefence(id, matches(device, password) ? device.remoteDefence : STATE_WRONG_PASSWORD);
    }

    public synchronized void setRemoteDefence(String id, String password, int value) {
        Device device = device(id, EntryPassword(password));
        if (!matches(device, password)) {
            answerDefence(id, STATE_WRONG_PASSWORD);
            return;
        }
        device.remoteDefence = value;
        Intent intent = new Intent(ACTION + "RET_SET_REMOTE_DEFENCE");
        intent.putExtra("result", SET_OK);
        intent.putExtra("contactId", id);
        send(intent);
    }

    public synchronized void setMotion(String id, String password, int value) {
        Device device = device(id, EntryPassword(password));
        if (matches(device, password)) {
            device.motion = value;
        }
    }

    public synchronized void setBuzzer(String id, String password, int value) {
        Device device = device(id, EntryPassword(password));
        if (matches(device, password)) {
            device.buzzer = value;
        }
    }

    private Device device(String id, String encryptedPassword) {
        Device device = mDevices.get(id);
        if (device == null) {
            device = new Device();
            device.encryptedPassword = encryptedPassword;
            mDevices.put(id, device);
        }
        return device;
    }

    private boolean matches(Device device, String password) {
        return device.encryptedPassword.equals(EntryPassword(password));
    }

    private void answerDefence(String id, int state) {
        Intent intent = new Intent(ACTION + "RET_GET_REMOTE_DEFENCE");
        intent.putExtra("state", state);
        intent.putExtra("contactId", id);
        send(intent);
    }

    private void showPlaying() {
        final P2PView view = mView;
        if (view != null) {
            final boolean playing = mCallDevice != null && mPlayMode != 0;
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.setPlaying(playing);
                }
            });
        }
    }

    private void send(final Intent intent) {
        final Context app = mApp;
        if (app == null) {
            return;
        }
        intent.setPackage(app.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                app.sendBroadcast(intent);
            }
        });
    }
}
