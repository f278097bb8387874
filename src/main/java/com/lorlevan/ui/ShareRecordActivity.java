/*
 * Lists the keys that were handed out for one lock address and lets the owner take all of them
 * back. onCreate reads the address from the launching intent, and onResume reloads the assigned
 * share records from CBL into mShareRecordList. Tapping a row opens ShareRecordDetailActivity with
 * that record's fields. After a network check and a confirmation, the reset button starts
 * RecoveryKeyHandler, which sends one server request per record and posts the next message only
 * from each response, so records go out strictly one after another. The lock callbacks inherited
 * from the parent class reset the stored keys in CBL or refill them over BLE.
 */
package com.lorlevan.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.adapter.ShareRecordAdapter;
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
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.SKey;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShareRecordActivity extends ILockShortCtrlParentActivity {
	private static final String TAG = "ShareRecordActivity";
	
	private LinearLayout mBack;
	private TextView mReset;
	private ListView mListView;
	private ShareRecordAdapter mAdapter;
	/**
	 * Holds only records whose mKeyAssigned is true. The adapter wraps this same object, so it is
	 * cleared and refilled in place rather than replaced.
	 */
	private List<MKeyShareRecord> mShareRecordList;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Static, so RecoveryKeyHandler reads it directly. Every onCreate that has an intent
	 * overwrites it, with null when the extra is absent.
	 */
	private static String mLockAddress;

	
	private void widgetInit() {
		mBack = (LinearLayout)findViewById(R.id.sharerecordBack);
		mReset = (TextView)findViewById(R.id.sharerecordReset);
		mListView = (ListView)findViewById(R.id.sharerecordListView);
		
		mBack.setOnClickListener(mOnClickListener);
		mReset.setOnClickListener(mOnClickListener);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Position indexes mShareRecordList directly, which matches the rows because the
				// adapter was built on this list.
				MKeyShareRecord shareRecord = mShareRecordList.get(position);
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("sharerecord_keyid", shareRecord.mKeyId);
				bundle.putString("sharerecord_keyltk", shareRecord.mKeyLTK);
				bundle.putString("sharerecord_key_comment", shareRecord.mKeyComment);
				bundle.putBoolean("sharerecord_key_assigned", shareRecord.mKeyAssigned);
				bundle.putLong("sharerecord_key_authend", shareRecord.mKeyAuthend);
				bundle.putBoolean("sharerecord_key_online", shareRecord.mKeyOnlineUse);
				bundle.putString("sharerecord_key_receiverid", shareRecord.mKeyReceiverId);
				bundle.putLong("sharerecord_key_sharetime", shareRecord.mKeyShareTime);
				// The detail screen receives the lock address in the same bundle as the key
				// fields.
				bundle.putString("device_address", mLockAddress);				
				intent.putExtra("sharerecord_info", bundle);
				intent.setClass(ShareRecordActivity.this, ShareRecordDetailActivity.class);
				startActivity(intent);
			}
			
		});
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_record);
		
		widgetInit();
		
		// Created here, filled by onResume, and read by row clicks and the recovery loop.
		mShareRecordList = new ArrayList<MKeyShareRecord>();
		if(getIntent() != null){
			mLockAddress = getIntent().getStringExtra("device_address");
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener(){

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sharerecordBack:
				onBackPressed();
				break;
			case R.id.sharerecordReset:
				// Each recovered key needs a server request, so without a network the confirmation
				// is never offered.
				if(!NetWork.isNetworkAvailable(ShareRecordActivity.this)){
					MsgBoxUtil.ShowCustomToast(ShareRecordActivity.this, R.string.cn_network_open);
				}else{
					showConfirmResetDialog();
				}
				break;
			}
			
		}
		
	};
    
	protected void onResume() {
		super.onResume();
		
		// With no address the list keeps its previous contents, which are empty on first display.
		if(mLockAddress!=null&&!mLockAddress.isEmpty()){
			List<MKeyShareRecord> recordlist = CBL.GetInstance().getMKeyShareRecordList(mLockAddress);
			// Cleared before refilling, so returning from the detail screen does not duplicate
			// rows.
			mShareRecordList.clear();
			for(MKeyShareRecord record : recordlist){
				// Unassigned records, such as those onMKeyReceivedHandle stores with assigned
				// false, are left out.
				if(record.mKeyAssigned){
					long expireTime = record.mKeyAuthend;
					long currentTime = System.currentTimeMillis()/1000;
					mShareRecordList.add(record);
				}
			}
		}
		// The adapter is built once on the first resume. Later resumes only notify it, since the
		// list object stays the same.
		if(mAdapter==null){
			mAdapter = new ShareRecordAdapter(this, mShareRecordList);
			mListView.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void showConfirmResetDialog(){
		MsgBoxUtil.ShowConfirmDialog(this, R.string.cn_reset_authorize, 
				R.string.cn_sra_reset_authorize, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showWaitPd(R.string.cn_reset_wait);
						
						// The count is taken once here, and the handler stops at index sharedSize
						// - 1. For example, 3 records are sent at nowNumber 0, 1 and 2, and the
						// dialog closes after the third response. With 0 records nothing is sent
						// and the dialog closes at once.
						sharedSize = mShareRecordList.size();
						if(sharedSize>0){
							recoveredSize = 0;
							nowNumber = 0;
							
							mRecoveryKeyHandler.sendEmptyMessage(0);
						}else{
							cancelWaitPd();
						}
					}
				}, null, R.string.cn_ok, R.string.cn_cancel);
	}
	
	private void showWaitPd(int resID) {
		// The dialog is created once and reused; later calls only change its message.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);// 點擊螢幕時，不能取消對話盒
		}
		mProgressDialog.setMessage(getResources().getString(resID));
		mProgressDialog.show();
	}
	
	private void cancelWaitPd() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	protected void onUserPasswordApplyHandle(boolean isSuccess) {

		
	}

	protected void onTimeSyncedHandle() {

		
	}

	protected void onNoActionDisconnectHandle() {

		
	}

	protected void onMKeyResetHandle() {
		if (CBL.GetInstance() == null) {
			Log.e(TAG, "Delete mKey feedback get Couchbase null");
		} else {
			// Resetting the counter lets the receive loop fetch up to 20 keys again.
			mKeyNum=0;
			CBL.GetInstance().mKeyReset(mM2MLock.getAddress());
			CBL.GetInstance().resetMKeyShareRecord(mM2MLock.getAddress());
			// Starts a request chain in which each onMKeyReceivedHandle call asks for the next
			// key.
			M2MBLEController.getController().mKeyRequest(0L);
		}
	}

	protected void onMKeyReclaimedHandle(int id) {

		
	}

	protected void onMKeyReceivedHandle(int mkey_id, String mkey_bytes) {
		// Id 0xFF is not stored, and no further key is requested.
		if (mkey_id != 0xFF) {
			SKey new_skey = new SKey(mkey_id, mkey_bytes, "unused");
			if (CBL.GetInstance() == null) {
				Log.e(TAG, "NewMKeyHandle mKey feedback get Couchbase null");
				// Without a database, the lock state is requested instead of another key.
				M2MBLEController.getController().lockStateRequest();
			} else {
				// Only unseen ids are stored, but a key that already exists still counts toward
				// mKeyNum.
				if(!CBL.GetInstance().MKeyExists(mkey_id, mM2MLock.getAddress())){
					CBL.GetInstance().AddRegularMKey(new_skey, mM2MLock.getAddress(), 0L);
					MKeyShareRecord record = new MKeyShareRecord(new_skey, 0L, false, false, "", 0L);
					CBL.GetInstance().addMKeyShareRecord(mM2MLock.getAddress(), record);
				}
				// Starting from 0 after a reset, keys 1 to 19 each trigger another request. The
				// 20th brings mKeyNum to 20 and ends the chain, so 20 keys are received in all.
				mKeyNum++;
				if(mKeyNum<20){
					M2MBLEController.getController().mKeyRequest(0L);
				}else{
					mKeyNum=20;
				}
			}
		}

	}

	protected void onMKeyErrorHandle(M2MBLEController.mKeyError error) {


	}
	private final int MKEY_ERROR=0xFF;
	
	protected void onLogReadTimeoutHandle() {

		
	}

	protected void onLogReadHandle(List<M2MLog> log_list) {


	}

	protected void onLockStateChangedHandle() {

	}

	/**
	 * A successful connection gives a short toast; a failure gives an alert that must be
	 * dismissed.
	 */
	protected void onLockConnectedHandle(boolean isConnected) {
		if(isConnected){
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connect_success);
		}else{
			MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait);
		}
	}
	
	
	protected void onLockReconnecting(){
		MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connecting);
	}
	protected void onLockConnTimeoutHandle() {

		
	}
	protected void onBluetoothDisabledHandle() {
    	
    }


@Override
protected void onFingerprintResetHandle(int status, int type_successCnt) {
	
}


@Override
protected void onFingerprintDelHandle(int errorCount, int errorCode) {
	
}


@Override
protected void onFingerprintAddHandle(int errorCount, int errorCode, int keyType) {
	
}


@Override
protected void onDeviceOutofRangeHandle() {
	
}


@Override
protected void onAdminPasswdModifiedHandle() {
	
}
/**
 * Progress of the recovery loop. nowNumber is the index of the record currently in flight, and
 * recoveredSize counts the requests the server accepted.
 */
private int sharedSize=0;
private int recoveredSize=0;
private int nowNumber=0;
/**
 * Counts the keys received since the last onMKeyResetHandle.
 */
private int mKeyNum=0;
/**
 * The handler holds the activity only through a WeakReference.
 */
private Handler mRecoveryKeyHandler = new RecoveryKeyHandler(this);

// Sends the shared keys back one by one, each message handling the record at nowNumber
private static class RecoveryKeyHandler extends Handler{
	WeakReference<ShareRecordActivity> mControlActivityRef;
	
	RecoveryKeyHandler(ShareRecordActivity activity){
		mControlActivityRef = new WeakReference<ShareRecordActivity>(activity);
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		
		final ShareRecordActivity mRef = mControlActivityRef.get();
		
		// The record is fetched by index, so the list must stay unchanged while the chain runs. It
		// is cleared only after the last response.
		final MKeyShareRecord record = mRef.mShareRecordList.get(mRef.nowNumber);
		String lockComment = CBL.GetInstance().GetLockComment(mM2MLock.getAddress());
		int lockType = CBL.GetInstance().GetLockType(mM2MLock.getAddress());
		// Every recovered key is encoded with these fixed expiry and online values.
		long keyExpireTime = -1;
		int keyOnline = 0;		
		String md5Mkey = MKeySendEncode.remotesendMD5Encode(mRef, mM2MLock.getAddress(), lockComment, lockType, record.mKeyId, record.mKeyLTK, keyExpireTime, keyOnline);
		MKeySendRequestV2 request = new MKeySendRequestV2(GlobalParameter.UserId, record.mKeyReceiverId, md5Mkey, mLockAddress);
		// The next message is posted only from this callback, so at most one request is
		// outstanding at a time.
		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
			
			@Override
			public void onResponse(ResponseBase resp) {
				
				// A null response is only logged and the loop still advances, so one failed
				// request does not stop the remaining records.
				if(resp == null){
					Log.e(TAG, "failed to get response");
				}else{
					MKeySendResponseV2 response = (MKeySendResponseV2)resp;
					// On success the record is marked recovered in CBL and counted. On failure the
					// server's message is shown as a toast.
					if(response.getIsSuccess()){
						CBL.GetInstance().recoveryShareRecordMKey(mLockAddress, record.mKeyId);
						mRef.recoveredSize++;
					}else{
						String error = response.getResultMsg();
						MsgBoxUtil.ShowCustomToast(mRef, error);
					}
				}

				// After the last index the dialog closes and the list is emptied on screen;
				// otherwise the index advances and the next record is sent.
				if(mRef.nowNumber == mRef.sharedSize - 1){
					mRef.cancelWaitPd();
					mRef.mShareRecordList.clear();
					mRef.mAdapter.notifyDataSetChanged();
				}else{
					mRef.nowNumber++;
					mRef.mRecoveryKeyHandler.sendEmptyMessage(0);
				}

			}
		});
	}
}


}
