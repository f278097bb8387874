/*
 * An admin control screen for one BLE lock with fingerprint support. It shows the lock's
 * connection, open or locked state and battery level, and sends taps either to lock commands or to
 * sub-screens. onCreate builds the widgets and asks for Bluetooth to be turned on. onResume
 * connects automatically unless the user chose to disconnect. The parent's on…Handle callbacks,
 * driven by the shared M2MBLEController singleton, then keep the labels current. The inherited
 * mM2MLock is re-read from the controller whenever fresh state is needed. Deleting or resetting
 * the device ends the activity with result code 211.
 */
package com.lorlevan.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.M2MTimeUtils;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;

import java.util.List;

/**
 * Gets the lock callbacks and mM2MLock from ILockShortCtrlParentActivity and overrides the
 * callbacks this screen reacts to.
 */
public class AdminShortCtrlActivity4Finger extends  ILockShortCtrlParentActivity {
    private LinearLayout mBack, mConnect, mShareKeyLl;
    private RelativeLayout mUnlockRl, mKeyNameRl, mModifyDevicePwdRl, mUnlockPwdRl,
            mFingerManageRl, mMKeyManageRl,mUseRecordRl, mShareRecordRl, mResetDevice;
    private ProgressBar mConnectProgressBar;
    private ImageButton mDelete;
    private TextView mBatteryNum, mLockState, mKeyName, mNoBatteryTip, mConnectText;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * mIsConnected caches the controller's connection state. Disconn_Intentionally is set when the
     * user taps disconnect, so that onResume does not reconnect behind their back.
     */
    private boolean mIsConnected = false, Disconn_Intentionally = false;
    /**
     * Minimum gap in milliseconds between two unlock taps, checked by isLegalCmd.
     */
    private static final int CLICK_INTERVAL = 800;
    /**
     * Zero means no tap has been recorded since the last resetClickTime.
     */
    private long mLastClickTime = 0;


/**
 * Binds every view of activity_adminshortctl_finger and points all click targets at the single
 * mClickListener, which switches on the view id. mM2MLock must already be set here because the
 * friendly name is read from it.
 */
private void initWidget(){
    mBack = (LinearLayout)findViewById(R.id.fingerCtrlBack);
    mConnect = (LinearLayout)findViewById(R.id.fingerCtrlConnect);
    mConnectText = (TextView)findViewById(R.id.fingerCtrlConnectText);
    mConnectProgressBar = (ProgressBar)findViewById(R.id.fingerCtrlConnectProgress);
    mConnectProgressBar.setVisibility(View.GONE);
    mDelete = (ImageButton)findViewById(R.id.fingerCtrlDelete);
    mBatteryNum = (TextView)findViewById(R.id.fingerCtrlBatteryNum);
    mNoBatteryTip = (TextView)findViewById(R.id.fingerCtrlNoBatteryTip);
    mUnlockRl = (RelativeLayout)findViewById(R.id.fingerCtrlUnlockRl);
    mLockState = (TextView)findViewById(R.id.fingerCtrlLockState);
    mKeyNameRl = (RelativeLayout)findViewById(R.id.fingerCtrlLockNameRl);
    mKeyName = (TextView)findViewById(R.id.fingerCtrlLockName);
    mModifyDevicePwdRl = (RelativeLayout)findViewById(R.id.fingerCtrlDevicePwdRl);
    mUnlockPwdRl = (RelativeLayout)findViewById(R.id.fingerCtrlUnlockPwdRl);
    mFingerManageRl = (RelativeLayout)findViewById(R.id.fingerCtrlMKeyManageRl);
    mMKeyManageRl = (RelativeLayout)findViewById(R.id.fingerCtrlPrintManageRl);
    mUseRecordRl = (RelativeLayout)findViewById(R.id.fingerCtrlLogRl);
    mShareRecordRl = (RelativeLayout)findViewById(R.id.fingerCtrlShareRecord);
    mResetDevice = (RelativeLayout)findViewById(R.id.resetDevice);
    mShareKeyLl = (LinearLayout) findViewById(R.id.fingerCtrlShareKey);
    mBack.setOnClickListener(mClickListener);
    mConnect.setOnClickListener(mClickListener);
    mDelete.setOnClickListener(mClickListener);
    mUnlockRl.setOnClickListener(mClickListener);
    mKeyNameRl.setOnClickListener(mClickListener);
    mModifyDevicePwdRl.setOnClickListener(mClickListener);
    mUnlockPwdRl.setOnClickListener(mClickListener);
    mFingerManageRl.setOnClickListener(mClickListener);
    mMKeyManageRl.setOnClickListener(mClickListener);
    mUseRecordRl.setOnClickListener(mClickListener);
    mShareRecordRl.setOnClickListener(mClickListener);
    mShareKeyLl.setOnClickListener(mClickListener);
    mResetDevice.setOnClickListener(mClickListener);
    mKeyName.setText(mM2MLock.getFriendlyName() );
    // The screen starts with the locked label until the first lock-state report replaces it.
    mLockState.setText(R.string.cn_ascf_been_locked);
}
    //通过接口获取锁的状态
    private void updateILockStatus(M2MLock m2mlock) {
        //锁的锁定和开启状态
        if (m2mlock.mMotorOn) {
            mLockState.setText(R.string.cn_ascf_been_unlock);
        } else if (!m2mlock.mMotorOn) {
            mLockState.setText(R.string.cn_ascf_been_locked);
        }
        //锁的电量显示
       int level =m2mlock.mLastBatteryLevel;
        // The level is shown as given, with a percent sign, so 87 becomes "87%".
        mBatteryNum.setText(level+ "%");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initWidget, or every findViewById call would return null.
        setContentView(R.layout.activity_adminshortctl_finger);
        initWidget();
        //判断蓝牙是否开启，如果没有开启，提示用户开启
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 80 has no branch in onActivityResult; after the enable dialog returns,
            // onResume runs again and connects if Bluetooth is now on.
            startActivityForResult(enableBtIntent, 80);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the tap time means the first unlock tap after returning to this screen is never
        // throttled.
        resetClickTime();
        // The scanner is started only when it is not already scanning, so repeated resumes do not
        // restart it.
        if (!M2MBLEController.getController().getScanner().isScanning())
            M2MBLEController.getController().getScanner().startScan();
        mIsConnected = M2MBLEController.getController().isLockConnected();
        if (mBluetoothAdapter.isEnabled()) {
            // Reconnects on resume only when the lock is not connected and the user did not
            // disconnect it on purpose; otherwise it just refreshes the connect label.
            if (!mIsConnected && !Disconn_Intentionally) {
                lockConnect();
            } else {
                updateConnectText();
            }
        }
        // The static flag is cleared before deleting, so the deletion runs once even if the
        // activity resumes again.
        if (ResetDeviceActivity.isResetSuccess) {
            ResetDeviceActivity.isResetSuccess = false;
            deleDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen drops the BLE link; the controller is null-checked before use.
        Disconn_Intentionally = false;
        if (M2MBLEController.getController() != null) {
            M2MBLEController.getController().lockDisconnect();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rename result: a non-empty name from LockNameEditActivity updates the label and is kept
        // in updateName, so the next rename opens with it.
        if (requestCode == 200 && resultCode == 201) {
            String lockName = data.getExtras().getString("device_name");
            if (lockName != null && !lockName.isEmpty()) {
                mKeyName.setText(lockName);
                updateName = lockName;
            }
        } else if (requestCode == 120 && resultCode == 121) {
            String device_mac = mM2MLock.getAddress();
            String friendly_name = mM2MLock.getFriendlyName();
            byte[] ltk = CBL.GetInstance().GetLTKByPIN(mM2MLock.getPIN(), device_mac);
            int pin = mM2MLock.getPIN();
            mM2MLock = new M2MLock(device_mac, friendly_name, 6,pin, ltk);
            M2MBLEController.getController().setLock(mM2MLock);
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_ascf_ble_reconnecting);
            lockConnect();
        }
    }

    private void resetClickTime() {
        mLastClickTime = 0;
    }

    /**
     * Throttles unlock taps. The first tap after a reset only records its time and passes. A later
     * tap fails if it comes within CLICK_INTERVAL of the previous one, and the stored time moves
     * on even when it fails. Example: taps at 1000, 1500 and 2400 ms give pass, fail (500 < 800),
     * pass (900 ≥ 800).
     */
    private boolean isLegalCmd(M2MLock m2mlock) {
        if (mLastClickTime == 0)
            mLastClickTime = System.currentTimeMillis();
        else {
            if (System.currentTimeMillis() - mLastClickTime < CLICK_INTERVAL) {
                mLastClickTime = System.currentTimeMillis();
                return false;
            }
            mLastClickTime = System.currentTimeMillis();
        }
        return true;
    }
    /**
     * Latest name returned by the rename screen; null until a rename succeeds.
     */
    private String updateName = null;
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fingerCtrlBack:
                    onBackPressed();
                    break;
                // Deleting needs the network, so without it only a toast is shown and no dialog
                // opens.
                case R.id.fingerCtrlDelete:
                    if (!NetWork.isNetworkAvailable(AdminShortCtrlActivity4Finger.this)) {
                        MsgBoxUtil.ShowCustomToast(AdminShortCtrlActivity4Finger.this, R.string.cn_network_open);
                        return;
                    }
                    confirmDeleteDialog();
                    break;
                // Toggles the link. When Bluetooth is off it only asks to enable it. Otherwise it
                // disconnects or connects and records whether the disconnect was intentional.
                case R.id.fingerCtrlConnect:
                    if (!mBluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 80);
                        return;
                    }
                    if (M2MBLEController.getController().isLockConnected()) {
                        lockDisconnect();
                        Disconn_Intentionally = true;
                    } else {
                        lockConnect();
                        Disconn_Intentionally = false;
                    }
                    break;
                case R.id.fingerCtrlUnlockRl:
                    if (M2MBLEController.getController().isLockConnected()) {
                        // The lock is re-read from the controller so that mMotorOn reflects the
                        // latest state before deciding.
                        mM2MLock = M2MBLEController.getController().getLock();
                        if (isLegalCmd(mM2MLock)) {
                            // An already-open motor only shows the unlocked toast; no second
                            // unlock command is sent.
                            if (mM2MLock.mMotorOn) {
                                MsgBoxUtil.ShowCustomToast(AdminShortCtrlActivity4Finger.this, R.string.cn_ascf_been_unlock);
                                return;
                            } else {
                                M2MBLEController.getController().unLock();
                            }
                        } else {
                            // A tap rejected by isLegalCmd shows an alert instead of sending a
                            // command.
                            MsgBoxUtil.ShowAlert(AdminShortCtrlActivity4Finger.this, R.string.cn_ascf_err_msgcnt,
                                    R.string.cn_ascf_err_msgcnt_tip, true);
                            return;
                        }
                    } else {
                        // A connect already in progress only shows a toast; any other disconnected
                        // state shows the disconnected toast.
                        if (M2MBLEController.getController().isLockConnecting()) {
                            MsgBoxUtil.ShowCustomToast(AdminShortCtrlActivity4Finger.this, R.string.cn_ascf_ble_connecting);
                            return;
                        } else {
                            MsgBoxUtil.ShowCustomToast(AdminShortCtrlActivity4Finger.this, R.string.cn_ascf_ble_disconnect);
                        }
                    }
                    break;
                case R.id.fingerCtrlLockNameRl:
                    Intent intent = new Intent(AdminShortCtrlActivity4Finger.this,LockNameEditActivity.class);
                    // The rename screen gets the last successful new name if there is one,
                    // otherwise the lock's stored friendly name.
                    if (updateName == null || updateName.isEmpty()) {
                        intent.putExtra("device_name", mM2MLock.getFriendlyName());
                    }  else {
                        intent.putExtra("device_name", updateName);
                    }
                    intent.putExtra("is_admin_device", true);
                    intent.putExtra("device_address", mM2MLock.getAddress());
                    startActivityForResult(intent, 200);
                    break;
                case R.id.fingerCtrlDevicePwdRl:
                    // Request code 120 lets onActivityResult rebuild the lock after a device
                    // password change. Offline taps offer to reconnect instead.
                    if (M2MBLEController.getController().isLockConnected()) {
                        AdminShortCtrlActivity4Finger.this.startActivityForResult(new Intent(AdminShortCtrlActivity4Finger.this,
                                ModifyDevicePwdActivity.class), 120);
                    } else {
                        lockReconnectConfirm(R.string.cn_tip, R.string.cn_scpa_reconn_confirm);
                    }
                    break;
                case R.id.fingerCtrlUnlockPwdRl:
                    if (M2MBLEController.getController().isLockConnected()) {
                        startActivity(new Intent(AdminShortCtrlActivity4Finger.this,
                                ModifyUnlockPasswdActivity.class));
                    } else {
                        lockReconnectConfirm(R.string.cn_tip, R.string.cn_scpa_reconn_confirm);
                    }
                    break;
                case R.id.fingerCtrlPrintManageRl:
                    startActivity(new Intent(AdminShortCtrlActivity4Finger.this,
                            FingerManageActivity.class));
                    break;
                case R.id.fingerCtrlLogRl:
                    // While connected in home mode with the motor on, a tip alert is shown instead
                    // of the log screen.
                    if (M2MBLEController.getController().isLockConnected() && mM2MLock.mHomeMode
                            && mM2MLock.mMotorOn) {
                        MsgBoxUtil.ShowAlert(AdminShortCtrlActivity4Finger.this, R.string.cn_tip,
                                R.string.cn_ascf_waitfor_unlock, true);
                    } else {
                        startActivity(new Intent(AdminShortCtrlActivity4Finger.this,
                                ReadLogActivity.class));
                    }
                    break;
                case R.id.fingerCtrlShareRecord:
                    Intent intent_sharerecord = new Intent(AdminShortCtrlActivity4Finger.this,ShareRecordActivity.class);
                    intent_sharerecord.putExtra("device_address",mM2MLock.getAddress());
                    startActivity(intent_sharerecord);
                    break;
                // A reset needs a live link, so it confirms first when connected and otherwise
                // offers to reconnect.
                case R.id.resetDevice:
                    if (M2MBLEController.getController().isLockConnected()) {
                        resetDeviceconfirm();
                    } else {
                        lockReconnectConfirm(R.string.cn_tip, R.string.cn_scpa_reconn_confirm);
                    }
                    break;
                case R.id.fingerCtrlShareKey:
                    Intent intent_sharekey = new Intent(AdminShortCtrlActivity4Finger.this, ShareKeyActivity.class);
                    intent_sharekey.putExtra("device_address", mM2MLock.getAddress());
                    startActivity(intent_sharekey);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Asks for confirmation and deletes only on the positive button; cancel does nothing.
     */
    private void confirmDeleteDialog() {
        MsgBoxUtil.ShowConfirmDialog(AdminShortCtrlActivity4Finger.this, R.string.cn_delete,
                R.string.cn_cka_confirm_delete_device,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleDevice();
                    }
                },
                null, R.string.cn_ok, R.string.cn_cancel);
    }

    /**
     * Removes the lock's record through CBL using its address. It then returns result code 211,
     * with an intent naming FragmentOwnKeys, to whoever started this activity, and closes the
     * screen.
     */
    private void deleDevice() {
        CBL.GetInstance().DeleteLock(mM2MLock.getAddress(), true);
        MsgBoxUtil.ShowCustomToast(this, R.string.cn_delete_success);
        Intent intent = new Intent(this, FragmentOwnKeys.class);
        setResult(211, intent);
        finish();
    }
    /**
     * Sets the connect area from the controller's current link state. Connected shows the
     * disconnect label. Not connected shows the connect label and the no-battery tip. Both
     * branches hide the progress spinner.
     */
    private void updateConnectText() {
        if (M2MBLEController.getController() != null) {
            mIsConnected = M2MBLEController.getController().isLockConnected();
            if (mIsConnected) {
                mConnectText.setVisibility(View.VISIBLE);
                mConnectText.setText(R.string.cn_slock_disconnect);
                mConnectProgressBar.setVisibility(View.GONE);
                mNoBatteryTip.setVisibility(View.GONE);
            } else {
                mConnectText.setVisibility(View.VISIBLE);
                mConnectText.setText(R.string.cn_slock_connect);
                mConnectProgressBar.setVisibility(View.GONE);
                mNoBatteryTip.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Replaces the label with the spinner and asks the controller to connect. The label comes back
     * through updateConnectText in the connected, timeout or out-of-range callbacks.
     */
    private void lockConnect() {
        mConnectText.setVisibility(View.GONE);
        if (View.GONE == mConnectProgressBar.getVisibility() ||
                View.INVISIBLE == mConnectProgressBar.getVisibility()) {
            mConnectProgressBar.setVisibility(View.VISIBLE);
        }
        M2MBLEController.getController().lockConnect();
    }

    /**
     * Sets the disconnected look right away, after asking the controller to drop the link.
     */
    private void lockDisconnect() {
        M2MBLEController.getController().lockDisconnect();
        if (mConnectProgressBar.getVisibility() == View.VISIBLE) {
            mConnectProgressBar.setVisibility(View.GONE);
        }
        mConnectText.setVisibility(View.VISIBLE);
        mConnectText.setText(R.string.cn_slock_connect);
        mNoBatteryTip.setVisibility(View.VISIBLE);
    }


    @Override
    protected void onUserPasswordApplyHandle(boolean result) {

    }

    /**
     * Records the current time as this lock's last RTC sync, which starts the weekly check in
     * onLockStateChangedHandle again.
     */
    @Override
    protected void onTimeSyncedHandle() {
        if (this != null) {
            STOData.RtcSyncInfo info = new STOData.RtcSyncInfo();
            info.syncedTime = System.currentTimeMillis();
            LSTO.GetInstance().setRtcSyncInfo(mM2MLock.getAddress(), info);
            MsgBoxUtil.ShowCustomToast(this, R.string.ascf_rtc_ok);
        }
    }

    @Override
    protected void onNoActionDisconnectHandle() {
        if (this != null) {
            Log.d("ytt", "控制界面中，onNoActionDisconnectHandle");
            updateConnectText();
        }
    }

    @Override
    protected void onMKeyErrorHandle(M2MBLEController.mKeyError error) {

    }

    /**
     * Refreshes the labels from the controller's lock. It also syncs the lock clock when the last
     * recorded sync is more than one week old: 7*24*60*60*1000 = 604,800,000 ms, which fits in an
     * int. The time is sent in seconds with the default time zone offset.
     */
    @Override
    protected void onLockStateChangedHandle() {
        if (this != null) {
            mM2MLock = M2MBLEController.getController().getLock();
            updateILockStatus(mM2MLock);
            STOData.RtcSyncInfo rtc_info = LSTO.GetInstance().getRtcSyncInfo(mM2MLock.getAddress());
            if (System.currentTimeMillis() - rtc_info.syncedTime > 7 * 24 * 60 * 60 * 1000) {
                M2MBLEController.getController().timeSync(System.currentTimeMillis() / 1000,
                        M2MTimeUtils.getTimeZoneOffset(M2MTimeUtils.getDefaultTimeZone()));
            }
        }
    }

    @Override
    protected void onLockConnectedHandle(boolean isConnected) {
        if (this != null) {
            // On success it asks the lock for its state right away. On failure it clears the
            // cached flag and shows an alert; both cases refresh the connect label.
            if (isConnected) {
                // The toast uses the application context instead of the activity.
                MsgBoxUtil.ShowCustomToast(getApplication(), R.string.cn_slock_connect_success);
                M2MBLEController.getController().lockStateRequest();
            } else {
                mIsConnected = false;
                MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait, true);
            }
            updateConnectText();
        }
    }

    @Override
    protected void onLockConnTimeoutHandle() {
        if (this != null) {
            updateConnectText();
            MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_timeout_wait, true);
            mIsConnected = false;
        }
    }

    @Override
    protected void onFingerprintResetHandle(int result, int code) {

    }

    @Override
    protected void onFingerprintDelHandle(int result, int code) {

    }

    @Override
    protected void onFingerprintAddHandle(int result, int code, int data) {

    }

    @Override
    protected void onDeviceOutofRangeHandle() {
        if (this != null) {
            updateConnectText();
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_bt_noscaned);
        }
    }

    @Override
    protected void onAdminPasswdModifiedHandle() {

    }

    @Override
    protected void onLockReconnecting() {
        if (this != null) {
            // Shows the spinner while the controller reconnects on its own.
            mConnectText.setVisibility(View.GONE);
            mConnectProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMKeyResetHandle() {

    }

    @Override
    protected void onMKeyReclaimedHandle(int mkeyId) {

    }

    @Override
    protected void onMKeyReceivedHandle(int mkey_id, String mkey_bytes) {

    }

    @Override
    protected void onLogReadTimeoutHandle() {

    }

    @Override
    protected void onLogReadHandle(List<M2MLog> m2mloglist) {

    }

    @Override
    protected void onBluetoothDisabledHandle() {
        if (this != null) {
            // Uses the same request code 80 as the other Bluetooth-enable prompts.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 80);
        }
    }
    /**
     * Builds a confirm dialog whose OK button shows the blocking wait dialog and sends the reset
     * command; the outcome arrives in onResetDeviceHandle.
     */
    private void resetDeviceconfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AdminShortCtrlActivity4Finger.this,
                R.style.dialog_whitebackgrd);
        builder.setTitle("重置提醒");
        builder.setMessage("重置后该设备的所有信息将被删除，是否确定重置？");
        builder.setPositiveButton(R.string.cn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showWaitPd();
                M2MBLEController.getController().resetDevice();
            }
        });
        builder.setNegativeButton(R.string.cn_cancel, null);
        builder.create().setCanceledOnTouchOutside(true);
        AlertDialog alertDialog = builder.create();
          alertDialog.show();
    }

    /**
     * Always dismisses the wait dialog. After a successful reset, the local record is deleted 1500
     * ms later, leaving the success toast on screen before the activity finishes. A failure only
     * shows a toast.
     */
    @Override
    protected void onResetDeviceHandle(boolean ok) {
        super.onResetDeviceHandle(ok);
        cancelWaitPd();
        if (ok) {
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_rda_reset_device_success);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleDevice();
                }
            }, 1500);
        } else {
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_rda_reset_device_error);
        }
    }
    /**
     * Created on demand by showWaitPd and set back to null by cancelWaitPd.
     */
    private ProgressDialog mProgressDialog = null;

    private void showWaitPd() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // The key listener consumes every key, including Back, so the dialog stays until
            // cancelWaitPd closes it.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });
        }
        mProgressDialog.setMessage(getString(R.string.cn_rda_wait));
        mProgressDialog.show();
    }

    /**
     * Dismisses only if showing, and always drops the reference so the next showWaitPd builds a
     * new dialog.
     */
    private void cancelWaitPd() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }
}
