/*
 * Lets the user change the lock's admin password over BLE: three password fields with show/hide
 * toggles feed a confirm button that validates the input, caches the new password in
 * mModifedNewPwd, shows a wait dialog and sends the change request through the controller. The
 * lock's answer comes back through the parent's callback hooks. onAdminPasswdModifiedHandle
 * derives a key from the cached password, stores it for the lock's address, closes the wait dialog
 * and shows a success alert whose dismissal disconnects and finishes. onMKeyErrorHandle closes the
 * wait dialog and toasts the reason. If the lock is not connected, the button only starts a
 * connection, and the user must press it again.
 */
package com.lorlevan.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.util.List;

/**
 * 修改设备管理密码（adminPassword)
 */
public class ModifyDevicePwdActivity extends ILockShortCtrlParentActivity {

    private LinearLayout mBack;
    private EditText mOldPwd, mNewPwd, mConfirmPwd;
    private ImageButton mHideOldPwd, mHideNewPwd, mHideConfirmPwd;
    private Button mConfirmModify;

    /**
     * Created lazily by showWaitPd and set back to null by cancelWaitPd after dismissal, so each
     * wait cycle after a dismissal builds a fresh dialog.
     */
    private ProgressDialog mProgress = null;
    private String mModifedNewPwd; // 缓存用户改后的密码，在改密成功回调中使用

    /**
     * Each flag is true while its field masks its text; the click handler flips it together with
     * the icon and input type so the three stay in step.
     */
    private boolean mOldPwdHidded = true;
    private boolean mNewPwdHidded = true;
    private boolean mConfirmPwdHidded = true;
    /**
     * A single listener serves all five clickable views and dispatches on the view id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.modifydevicepwdBack:
                    onBackPressed();
                    break;
                case R.id.modifydevicepwdOldHide:
                    if (mOldPwdHidded) {
                        mOldPwdHidded = false;
                        mHideOldPwd.setImageResource(R.drawable.ic_pwd_show);
                        // The shown state sets only the visible-password variation, and the cursor
                        // is then put back after the existing text so typing continues at the end.
                        mOldPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        Editable etext = mOldPwd.getText();
                        Selection.setSelection(etext, etext.length());
                    } else {
                        mOldPwdHidded = true;
                        mHideOldPwd.setImageResource(R.drawable.ic_pwd_hide);
                        // The hidden state combines the text class with the password variation to
                        // mask the characters again.
                        mOldPwd.setInputType(
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        Editable etext = mOldPwd.getText();
                        Selection.setSelection(etext, etext.length());
                    }
                    break;
                case R.id.modifydevicepwdNewHide:
                    if (mNewPwdHidded) {
                        mNewPwdHidded = false;
                        mHideNewPwd.setImageResource(R.drawable.ic_pwd_show);
                        mNewPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        Editable etext = mNewPwd.getText();
                        Selection.setSelection(etext, etext.length());
                    } else {
                        mNewPwdHidded = true;
                        mHideNewPwd.setImageResource(R.drawable.ic_pwd_hide);
                        mNewPwd.setInputType(
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        Editable etext = mNewPwd.getText();
                        Selection.setSelection(etext, etext.length());
                    }
                    break;
                case R.id.modifydevicepwdConfirmNewHide:
                    if (mConfirmPwdHidded) {
                        mConfirmPwdHidded = false;
                        mHideConfirmPwd.setImageResource(R.drawable.ic_pwd_show);
                        mConfirmPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        Editable etext = mConfirmPwd.getText();
                        Selection.setSelection(etext, etext.length());
                    } else {
                        mConfirmPwdHidded = true;
                        mHideConfirmPwd.setImageResource(R.drawable.ic_pwd_hide);
                        mConfirmPwd.setInputType(
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        Editable etext = mConfirmPwd.getText();
                        Selection.setSelection(etext, etext.length());
                    }
                    break;
                case R.id.modifydevicepwdConfirmButton:
                    // Input is read and checked only while connected; otherwise the branch at the
                    // bottom requests a connection and nothing is sent.
                    if (M2MBLEController.getController().isLockConnected()) {
                        String strOldPwd = mOldPwd.getText().toString();
                        String strNewPwd = mNewPwd.getText().toString();
                        String strConfirmPwd = mConfirmPwd.getText().toString();
                        // The checks run in order (old format, new format, then match), and the
                        // first failure toasts and stops, so a badly formatted old password is
                        // reported even when the new one is also bad.
                        if (!FormatCheck.isDevicePwdFormat(strOldPwd)) {
                            MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_format_olddevicepwd_wrong);
                            return;
                        }
                        if (!FormatCheck.isDevicePwdFormat(strNewPwd)) {
                            MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_format_newdevicepwd_wrong);
                            return;
                        }
                        // A mismatch only toasts; the wait dialog and the request happen only in
                        // the else branch, so nothing is sent.
                        if (!strNewPwd.equals(strConfirmPwd)) {
                            MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_format_pwd_not_match);
                        } else {
                            showWaitPd(); // 这个是接收到modify回馈后dismiss
                            mModifedNewPwd = strNewPwd; // 缓存一份以便保存到数据库
                            // The result arrives later through onAdminPasswdModifiedHandle or
                            // onMKeyErrorHandle, and both close the wait dialog opened above.
                            M2MBLEController.getController().adminPasswdModify(strOldPwd, strNewPwd);
                        }
                    } else {
                        // After this request onLockConnectedHandle reports the outcome; the
                        // password form must be submitted again once connected.
                        M2MBLEController.getController().lockConnect();
                        MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_slock_connecting);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, as onCreate does, because findViewById searches the inflated
     * layout.
     */
    private void initWidget() {
        mBack = (LinearLayout) findViewById(R.id.modifydevicepwdBack);
        mOldPwd = (EditText) findViewById(R.id.modifydevicepwdOld);
        mNewPwd = (EditText) findViewById(R.id.modifydevicepwdNew);
        mHideOldPwd = (ImageButton) findViewById(R.id.modifydevicepwdOldHide);
        mConfirmPwd = (EditText) findViewById(R.id.modifydevicepwdConfirmNew);
        mHideNewPwd = (ImageButton) findViewById(R.id.modifydevicepwdNewHide);
        mHideConfirmPwd = (ImageButton) findViewById(R.id.modifydevicepwdConfirmNewHide);
        mConfirmModify = (Button) findViewById(R.id.modifydevicepwdConfirmButton);

        mBack.setOnClickListener(mClickListener);
        mConfirmModify.setOnClickListener(mClickListener);
        mHideOldPwd.setOnClickListener(mClickListener);
        mHideNewPwd.setOnClickListener(mClickListener);
        mHideConfirmPwd.setOnClickListener(mClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modifydevicepwd);
        initWidget();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the wait dialog when the screen leaves the foreground means a later callback
        // finds mProgress null, and its own cancelWaitPd call does nothing.
        cancelWaitPd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onUserPasswordApplyHandle(boolean isSuccess) {
        // NA
    }

    @Override
    protected void onTimeSyncedHandle() {
        // NA
    }

    @Override
    protected void onNoActionDisconnectHandle() {
        // NA
    }

    @Override
    protected void onMKeyErrorHandle(M2MBLEController.mKeyError keyError) {
        // The wait dialog is closed before any message, whatever the error.
        cancelWaitPd();
        // Three known error codes get specific messages; any other value falls through to the
        // generic unknown-error toast.
        if (keyError == M2MBLEController.mKeyError.MKEY_INVALID_PASSWD) {
            MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_mdpa_fb_invalid_pwd);
        } else if (keyError == M2MBLEController.mKeyError.MKEY_INCORRECT_OLD_PASSWD) {
            MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_mdpa_fb_wrong_oldpwd);
        } else if(keyError == M2MBLEController.mKeyError.MKEY_FAILED_TO_CHANGE_PASSWD) {
            MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_mdpa_fb_modify_failed);
        } else {
            MsgBoxUtil.ShowCustomToast(ModifyDevicePwdActivity.this, R.string.cn_unkonwn_error);
        }
    }

    @Override
    protected void onLockStateChangedHandle() {
        // NA
    }

    @Override
    protected void onLockConnectedHandle(boolean isSuccess) {
        // A successful connection only toasts; the user still has to press confirm to send the
        // change.
        if(isSuccess){
            MsgBoxUtil.ShowCustomToast(getApplication(), R.string.cn_slock_connect_success);
        } else {
            MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait);
        }
    }

    @Override
    protected void onLockConnTimeoutHandle() {
        // NA
    }

    @Override
    protected void onFingerprintResetHandle(int result, int errorcode) {
        // NA
    }

    @Override
    protected void onFingerprintDelHandle(int result, int errorcode) {
        // NA
    }

    @Override
    protected void onFingerprintAddHandle(int result, int errorcode, int id) {
        // NA
    }

    @Override
    protected void onDeviceOutofRangeHandle() {
        // NA
    }

    @Override
    protected void onMKeyResetHandle() {
        // NA
    }

    @Override
    protected void onMKeyReclaimedHandle(int num) {
        // NA
    }

    @Override
    protected void onMKeyReceivedHandle(int mKeyId, String level) {
        // NA
    }

    @Override
    protected void onAdminPasswdModifiedHandle() {
        // mModifedNewPwd was cached by the click handler just before the request, so the derived
        // key matches what the lock now holds; saveNewLTK skips a null key.
        saveNewLTK(SecureMessage.keyDerivePBKDF2(mModifedNewPwd));
        try {
            // Pauses 200 ms on the calling thread before the wait dialog is closed.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        cancelWaitPd();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
        builder.setTitle(R.string.cn_tip);
        builder.setMessage(R.string.cn_mdpa_fb_modify_success);
        // The alert has no buttons, so it closes by back or by an outside touch (enabled below);
        // either way this listener disconnects, returns result 121 to the caller and finishes.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                M2MBLEController.getController().lockDisconnect();
                setResult(121);
                finish();
            }
        });
        AlertDialog builderw = builder.create();
        builderw.setCanceledOnTouchOutside(true);
        builderw.show();
    }

    @Override
    protected void onLockReconnecting() {
        // Shows the same message as the manual connect request from the confirm button.
        MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connecting);
    }

    @Override
    protected void onLogReadTimeoutHandle() {
        // NA
    }

    @Override
    protected void onLogReadHandle(List<M2MLog> logs) {
        // NA
    }

    @Override
    protected void onBluetoothDisabledHandle() {
        // NA
    }

    /**
     * Reuses a dialog that exists but was never dismissed, and resets its message each time.
     */
    private void showWaitPd() {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this,R.style.dialog_whitebackgrd);
        }
        mProgress.setMessage(getResources().getString(R.string.cn_mdpa_modifying_wait));
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.show();
    }

    private void cancelWaitPd() {
        // mProgress is cleared only when the dialog was showing; a dialog that exists but is
        // hidden is kept for reuse by showWaitPd.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    public void saveNewLTK(byte[] ltk){
        // 更新新的LTK
        if (ltk != null) {
            // Keyed by the current lock's address, so the stored admin key follows this lock only;
            // a null key leaves the stored value unchanged.
            CBL.GetInstance().UpdateAdminMKeyLTK(mM2MLock.getAddress(), ltk);
        }
    }
}
