/*
 * Shows one shared key record passed in through an intent bundle and lets the owner change its end
 * time or take the key back through a server request. onCreate fills the view and builds
 * mShareRecord only when every bundle value is present, and both actions read that record.
 * Changing the end time runs ShowAuthTypeDialog, then showSelectTimeDialog for a timed key, then
 * showConfirmModifyDialog, with mKeyExpiryTime carrying the chosen value in seconds between them.
 * Each server call shows the shared progress dialog, dismisses it in the callback, and updates the
 * local record through CBL only on success.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorlevan.api.MKeySendRequestV2;
import com.lorlevan.api.MKeySendResponseV2;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MKeySendEncode;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.MsgBoxUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ShareRecordDetailActivity extends Activity {

	private static final String TAG = "ShareRecordDetailActivity";
	/**
	 * Built in onCreate only after the bundle check passes; the change and recovery handlers read
	 * its key id, mKeyLTK, receiver id and online flag.
	 */
	private MKeyShareRecord mShareRecord;

	private LinearLayout mBack;
	private TextView mKeyName;
	private TextView mReceiverID;
	private TextView mShareTime;
	private TextView mEndTime;
	private Button mChangeEndTime;
	private Button mRecoveryKey;
	
	/**
	 * End time in seconds, 0 for a permanent key; starts as the bundle's authend, is overwritten
	 * by the type and time dialogs, and is what showConfirmModifyDialog sends and displays.
	 */
	private long mKeyExpiryTime = 0;
	/**
	 * Lock address from the bundle; every CBL lookup and server request in this class is keyed by
	 * it.
	 */
	private String mLockAddress;
	private ProgressDialog mProgressDialog = null;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
			case R.id.recorddetailBack:
				onBackPressed();
				break;
			case R.id.recorddetailEndTimeChange:
				if (mShareRecord != null) ShowAuthTypeDialog();
				break;
			case R.id.recorddetailRecoveryKey:
				if (mShareRecord != null) showRecoveryKeyDailog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Must run after setContentView, because each view is looked up in the inflated activity
	 * layout; all three clickable views share one listener.
	 */
	private void widgetInit(){
		mBack = (LinearLayout) findViewById(R.id.recorddetailBack);
		mKeyName = (TextView) findViewById(R.id.recorddetailKeyName);
		mReceiverID = (TextView) findViewById(R.id.recorddetailReceiverPhone);
		mShareTime = (TextView) findViewById(R.id.recorddetailShareTime);
		mEndTime = (TextView) findViewById(R.id.recorddetailEndTime);
		mChangeEndTime = (Button) findViewById(R.id.recorddetailEndTimeChange);
		mRecoveryKey = (Button) findViewById(R.id.recorddetailRecoveryKey);
			
		mBack.setOnClickListener(mOnClickListener);
		mChangeEndTime.setOnClickListener(mOnClickListener);
		mRecoveryKey.setOnClickListener(mOnClickListener);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharerecord_detail);
        widgetInit();

		if (getIntent() != null) {
			Bundle bdl;
			bdl = getIntent().getBundleExtra("sharerecord_info");
			if (bdl == null) {
				Log.e(TAG, "share reocord detail get bundle null ");
			} else {
				
				// The defaults act as missing markers, -1 for key id and authend, empty for
				// strings and 0 for share time, and the check below rejects any of them; assigned
				// and online are never rejected.
				int key_id = bdl.getInt("sharerecord_keyid", -1);
				String ltk = bdl.getString("sharerecord_keyltk", "");
				String comment = bdl.getString("sharerecord_key_comment", "");
				long authend = bdl.getLong("sharerecord_key_authend", -1);
				boolean assigned = bdl.getBoolean("sharerecord_key_assigned", true);
				boolean online_use = bdl.getBoolean("sharerecord_key_online", false);
				String receiver_phone = bdl.getString("sharerecord_key_receiverid", "");
				long share_time = bdl.getLong("sharerecord_key_sharetime", 0);
				mLockAddress = bdl.getString("device_address", "");
				
				// When this check fails mShareRecord stays null, and the click listener then
				// ignores the change and recovery buttons.
				if ((key_id == -1) || ltk.isEmpty() || (authend == -1)
						|| receiver_phone.isEmpty() || (share_time == 0) || mLockAddress.isEmpty()) {
					Log.e(TAG, "some info of share record is wrong");
				} else {
					mShareRecord = new MKeyShareRecord(key_id, ltk, comment, authend,
							assigned, online_use, receiver_phone, share_time);
					mKeyName.setText(comment);
					mReceiverID.setText(receiver_phone);

					// Keeps only the first ten characters of the formatted share time, so it
					// relies on GetFormatDateStringBySecond returning at least ten characters, or
					// substring throws.
					mShareTime.setText((CBL.GetFormatDateStringBySecond(share_time)).substring(0, 10));
					mKeyExpiryTime = authend;

					// An authend of 0 shows the permanent label; any other value shows the
					// temporary label followed by the formatted end time.
					if(0 == mKeyExpiryTime)
						mEndTime.setText(R.string.cn_ska_autytype_permanent);
					else
						mEndTime.setText(getResources().getString(R.string.cn_ska_authtype_temperary) + " " + CBL.GetFormatDateStringBySecond(authend));					
				}
			}
		}
    }

    @Override
	protected void onResume() {
		super.onResume();
	}
    
    @Override
	protected void onPause() {
		super.onPause();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Choosing the permanent button sets mKeyExpiryTime to 0 and goes straight to confirmation;
	 * any other checked button, or none checked (id -1), opens the date and time picker instead.
	 */
	private void ShowAuthTypeDialog() {
		final AlertDialog.Builder alertDialogBuilder = 
				new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
		
		View selectKeyTypeView = getLayoutInflater().inflate(R.layout.view_select_mkeytype, null);			
		alertDialogBuilder.setView(selectKeyTypeView);
		alertDialogBuilder.setTitle(R.string.cn_ska_auth_type);

		final RadioGroup allotRadioGroup = (RadioGroup) selectKeyTypeView
				.findViewById(R.id.allot_radio_group);
		final RadioButton radioBtnPermanence = (RadioButton) selectKeyTypeView
				.findViewById(R.id.radio_button_permanence);

		alertDialogBuilder.setNegativeButton(R.string.cn_cancel, null);
		alertDialogBuilder.setPositiveButton(R.string.cn_ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						boolean no_expiry = false;
						int radioBtnID = allotRadioGroup.getCheckedRadioButtonId();

						if (radioBtnID == radioBtnPermanence.getId()) {
							no_expiry = true;
						}

						if (no_expiry) {
							mKeyExpiryTime = 0;
							dialog.dismiss();
							showConfirmModifyDialog();
						} else {
							dialog.dismiss();
							showSelectTimeDialog();
						}
					}
				});
		
		alertDialogBuilder.create().show();
	}
	
	private class MyDatePickerDialog extends DatePickerDialog { 
  	//解决时间选择器一启动就弹出输入法的问题
	public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year,  
            int monthOfYear, int dayOfMonth) { 
		super(context, callBack, year, monthOfYear, 
                dayOfMonth); 
    } 
  
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    } 
	} 

	/**
	 * Accepts the picked date and time only if they lie in the future.
	 */
	private void showSelectTimeDialog() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
		final View editView = inflater.inflate(R.layout.timetest, null);
		builder.setView(editView);
		final DatePicker datepicker = (DatePicker) editView.findViewById(R.id.datepicker);
		final TimePicker timepicker = (TimePicker) editView.findViewById(R.id.timepicker);
		timepicker.setIs24HourView(true);
		
		builder.setNegativeButton(R.string.cn_cancel, null);
		builder.setPositiveButton(R.string.cn_ok,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					    int setYear = datepicker.getYear();  
			            int setMonth = datepicker.getMonth();  
			            int setDayOfYear = datepicker.getDayOfMonth();
			            // Clearing focus first commits a value still being typed into the time
			            // picker, so the hour and minute read below match what is shown.
			            timepicker.clearFocus();
			            int setHour = timepicker.getCurrentHour();  
			            int setMinite = timepicker.getCurrentMinute(); 
			            // DatePicker months are zero based, hence the +1, and fields aren't zero
			            // padded, so month index 2, hour 9 and minute 7 give "-3-" and "9:7:00",
			            // which the numeric pattern fields still parse, in the device's default
			            // time zone.
			            String time = setYear + "-" + (setMonth + 1) + "-" + setDayOfYear + " " + setHour + ":" + setMinite +":00";
			            long unixtime = 0;
			            try {
							 unixtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.parse(time).getTime();
				            long currentTime = System.currentTimeMillis();
				            // Compares in milliseconds and stores seconds, so 1,700,000,000,123 ms
				            // becomes 1,700,000,000; a time not in the future only shows a toast
				            // and leaves mKeyExpiryTime unchanged.
				            if(unixtime > currentTime) {
				            	mKeyExpiryTime = unixtime/1000;
				            	showConfirmModifyDialog();			            	
				            } else
				            	MsgBoxUtil.ShowCustomToast(ShareRecordDetailActivity.this, R.string.cn_mkma_time_notvalid);						
						} catch (ParseException e) {
							// A parse failure is only printed, with no toast and no state change.
							e.printStackTrace();
						}
					}
				});
		AlertDialog dialog = builder.create();
		datepicker.setEnabled(true);
		dialog.show();
		// Blocking descendant focus keeps the pickers' text fields from taking focus, so no
		// keyboard opens and values change only by scrolling.
		datepicker.setDescendantFocusability(
                ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		timepicker.setDescendantFocusability(
				ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * After confirmation, re-sends the shared key to the same receiver with mKeyExpiryTime as
	 * expiry, encoded with the lock's comment and type from CBL. Only a successful response
	 * updates the end time text and the stored authend; a null response only logs, and a failure
	 * shows the server's message.
	 */
	private void showConfirmModifyDialog() {
		MsgBoxUtil.ShowConfirmDialog(this, R.string.cn_confrim_modify, R.string.cn_srda_confirm_change_endtime,
				
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				showWaitPd(R.string.cn_wait);
				String lockComment = CBL.GetInstance().GetLockComment(mLockAddress);
				int lockType = CBL.GetInstance().GetLockType(mLockAddress);
				
				long keyExpireTime = mKeyExpiryTime;
				int keyOnline = 0;
				if (mShareRecord.mKeyOnlineUse) {
					keyOnline = 1;
				} else {
					keyOnline = 0;
				}

				String md5Mkey = MKeySendEncode
						.remotesendMD5Encode(ShareRecordDetailActivity.this,
								mLockAddress, lockComment, lockType, mShareRecord.mKeyId,
								mShareRecord.mKeyLTK, keyExpireTime, keyOnline);

				MKeySendRequestV2 request = new MKeySendRequestV2(
						GlobalParameter.UserId, mShareRecord.mKeyReceiverId,md5Mkey, mLockAddress);
				AsyncTaskManager.sendServerApiRequest(request,
						new AsyncTaskCallback() {
							@Override
							public void onResponse(ResponseBase resp) {
								// Dismissed before any branch, so the wait dialog closes whatever
								// the response.
								cancelWaitPd();
								if (resp == null) {
									Log.e(TAG, "SendMKey failed to get response");
								} else {
									// The cast assumes the callback hands back the response type
									// matching MKeySendRequestV2.
									MKeySendResponseV2 response = (MKeySendResponseV2) resp;
									if (response.getIsSuccess()) {
										if(0 == mKeyExpiryTime)
											mEndTime.setText(R.string.cn_ska_autytype_permanent);
										else mEndTime.setText(getResources().getString(R.string.cn_ska_authtype_temperary) + " " + CBL.GetFormatDateStringBySecond(mKeyExpiryTime));

										CBL.GetInstance().updateShareRecordAuthend(mLockAddress,mShareRecord.mKeyId, mKeyExpiryTime);
										MsgBoxUtil.ShowCustomToast(ShareRecordDetailActivity.this, R.string.cn_mdpa_fb_modify_success);
									} else {
										MsgBoxUtil.ShowCustomToast(ShareRecordDetailActivity.this, response.getResultMsg());
									}
								}
							}
						});
			}

		}, 
		null, R.string.cn_ok, R.string.cn_cancel
		
		);

	}

    /**
     * Created once and reused with a new message; touching outside doesn't close it, so it stays
     * until cancelWaitPd runs.
     */
    private void showWaitPd(int resid) {  
        if(mProgressDialog == null) {  
            mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);  
            mProgressDialog.setCanceledOnTouchOutside(false);  
        }  
        mProgressDialog.setMessage(getResources().getString(resid));  
        mProgressDialog.show();  
    }

    private void cancelWaitPd(){
    	if (mProgressDialog != null && mProgressDialog.isShowing()) {  
    		mProgressDialog.dismiss();  
    	}  
    }
		
	/**
	 * Sends the same encoded key as an end time change but with expiry -1; on success CBL marks
	 * the local share record recovered and the activity closes, otherwise it stays open.
	 */
	private void showRecoveryKeyDailog() {
		MsgBoxUtil.ShowConfirmDialog(this, R.string.cn_srda_recovery_key, R.string.cn_srda_confirm_recovery_key,
				
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				showWaitPd(R.string.cn_wait);
				String lockComment = CBL.GetInstance().GetLockComment(mLockAddress);
				int lockType = CBL.GetInstance().GetLockType(mLockAddress);

				long keyExpireTime = -1;				
				int keyOnline = 0;
				if (mShareRecord.mKeyOnlineUse) {
					keyOnline = 1;
				} else {
					keyOnline = 0;
				}

				String md5Mkey = MKeySendEncode
						.remotesendMD5Encode(ShareRecordDetailActivity.this,
								mLockAddress, lockComment, lockType, mShareRecord.mKeyId,
								mShareRecord.mKeyLTK, keyExpireTime, keyOnline);

				MKeySendRequestV2 request = new MKeySendRequestV2(
						GlobalParameter.UserId, mShareRecord.mKeyReceiverId,md5Mkey, mLockAddress);
				AsyncTaskManager.sendServerApiRequest(request,
						new AsyncTaskCallback() {
							@Override
							public void onResponse(ResponseBase resp) {
								cancelWaitPd();
								if (resp == null) {
									Log.e(TAG, "failed to get response");
								} else {
									MKeySendResponseV2 response = (MKeySendResponseV2) resp;
									if (response.getIsSuccess()) {
										CBL.GetInstance().recoveryShareRecordMKey(mLockAddress,mShareRecord.mKeyId);
										MsgBoxUtil.ShowCustomToast(ShareRecordDetailActivity.this, R.string.cn_srda_recovery_success);
										finish();
									} else {
										MsgBoxUtil.ShowCustomToast(ShareRecordDetailActivity.this, response.getResultMsg());
									}
								}
							}
						});
			}

		}, 
		
		null, R.string.cn_ok, R.string.cn_cancel

		);

	}

}
