/*
 * Shows a dialog that collects a name and an 8-to-16 character password for the ILock it is given,
 * derives a key from the password and asks the shared BLE controller to verify that key against
 * the lock. The Add button's handler is installed in onStart. It builds an M2MLock, starts
 * verification, shows a progress dialog and registers one callback that drives the rest of the
 * flow. When the connection succeeds, the lock is stored and its mkeys are reset. Each onMKeyReset
 * or stored mkey then asks for another key until 20 are held. Cancel, a connection error or an
 * MKEY_ERROR end the flow, and mKeyNum and progressDialog are the state the callbacks share.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.ILock;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SKey;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLECtrlCallback;
import com.norrira.stcontrol.M2MLock;
import com.norrira.stcontrol.M2MLog;
import com.norrira.stcontrol.model.Combination;

import java.util.List;

/**
 * Holds the ILock and listener that newInstance sets on the instance directly. Both are null on
 * any instance not made by newInstance, and onCreateDialog then builds no dialog.
 */
public class ILockAddDialogFragment extends DialogFragment {

    public static final String TAG = "ILockAddDialogFragment";

    /**
     * Receives STATUS_ADD_SUCCESS once 20 mkeys are held, or STATUS_ADD_CANCEL when the user
     * cancels or a partial mkey set is wiped after an MKEY_ERROR.
     */
    public interface AddDeviceDialogListener {
        public void onFinishAddDeviceDialog(int status);
    }

    //
    // Constants
    //
    public static final int STATUS_ADD_SUCCESS = 0;
    public static final int STATUS_ADD_CANCEL = 1;
    public static final int ADD_LOCK_TIMEROUT = (1000 * 5);


    //
    // Members
    //
    private ILock mIlock = null;
    /**
     * Called without a null check on the cancel and mkey paths, so newInstance must be given a
     * non-null listener.
     */
    private AddDeviceDialogListener mListener = null;
    private EditText nameEditText;
    private EditText passwordEditText;
    private CheckBox checkBox;
    /**
     * Shows the current password length, and only while the password field is non-empty.
     */
    private TextView adminPasswordLen;

    /**
     * Created lazily by showWaitPd and reset to null by cancelWaitPd, so each wait after a
     * dismissal builds a fresh dialog.
     */
    private ProgressDialog progressDialog=null;
    /**
     * An mkey id that onMKeyReceived treats as the end of the transfer rather than as a key to
     * store.
     */
    private final int MKEY_ERROR = 0xff;
    /**
     * Counts mkeys handled in this add. Reaching 20 stops the requests and decides success in both
     * mkey branches.
     */
    private int mKeyNum = 0;
    /**
     * Set when onCreateDialog builds the dialog. It is cleared after the first of onPause or
     * onSaveInstanceState dismisses it, so that dismissal runs only once.
     */
    private boolean dialogIsShowing = false;

    /**
     * Consumes the back key on key-down, so neither this dialog nor the progress dialog can be
     * closed with it. Any other key returns false and is handled normally.
     */
    private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }
            return result;
        }
    };



    /**
     * Builds the fragment and shows it under a fixed tag in the activity's fragment manager.
     */
    public static void showAddDeviceDialog(Activity activity, AddDeviceDialogListener listener, ILock ilock) {
        DialogFragment alertDialog = newInstance(listener, ilock);
        alertDialog.show(activity.getFragmentManager(), "fragment_add_device_dialog");
    }

    /**
     * Fields are assigned directly on the new instance; no Bundle arguments are used.
     */
    public static ILockAddDialogFragment newInstance(AddDeviceDialogListener listener, ILock ilock) {
        ILockAddDialogFragment frag = new ILockAddDialogFragment();
        frag.mListener = listener;
        frag.mIlock = ilock;
        return frag;
    }

    /**
     * Leaving the foreground closes the dialog once. The flag is cleared afterwards, so a
     * following onSaveInstanceState does not dismiss again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (dialogIsShowing) {
            onDismiss(getDialog());
            dialogIsShowing = false;
        }
    };

   /**
    * Applies the same one-time dismissal as onPause, for when state is saved first.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (dialogIsShowing) {
         onDismiss(getDialog());
         dialogIsShowing = false;
      }
   }
        
    /**
     * Builds the dialog only when an ILock was supplied. Otherwise it calls onDismiss and returns
     * null.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;

        if (mIlock == null) {
            onDismiss(getDialog());
         }
        else {

        dialogIsShowing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_whitebackgrd);
        // Cancel is disabled on the builder and again on the dialog, and the back key is consumed,
        // so only the two buttons close it.
        builder.setCancelable(false);

        View myView = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_device, null);
        // Keeps the screen awake while the dialog is up, which can span the whole verify and mkey
        // exchange.
        myView.setKeepScreenOn(true);

        // Set MAC address in new device fragment
        TextView macTextView = (TextView)myView.findViewById(R.id.textview_mac_address);
        macTextView.setText(mIlock.getAddress());

        // Obtain friendly name and associated password
        nameEditText = (EditText)myView.findViewById(R.id.friendlyname);
        passwordEditText = (EditText)myView.findViewById(R.id.password);
        checkBox = (CheckBox)(myView.findViewById(R.id.check_admin_password));
        adminPasswordLen = (TextView)myView.findViewById(R.id.tv_admin_password_len);
        nameEditText.requestFocus();
        checkBox.setOnCheckedChangeListener(new CheckListener());
        // Updates the length label on every edit of the password.
        passwordEditText.addTextChangedListener(new TextListener());
        
        builder.setView(myView)
            .setTitle(getResources().getString(R.string.cn_slock_edit_new))
            .setPositiveButton(R.string.cn_add, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                   ;
                }
            })
            .setNegativeButton(R.string.cn_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Hides the keyboard first so it does not stay over the activity after the
                    // dialog closes.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

                    // Drops any BLE link left open by an earlier verify attempt before reporting
                    // the cancel.
                    if (M2MBLEController.getController().isLockConnected()) {
                        M2MBLEController.getController().lockDisconnect();
                    }
                    mListener.onFinishAddDeviceDialog(STATUS_ADD_CANCEL);
                    ILockAddDialogFragment.this.getDialog().cancel();
                }
            });
            
            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setOnKeyListener(onKeyListener);
            dialog.setCanceledOnTouchOutside(false);
            // Opens the keyboard with the dialog, matching the focus requested on the name field.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        return dialog;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();    

        // getDialog is null when onCreateDialog returned none, and then no handler is installed.
        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog != null)
        {
            Button positiveButton = (Button) dialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The key id for an added lock is always 1.
                    int keyId=1;
                    String pwd;

                    // The name is trimmed, so a name made only of spaces is rejected as empty.
                    String friendlyname = nameEditText.getText().toString().trim();

                    if (friendlyname.isEmpty())
                    {
                        nameEditText.setError(getResources().getString(R.string.cn_slock_empty_input));
                        return;
                    }

                    // While the controller is already connecting, a tap does nothing, so repeated
                    // taps cannot start a second verify.
                    if (!M2MBLEController.getController().isLockConnecting()) {

                        pwd = passwordEditText.getText().toString();
                        // The length must be 8 to 16 characters inclusive. For example, 7 fails
                        // this test, 17 fails the next one, and 8 or 16 pass both.
                        if (pwd.length() < 8) {
                            passwordEditText.setError(getResources().getString(R.string.cn_slock_pwdlen8));
                            passwordEditText.requestFocus();
                            return;
                        } else if (pwd.length() > 16) {
                            passwordEditText.setError(getResources().getString(R.string.cn_slock_pwdlen16));
                            passwordEditText.requestFocus();
                            return;
                        }

                        try{
                            if (keyId < 1 || keyId > 20)
                                throw new Exception("Invalid range for keyId");
                        } catch (Exception e){
                        }

                        // The long-term key is derived from the password, and only the derived
                        // bytes are stored on the ILock.
                        byte ltkBytes[] = SecureMessage.keyDerivePBKDF2(pwd);

                        // Create new lock object based on user input
                        mIlock.mFriendlyName = friendlyname;
                        mIlock.keyId = keyId;
                        mIlock.ltk = ltkBytes;
                        // Starts the message counter at 0 for the newly added lock.
                        mIlock.msgCounter = 0;
                        mIlock.keyId = 1;

                        M2MLock lock = new M2MLock(mIlock.getAddress(),mIlock.mFriendlyName,6,mIlock.keyId,mIlock.ltk);
                        // The controller is given this lock before lockVerify, so verification
                        // uses the address and key just set.
                        M2MBLEController.getController().setLock(lock);
                        M2MBLEController.getController().lockVerify();
                        // The progress dialog appears once verification has been started and stays
                        // up until cancelWaitPd.
                        showWaitPd();

                        // Every result of the add arrives through this callback. It stays
                        // registered until the mkey flow ends and the branches that finish it call
                        // setCallback(null).
                        M2MBLEController.getController().setCallback(new M2MBLECtrlCallback() {
                            @Override
                            public void onLockConnected(M2MBLEController.ConnState state) {
                                Log.d(TAG, "onLockConnected, isSuccess = " + state);
                                // Only CONN_OK counts as success. Any other state puts an error on
                                // the password field and leaves the dialog open, so the user can
                                // edit the password and tap Add again.
                                boolean isSuccess = (M2MBLEController.ConnState.CONN_OK == state)?true:false;
                                if (isSuccess) {
                                    // Stores the lock with its derived key and the current time in
                                    // seconds, then asks the lock to reset its mkeys. The answer
                                    // arrives in onMKeyReset, which starts the requests.
                                    CBL.GetInstance().AddNewLock(mIlock.getAddress(), mIlock.mType, mIlock.keyId, mIlock.mFriendlyName, mIlock.ltk, System.currentTimeMillis() / 1000, 0, "admin", 0);
                                    M2MBLEController.getController().mKeyReset();
                                    // RTC sync info is written only when an LSTO instance exists,
                                    // and it starts the lock at syncedTime 0.
                                    if (LSTO.GetInstance() != null){
                                        STOData.RtcSyncInfo syncInfo = new STOData.RtcSyncInfo();
                                        syncInfo.syncedTime = 0;
                                        LSTO.GetInstance().setRtcSyncInfo(mIlock.getAddress(), (syncInfo));
                                    }
                                    // Closes the add dialog but not the progress dialog, which
                                    // stays up through the mkey transfer until cancelWaitPd
                                    // removes it.
                                    dismiss();
                                } else {
                                    cancelWaitPd();
                                    passwordEditText.requestFocus();
                                    passwordEditText.setError(getResources().getString(R.string.cn_slock_keyid_error));
                                }
                            }

                            @Override
                            public void onMKeyReceived(int mkey_id, String mkey_bytes) {

                                // Any id other than MKEY_ERROR is a key to store. MKEY_ERROR ends
                                // the transfer through the else branch below.
                                if (mkey_id != MKEY_ERROR) {
                                    SKey new_skey = new SKey(mkey_id, mkey_bytes, "unused");
                                    // Without a CBL instance the key is only logged. Nothing is
                                    // stored or counted, and no next key is requested.
                                    if (CBL.GetInstance() == null) {
                                        Log.e(TAG, "NewMKeyHandle mKey feedback get Couchbase null");
                                    } else {
                                        // A key already stored for this address is not added
                                        // twice, but it still counts toward the 20.
                                        if (!CBL.GetInstance().MKeyExists(mkey_id, mIlock.getAddress())) {
                                            CBL.GetInstance().AddRegularMKey(new_skey, mIlock.getAddress(), 0);

                                            // Each new mkey gets a share record saved under the
                                            // same address. That lets resetMKeyShareRecord wipe
                                            // the records together with the keys.
                                            MKeyShareRecord record = new MKeyShareRecord(
                                                    new_skey,
                                                    0,
                                                    false,
                                                    false,
                                                    "",
                                                    0);
                                            CBL.GetInstance().addMKeyShareRecord(mIlock.getAddress(), record);
                                        }

                                        // For example, after the 19th key mKeyNum is 19 and key 0
                                        // is requested again. The 20th key makes it 20, which ends
                                        // the wait, disconnects and reports success.
                                        mKeyNum++;
                                        if (mKeyNum < 20) {
                                            M2MBLEController.getController().mKeyRequest(0);
                                        } else {
                                            mKeyNum = 20;
                                            cancelWaitPd();
                                            // The callback is cleared before lockDisconnect, so
                                            // events from the disconnect are not routed to this
                                            // handler.
                                            M2MBLEController.getController().setCallback(null);
                                            M2MBLEController.getController().lockDisconnect();
                                            mListener.onFinishAddDeviceDialog(STATUS_ADD_SUCCESS);
                                        }
                                    }
                                } else {
                                    // A partial set is wiped, both the mkeys and their share
                                    // records, with the lock and its own key, and the count starts
                                    // again from 0, so the add is not reported as a success; a
                                    // full set of 20 is kept.
                                    if (mKeyNum != 20) {
                                        mKeyNum = 0;
                                        CBL.GetInstance().mKeyReset(mIlock.getAddress());
                                        CBL.GetInstance().resetMKeyShareRecord(mIlock.getAddress());
                                        CBL.GetInstance().DeleteLock(mIlock.getAddress(), true);
                                    }
                                    cancelWaitPd();
                                    M2MBLEController.getController().setCallback(null);
                                    M2MBLEController.getController().lockDisconnect();

                                    // For example, an MKEY_ERROR after 12 keys resets mKeyNum to 0
                                    // and reports STATUS_ADD_CANCEL, while one arriving with 20
                                    // held reports STATUS_ADD_SUCCESS.
                                    mListener.onFinishAddDeviceDialog(mKeyNum == 20 ? STATUS_ADD_SUCCESS : STATUS_ADD_CANCEL);
                                }
                            }

                            @Override
                            public void onMKeyReset() {
                                // The mkey reset requested in onLockConnected lands here and
                                // starts the first request. Each stored key then requests the next
                                // in onMKeyReceived.
                                M2MBLEController.getController().mKeyRequest(0);
                            }

                            @Override
                            public void onMKeyError(M2MBLEController.mKeyError error) {
                                // Shows an alert for the mkey error.
                                MsgBoxUtil.ShowAlert(getActivity(), R.string.cn_slock_pwd_wrong, R.string.cn_slock_connect_fail_invalid);
                            }

                            @Override
                            public void onOneTimeCombRepoGenerated(boolean success) {
                                Log.d("ytt", "onOneTimeCombRepoGenerated");
                            }

                            @Override
                            public void onOneTimeCombRepoReceived(List<Combination> combinations) {
                                Log.d("ytt", "onOneTimeCombRepoReceived");
                            }

                            @Override
                            public void onWiFiModuleStateChanged(boolean enabled) {

                            }

                            @Override
                            public void onSKeyReset() {

                            }

                            @Override
                            public void onLogRead(List<M2MLog> Logs) {

                            }

                            @Override
                            public void onAdminPasswdModified() {

                            }

                            @Override
                            public void onFactoryDataReset(boolean success) {
                                Log.d("ytt", "onFactoryDataReset");
                            }

                            @Override
                            public void onPermanentCombinationSet(boolean success) {
                                Log.d("ytt", "onPermanentCombinationSet");
                            }

                            @Override
                            public void onSKeyPairReady() {
                            }

                            @Override
                            public void onSKeyUnpaired(String skey_id) {
                            }

                            @Override
                            public void onSKeyError(M2MBLEController.sKeyError error) {
                            }

                            @Override
                            public void onWiFiConfigured() {
                            }

                            @Override
                            public void onWiFiConfigureError(M2MBLEController.WiFiConfigError error) {
                            }

                            @Override
                            public void onTimeSynced() {
                                Log.d("ytt", "onTimeSynced");
                            }

                            @Override
                            public void onCommunicationError(M2MBLEController.CommError error) {
                                Log.d("ytt", "onCommunicationError");
                            }

                            @Override
                            public void onBluetoothDisabled() {
                                Log.d("ytt", "onBluetoothDisabled");
                            }

                            @Override
                            public void onLockDisconnected() {
                                // A dropped link removes the progress dialog, so the user is not
                                // left waiting on it.
                                cancelWaitPd();
                                Log.d("ytt", "onLockDisconnected");
                            }

                            @Override
                            public void onLockConnecting() {
                                Log.d("ytt", "onLockConnecting");
                            }

                            @Override
                            public void onLockScanning() {
                                Log.d("ytt", "onLockScanning");
                            }

                            @Override
                            public void onMKeyReclaimed(int arg0) {
                                Log.d("ytt", "onMKeyReclaimed");
                            }

                            @Override
                            public void onSKeyPaired(int arg0, String arg1) {
                            }

                            @Override
                            public void onNoActionDisconnect() {
                                Log.d("ytt", "onNoActionDisconnect");
                            }

                            @Override
                            public void onLockStateChanged() {
                                Log.d("ytt", "onLockStateChanged");
                            }

                            @Override
                            public void onLogReadTimeout(){
                            }

                            @Override
                            public void onLockConnTimeout() {
                                // A connection timeout ends the wait and explains the failure in
                                // an alert.
                                cancelWaitPd();
                                MsgBoxUtil.ShowAlert(getActivity(), R.string.cn_tip, R.string.cn_slock_addfail_timeout);
                            }

                            @Override
                            public void onDeviceOutofRange(){
                                // A device out of range ends the wait the same way, with its own
                                // alert text.
                                cancelWaitPd();
                                MsgBoxUtil.ShowAlert(getActivity(), R.string.cn_tip, R.string.cn_slock_addfail_outofrange);
                            }

                            @Override
                            public void onFingerprintAdd(int fpIndex, int res, int status) {

                            }

                            @Override
                            public void onFingerprintReset(int fpIndex, int res) {

                            }

                            @Override
                            public void onFingerprintDel(int fpIndex, int res) {

                            }

                            @Override
                            public void onDeviceInDfuMode() {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Keeps the length label in step with the password field on every change.
     */
    class TextListener implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Appends the current length to the label text. For example, eight typed characters
            // show the label text followed by 8.
            adminPasswordLen.setText((String)(adminPasswordLen.getResources().getString(R.string.cn_slock_pwd_len)) + s.length());
            // The label is made INVISIBLE rather than GONE, so it keeps its space and the layout
            // does not shift when the field empties.
            if (s.length()!=0)
                adminPasswordLen.setVisibility(View.VISIBLE);
            else {
                adminPasswordLen.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Switches the password field between masked and visible input according to the checkbox
     * state.
     */
    class CheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(checkBox.isChecked()){
                // Mask the password
                passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Editable etable = passwordEditText.getText();
                // Changing the input type can move the cursor, so it is placed back at the end of
                // the text.
                Selection.setSelection(etable, etable.length());
            } else {
                // Show the password in plain text
                passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                Editable etable = passwordEditText.getText();
                Selection.setSelection(etable, etable.length());
            }
        }
    }

    /**
     * Reuses the current progress dialog or makes a new one, then shows it with the back key
     * consumed and outside touches and cancel disabled.
     */
    private void showWaitPd() {
        if (progressDialog==null)
            progressDialog = new ProgressDialog(getActivity(), R.style.dialog_whitebackgrd);

        progressDialog.setOnKeyListener(onKeyListener);
        progressDialog.setMessage(getResources().getString(R.string.cn_slock_verifying));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Does nothing unless a progress dialog is showing. After dismissing it, the reference is
     * dropped so the next showWaitPd builds a fresh one.
     */
    private void cancelWaitPd() {
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
        
}
