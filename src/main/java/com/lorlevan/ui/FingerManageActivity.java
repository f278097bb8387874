/*
 * Shows the fingerprints stored on this device for the connected lock and lets the user enrol,
 * rename, delete or reset them. The records are read from CBL by lock address when the screen is
 * created and are shown through KeyListAdapter. Commands go to the lock through M2MBLEController.
 * Their results come back later through the parent's on...Handle callbacks, and each callback
 * updates CBL, the in-memory list and the count label together. Enrolment is a chain of steps: a
 * wait dialog, then image prompts guarded by a 6.5-second timer, then a naming dialog. A list tap
 * sets mCurrItem, which the later edit and delete steps rely on.
 */
package com.lorlevan.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.couchbase.lite.util.Log;
import com.lorlevan.adapter.KeyListAdapter;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SKey;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FingerManageActivity extends ILockShortCtrlParentActivity {
    private final String TAG = "UI-FingerManageActivity";

    private LinearLayout mBack;
    private TextView mActivityTitle;
    private TextView mReset;
    private ImageButton mAddFinger;
    private TextView mKeyNum;
    private ListView mFingerListView;

    private KeyListAdapter mSKeyListAdapter;
    /**
     * List given to the adapter; each handler that changes it calls notifyDataSetChanged
     * afterwards so the rows follow.
     */
    private List<SKey> mFingerList;

    private AlertDialog mOperationDialog = null;
    private TextView mSKeyName;
    private TextView mSKeyID;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mAddFingerAlertDialog = null;
    /**
     * Set on each list tap. The delete result removes this exact object, so it must still be the
     * item whose delete command was sent.
     */
    private SKey mCurrItem;

    /**
     * Runs mAlertMsgTimeoutRunnable for the enrolment prompts. It is created in onCreate, so it
     * exists before any add callback can arrive.
     */
    private Handler mAlertMsgTimeoutHandler = null;

    /**
     * Index used by the rename dialog to update the matching entry in mFingerList.
     */
    private int mCurrItemPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingermanage);

        initWidget();

        mFingerList = new ArrayList();

        // Loads only the fingerprints recorded for this lock's address, which mM2MLock supplies
        // from the parent activity.
        mFingerList = CBL.GetInstance().getFingerprintList(mM2MLock.getAddress());

        mSKeyListAdapter = new KeyListAdapter(this, mFingerList, 2, mM2MLock.getAddress());
        mFingerListView.setAdapter(mSKeyListAdapter);

        // With, for example, 3 stored records, the label reads "3/1000".
        UpdateKeyNum(mFingerList.size());

        mAlertMsgTimeoutHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closing the wait dialog also drops its reference, so the next showWaitPd builds a fresh
        // one rather than reusing a dialog of a paused window.
        cancelWaitPd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onUserPasswordApplyHandle(boolean isUserPasswordSet) {

    }

    @Override
    protected void onTimeSyncedHandle() {

    }

    @Override
    protected void onNoActionDisconnectHandle() {

    }

    @Override
    protected void onLockStateChangedHandle() {

    }

    @Override
    protected void onMKeyErrorHandle(M2MBLEController.mKeyError errorCode) {

    }

    @Override
    protected void onLockConnectedHandle(boolean connected) {
        // A successful connection only shows a toast; a failure shows an alert the user must
        // dismiss.
        if (connected) {
            MsgBoxUtil.ShowCustomToast(getApplication(), R.string.cn_slock_connect_success);
        } else
            MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait);
    }

    @Override
    protected void onLockConnTimeoutHandle() {

    }

    @Override
    protected void onFingerprintResetHandle(int status, int fingerprint_id) {
        // The wait dialog from fingerResetEvent is closed first, whatever the outcome.
        cancelWaitPd();
        if (status == 0) {
            // Status 0 clears the stored records for this lock before the in-memory list, so both
            // are empty together.
            CBL.GetInstance().resetFingerprint(mM2MLock.getAddress());
            MsgBoxUtil.ShowCustomToast(this, this.getResources().getString(R.string.cn_fma_fb_reset_success) + fingerprint_id);
            mFingerList.clear();
            mSKeyListAdapter.notifyDataSetChanged();
            // The count comes from the adapter after the refresh, so the label matches the rows
            // shown.
            UpdateKeyNum(mSKeyListAdapter.getCount());
        } else {
            // On failure the second argument carries an error code: three values map to their own
            // messages and any other value gets the generic unknown-error text.
            switch (fingerprint_id) {
                case 0x13:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_fma_fb_del_not_exist);
                    break;
                case 0x51:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_fma_fb_internal_error);
                    break;
                case 0x60:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_fma_fb_del_invalid_fingerid);
                    break;
                default:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_unkonwn_error);
                    break;
            }
        }
    }

    @Override
    protected void onFingerprintDelHandle(int status, int fingerprint_id) {
        // Closes the wait dialog shown by the delete confirmation, on success or failure.
        cancelWaitPd();
        if (status == 0) {
            MsgBoxUtil.ShowCustomToast(this, this.getResources().getString(R.string.cn_fma_fb_del_success) + fingerprint_id);
            // The stored record is deleted by the id the lock reports, while the list entry is
            // removed through mCurrItem.
            CBL.GetInstance().deleteFingerprint(fingerprint_id, mM2MLock.getAddress());
            // List.remove(Object) removes the first element equal to mCurrItem, and nothing when
            // there is none.
            mFingerList.remove(mCurrItem);
            mSKeyListAdapter.notifyDataSetChanged();
            UpdateKeyNum(mSKeyListAdapter.getCount());
        } else {
            // Same mapping of error codes to messages as in the reset result.
            switch (fingerprint_id) {
                case 0x13:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_fma_fb_del_not_exist);
                    break;
                case 0x51:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_fma_fb_internal_error);
                    break;
                case 0x60:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_fma_fb_del_invalid_fingerid);
                    break;
                default:
                    MsgBoxUtil.ShowCustomToast(this, R.string.cn_unkonwn_error);
                    break;
            }
        }
    }

    @Override
    protected void onFingerprintAddHandle(int addStatus, int fingerid, int enrolled_fingerid) {
        // With status 0 the second argument is either one of three fixed progress values or, in
        // any other case, the id of the newly enrolled finger.
        if (addStatus == 0) {
            switch (fingerid) {
                case 65521:
                    // The first prompt replaces the wait dialog opened by fingerAddEvent, so the
                    // wait dialog is closed here, or on the failure path below.
                    cancelWaitPd();
                    showAlertMsg(R.string.cn_fma_fb_press_finger, R.drawable.ic_fingerprint_0);
                    // If no further step arrives within 6500 ms, mAlertMsgTimeoutRunnable closes
                    // the prompt and shows the timeout alert.
                    mAlertMsgTimeoutHandler.postDelayed(mAlertMsgTimeoutRunnable, 6500);
                    break;

                case 65522:
                    // The previous timer is removed before a new one is posted, so only one is
                    // pending; otherwise the earlier one would fire 6.5 s after the previous step.
                    mAlertMsgTimeoutHandler.removeCallbacks(mAlertMsgTimeoutRunnable);
                    showAlertMsg(R.string.cn_fma_fb_press_finger_again, R.drawable.ic_fingerprint_1);
                    mAlertMsgTimeoutHandler.postDelayed(mAlertMsgTimeoutRunnable, 6500);
                    break;

                case 65523:
                    mAlertMsgTimeoutHandler.removeCallbacks(mAlertMsgTimeoutRunnable);
                    showAlertMsg(R.string.cn_fma_fb_press_finger_again, R.drawable.ic_fingerprint_2);
                    mAlertMsgTimeoutHandler.postDelayed(mAlertMsgTimeoutRunnable, 6500);
                    break;

                default:
                    // Final step: the prompt and its timer are cleared, then the reported id is
                    // saved and the naming dialog opens.
                    cancelAlertMsg();
                    mAlertMsgTimeoutHandler.removeCallbacks(mAlertMsgTimeoutRunnable);
                    addFingerprint(fingerid);
                    break;
            }
        } else {
            // On any failure the wait dialog, the prompt and its timer are all cleared before the
            // error alert is shown, so no stale timeout alert follows it.
            cancelWaitPd();
            cancelAlertMsg();

            mAlertMsgTimeoutHandler.removeCallbacks(mAlertMsgTimeoutRunnable);
            // Logs the raw failure code before it is mapped to a message.
            Log.d("ytt","错误码code="+fingerid);
            switch (fingerid) {
                case 0x19:
                    // Only this case uses enrolled_fingerid, which is appended to the message
                    // text.
                    MsgBoxUtil.ShowAlert(this, this.getResources().getString(R.string.cn_tip), this.getResources().getString(R.string.cn_fma_fb_record_exist) + enrolled_fingerid, true);
                    break;

                case 0x21:
                    MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_fma_fb_record_badquality, true);
                    break;

                case 0x23:
                    MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_fma_fb_record_timeout, true);
                    break;

                case 0x51:
                    MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_fma_fb_internal_error, true);
                    break;

                default:
                    MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_unkonwn_error, true);
                    break;
            }
        }
    }

    @Override
    protected void onDeviceOutofRangeHandle() {

    }

    @Override
    protected void onAdminPasswdModifiedHandle() {

    }

    @Override
    protected void onLockReconnecting() {
        MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connecting);
    }

    @Override
    protected void onMKeyResetHandle() {

    }

    @Override
    protected void onMKeyReclaimedHandle(int i) {

    }

    @Override
    protected void onMKeyReceivedHandle(int i, String s) {

    }

    @Override
    protected void onLogReadTimeoutHandle() {

    }

    @Override
    protected void onLogReadHandle(List<M2MLog> logs) {

    }

    @Override
    protected void onBluetoothDisabledHandle() {

    }

    /**
     * 初始化操作界面
     **/
    private void initWidget() {
        mBack = (LinearLayout) findViewById(R.id.keyManageBack);
        mActivityTitle = (TextView) findViewById(R.id.keyManageTitle);
        mReset = (TextView) findViewById(R.id.keyReset);
        mAddFinger = (ImageButton) findViewById(R.id.addkeyAddImg);
        // The add button's image is set here in code rather than taken from the layout.
        mAddFinger.setImageResource(R.drawable.ic_add_finger);
        mKeyNum = (TextView) findViewById(R.id.addkeyKeyNum);
        mFingerListView = (ListView) findViewById(R.id.keyList);

        mActivityTitle.setText(this.getResources().getString(R.string.cn_ascf_fingerprint_manage));

        mFingerListView.setFocusable(false);
        mBack.setOnClickListener(mClickListener);
        mReset.setOnClickListener(mClickListener);
        mAddFinger.setOnClickListener(mClickListener);
        // Taps on a row open the edit/delete sheet for that row.
        mFingerListView.setOnItemClickListener(new mItemClickListener());
    }

    /**
     * View按钮事件
     **/
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches by view id; the three ids are the views registered in initWidget.
            switch (v.getId()) {
                case R.id.keyManageBack:        // 返回
                    onBackPressed();
                    break;

                case R.id.keyReset:            //重置
                    fingerResetEvent();
                    break;

                case R.id.addkeyAddImg:        // 添加指纹
                    fingerAddEvent();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 更新指纹数
     **/
    private void UpdateKeyNum(int currentKeyNum) {
        // Only counts from 0 to 1000 are written; any other value leaves the label unchanged.
        if (currentKeyNum >= 0 && currentKeyNum <= 1000) {
            mKeyNum.setText(currentKeyNum + "/" + 1000);
        }
    }

    /**
     * keyList的点击事件
     **/
    private class mItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int positon,
                                long id) {
            // Position and item are stored before the sheet opens, because the edit and delete
            // handlers read them later.
            mCurrItemPosition = positon;
            mCurrItem = (SKey) mSKeyListAdapter.getItem(positon);

            ShowOperationOptions(mCurrItem);
        }
    }

    /**
     * 弹出修改/删除界面
     **/
    private void ShowOperationOptions(SKey curSKey) {
        // The sheet is built once and kept; later taps only show it again and refresh the name and
        // ID text.
        if (mOperationDialog == null) {
            mOperationDialog = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd).create();
            mOperationDialog.setCanceledOnTouchOutside(true);
            mOperationDialog.setCancelable(true);
            // show() comes before setContentView because AlertDialog installs its own layout when
            // it is first shown, which would replace content set earlier.
            mOperationDialog.show();

            View skeyOperView = LayoutInflater.from(this).inflate(R.layout.gridview_key_new, null);
            mOperationDialog.setContentView(skeyOperView);

            mSKeyName = (TextView) skeyOperView.findViewById(R.id.keyview_Name);
            mSKeyID = (TextView) skeyOperView.findViewById(R.id.keyview_assignState);

            TextView mSKeyExpTime = (TextView) skeyOperView.findViewById(R.id.keyview_expireTime);// 有效期
            // Only the name and ID rows stay visible in the shared key layout.
            mSKeyExpTime.setVisibility(View.GONE);
            View mSKeySplit1 = skeyOperView.findViewById(R.id.keyview_line1);  // 分割线
            mSKeySplit1.setVisibility(View.VISIBLE);
            TableRow mSKeyAssignState = (TableRow) skeyOperView.findViewById(R.id.keyview_row1);      // 指派状态
            mSKeyAssignState.setVisibility(View.GONE);

            LinearLayout mEdit = (LinearLayout) skeyOperView.findViewById(R.id.mkeyEdit);     // 修改
            LinearLayout mDelete = (LinearLayout) skeyOperView.findViewById(R.id.mkeyDel);    // 删除

            mEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fingerEditEvent();
                }
            });

            mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fingerDeleteEvent();
                }
            });

            // 获取对话框当前的参数值
            WindowManager.LayoutParams layoutParams;
            Window dialogWindow = mOperationDialog.getWindow();
            layoutParams = dialogWindow.getAttributes();

            // Full width, height wrapped to content, and bottom gravity make the sheet span the
            // bottom of the screen.
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT; //宽度
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT; // 高度

            mOperationDialog.getWindow().setAttributes(layoutParams);
            dialogWindow.setGravity(Gravity.BOTTOM); // 显示在底部

        } else {
            mOperationDialog.show();
        }

        // mSKeyName and mSKeyID are assigned on the first build, so they are set on every call
        // that reaches here.
        mSKeyName.setText(curSKey.mComment);
        mSKeyID.setText("ID: " + curSKey.mKeyId);
    }

    /**
     * 关闭删除/修改对话框
     **/
    private void CancelOperationOptions() {
        // Dismisses only a sheet that is on screen; a null or hidden one is left alone.
        if (mOperationDialog != null && mOperationDialog.isShowing()) {
            mOperationDialog.dismiss();
        }
    }

    /**
     * 关闭添加指纹对话框
     **/
    private void cancelKeyAddAlert() {
        if (mAddFingerAlertDialog != null && mAddFingerAlertDialog.isShowing())
            mAddFingerAlertDialog.dismiss();

        mAddFingerAlertDialog = null;
    }

    /**
     * 显示正在删除,查询的提示框
     **/
    private void showWaitPd(int resId) {
        // Created on demand; because cancelWaitPd nulls the field, each show after a cancel builds
        // a new dialog. A touch outside does not close it, so only a result callback or onPause
        // does.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        // The message is set on every call, so the dialog always shows the text of the current
        // operation.
        mProgressDialog.setMessage(this.getResources().getString(resId));
        mProgressDialog.show();
    }

    /**
     * 关闭删除,查询的提示框
     **/
    private void cancelWaitPd() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        mProgressDialog = null;
    }

    /**
     * Prompt dialog shared by the enrolment steps and the timeout runnable; it is kept after
     * dismissal and reused.
     */
    private AlertDialog dialog;

    /**
     * 显示提示信息
     **/
    private void showAlertMsg(int resIdTip, int resImgId) {
        if (dialog == null)
            dialog = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd).create();

        dialog.show();

        // A new view is inflated on each call, so the image and text of an earlier step never
        // carry over.
        View view = getLayoutInflater().inflate(R.layout.view_image, null);
        dialog.setContentView(view);

        ImageView image = (ImageView) view.findViewById(R.id.viewimageImage);
        TextView text = (TextView) view.findViewById(R.id.viewimageMsg);

        // Passing -1 as the image id hides the image and leaves only the text.
        if (image != null && resImgId != -1)
            image.setImageResource(resImgId);
        else
            image.setVisibility(View.GONE);

        if (text != null)
            text.setText(resIdTip);
    }

    /**
     * 取消提示信息
     **/
    private void cancelAlertMsg() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private Handler mWaitHandler = new TimeOutHandler(this);

    /**
     * Static class holding the activity through a WeakReference, so a queued message does not keep
     * the activity alive.
     */
    static class TimeOutHandler extends Handler {
        WeakReference<FingerManageActivity> mFingerManagementRef = null;

        TimeOutHandler(FingerManageActivity skeyManagementInstance) {
            mFingerManagementRef = new WeakReference(skeyManagementInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FingerManageActivity activity = mFingerManagementRef.get();
            activity.cancelKeyAddAlert();
            // Closes the add dialog and then shows the timeout alert on the activity.
            MsgBoxUtil.ShowAlert(activity, activity.getResources().getString(R.string.cn_slock_timerout_tip), activity.getResources().getString(R.string.cn_slock_add_timerout));
        }
    }

    private Runnable mWaitRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends an empty message so that TimeOutHandler shows the timeout alert.
            mWaitHandler.sendEmptyMessage(0);
        }
    };

    /**
     * 添加指纹
     **/
    private void addFingerprint(final int fingerprint_id) {
        // The record is stored with a placeholder comment before any name is entered, and the
        // naming dialog cannot be cancelled.
        CBL.GetInstance().addFingerprint(fingerprint_id, "unamed fingerprint", mM2MLock.getAddress());

        LayoutInflater inflater = this.getLayoutInflater();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
        // A null listener leaves the button without the builder's automatic dismiss; the real
        // listener added in onShow decides when to close.
        builder.setPositiveButton(R.string.cn_ok, null);

        final View editView = inflater.inflate(R.layout.dialog_edit, null);
        builder.setTitle(R.string.cn_input_username);

        final AlertDialog editDialog = builder.create();
        editDialog.setView(editView);
        editDialog.setCancelable(false);
        editDialog.setCanceledOnTouchOutside(false);

        editDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The positive button exists only once the dialog is shown, which is why its
                // listener is attached inside onShow.
                Button ok = editDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText edittext = (EditText) editView.findViewById(R.id.edit_name);
                        String edit_name = edittext.getText().toString();

                        // Empty input shows a toast and keeps the dialog open, so the user must
                        // enter a name to finish.
                        if (edit_name == null || (edit_name != null && edit_name.isEmpty())) {
                            MsgBoxUtil.ShowCustomToast(FingerManageActivity.this, R.string.cn_input_empty);
                        } else {
                            CBL.GetInstance().updateFingerprintComment(fingerprint_id, edit_name, mM2MLock.getAddress());
                            editDialog.dismiss();

                            // Builds the list entry from the enrolled id and the entered name,
                            // with an empty second argument.
                            SKey fingerprint = new SKey(fingerprint_id, "", edit_name);
                            mFingerList.add(fingerprint);
                            mSKeyListAdapter.notifyDataSetChanged();

                            UpdateKeyNum(mSKeyListAdapter.getCount());

                            // Cancels a pending mWaitRunnable, if any, now that the finger is
                            // named.
                            mWaitHandler.removeCallbacks(mWaitRunnable);
                        }
                    }
                });
            }
        });

        editDialog.show();
    }

    /**
     * 重置指纹事件
     **/
    private void fingerResetEvent() {
        // Without a connection the user is offered a reconnect and no command is sent.
        if (M2MBLEController.getController().isLockConnected() == false) {
            lockReconnectConfirm(R.string.cn_tip, R.string.cn_scpa_reconn_confirm);
            return;
        }

        MsgBoxUtil.ShowConfirmDialog(this,
                R.string.cn_fma_reset,
                R.string.cn_fma_reset_tip,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wait dialog opens before the command and is closed by
                        // onFingerprintResetHandle.
                        showWaitPd(R.string.cn_fma_operation_in_progress);
                        M2MBLEController.getController().fingerprintReset();
                    }
                }
                , null, R.string.cn_ok, R.string.cn_cancel);
    }

    /**
     * 添加指纹事件
     **/
    private void fingerAddEvent() {
        if (M2MBLEController.getController().isLockConnected() == false) {
            lockReconnectConfirm(R.string.cn_tip, R.string.cn_scpa_reconn_confirm);
            return;
        }

        // Caps enrolment at 1000, the same limit the count label shows.
        if (mSKeyListAdapter.getCount() >= 1000) {
            MsgBoxUtil.ShowAlert(this,
                    R.string.cn_tip,
                    R.string.cn_fma_fingerprint_full);
            return;
        }

        // This wait dialog stays up until the first enrolment step or a failure arrives in
        // onFingerprintAddHandle.
        showWaitPd(R.string.cn_wait);
        // Everything that follows arrives through onFingerprintAddHandle.
        M2MBLEController.getController().fingerprintAdd();
    }

    /**
     * 编辑指纹事件
     **/
    private void fingerEditEvent() {
        // Renaming changes only the local record, so unlike add, delete and reset no lock
        // connection is checked.
        if (mCurrItem == null) {
            Log.e(TAG, "mCurrentItem = null");
            return;
        }

        CancelOperationOptions();

        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);

        final View editView = inflater.inflate(R.layout.dialog_edit, null);
        builder.setView(editView);
        builder.setTitle(R.string.cn_slock_edit_username);

        final EditText editText = (EditText) editView.findViewById(R.id.edit_name);
        // Pre-fills the field with the current name.
        editText.setText(mCurrItem.mComment);

        builder.setNegativeButton(R.string.cn_cancel, null);
        // This button uses the builder's listener, so the dialog closes even when the input is
        // empty and only the toast appears.
        builder.setPositiveButton(R.string.cn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String editName = editText.getText().toString();

                if (editName == null || (editName != null && editName.isEmpty())) {
                    MsgBoxUtil.ShowCustomToast(FingerManageActivity.this, R.string.cn_input_empty);
                } else {
                    if (CBL.GetInstance() != null) {
                        CBL.GetInstance().updateFingerprintComment(mCurrItem.mKeyId, editName, mM2MLock.getAddress());
                        // Updates the entry at the position stored when the row was tapped, so the
                        // list shows the new name without a reload.
                        mFingerList.get(mCurrItemPosition).mComment = editName;
                        mSKeyListAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

// 删除指纹事件
    private void fingerDeleteEvent() {
        // The connection is checked before the selected item, so a disconnected lock always leads
        // to the reconnect prompt.
        if (M2MBLEController.getController().isLockConnected() == false) {
            lockReconnectConfirm(R.string.cn_tip, R.string.cn_scpa_reconn_confirm);
            return;
        }

        if (mCurrItem == null) {
            Log.e(TAG, "mCurrentItem = null");
            return;
        }

        CancelOperationOptions();

        MsgBoxUtil.ShowConfirmDialog(this,
                R.string.cn_tip,
                R.string.cn_fma_fingerprint_del_confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the command is sent here; the list and CBL change only when
                        // onFingerprintDelHandle reports status 0.
                        showWaitPd(R.string.cn_fma_operation_in_progress);
                        M2MBLEController.getController().fingerprintDelete(mCurrItem.mKeyId);
                    }
                }
                , null, R.string.cn_ok, R.string.cn_cancel);
    }

    /**
     * Fires when no enrolment step arrives within 6500 ms: it closes the prompt, then shows the
     * timeout alert.
     */
    private Runnable mAlertMsgTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            cancelAlertMsg();

            try {
                // Any exception from showing the alert is caught and printed rather than thrown
                // out of the handler callback.
                MsgBoxUtil.ShowAlert(FingerManageActivity.this,
                        R.string.cn_tip,
                        R.string.cn_fma_add_timeout,
                        true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
