/*
 * Shows one push message passed in a Bundle. For messages whose extra data has notifyType "2", it
 * also fetches pending mkeys from the server and stores them in the CBL lock database. onCreate
 * rebuilds a JPushMessageInfo from the bundle, and setMsgInfo fills the title, summary and date
 * from the deserialized extra map, calling receivemKey when the type matches. receivemKey decrypts
 * each returned key with the user's stored remote-send key, splits it into lock fields, and then
 * adds, replaces or deletes the matching lock. The delete button reports result code 221 to the
 * caller and closes the screen.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.api.MKeyReceiveRequestV2;
import com.lorlevan.api.MKeyReceiveResponseV2;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.SLock;
import com.lorlevan.utils.SecureMessage;
import com.lorlevan.utils.SerializableInterface;

import java.util.HashMap;
import java.util.List;

public class MessageDetailActivity extends Activity {
	private static final String TAG = "TestActivity";

	private LinearLayout mBack;
	private ImageButton mDelete;
	private TextView mTitle;
	private TextView mMsgContent;
	private TextView mReleaseTime;
	
	private STOData.JPushMessageInfo mMsgInfo;
	private ProgressDialog mProgressDialog;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.msgDetailBack:
				onBackPressed();
				break;
				
			case R.id.msgDetailDelete:
				// Deletion is reported only from the positive-button listener; cancel just leaves
				// the dialog.
				MsgBoxUtil.ShowConfirmDialog(MessageDetailActivity.this, 
						R.string.cn_confirm_delete, 
						R.string.cn_mda_confirm_delete_msg, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MessageDetailActivity.this,MessageOfKeyStateActivity.class);
								// Result code 221 alone signals the delete; the intent carries no
								// extras.
								MessageDetailActivity.this.setResult(221, intent);
								finish();
							}
						}, 
						null, 
						R.string.cn_ok, 
						R.string.cn_cancel);
				break;
				
			default:
				break;
			}
		}
	};
	
	private void initWidget() {
		mBack        = (LinearLayout)findViewById(R.id.msgDetailBack);
		mDelete      = (ImageButton)findViewById(R.id.msgDetailDelete);
		mTitle       = (TextView)findViewById(R.id.msgDetailTitle);
		mMsgContent  = (TextView)findViewById(R.id.msgDetailContent);
		mReleaseTime = (TextView)findViewById(R.id.msgDetailTime);
		
		mBack.setOnClickListener(mOnClickListener);
		mDelete.setOnClickListener(mOnClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messagedetail);
		
		initWidget();
		
		if(getIntent() != null) {
			Bundle bundle = getIntent().getBundleExtra("jpush_message_info");
			// Without the bundle the screen shows only its layout defaults, and mMsgInfo stays
			// null.
			if (bundle == null) {
				Log.e(TAG, "get bundle null");
				return;
			}
			
			mMsgInfo = new STOData.JPushMessageInfo();
			
			mMsgInfo.haveread = bundle.getInt("jpush_msginfo_haveread");
			mMsgInfo.msgtype = bundle.getInt("jpush_msginfo_msgtype"); 
			mMsgInfo.title = bundle.getString("jpush_msginfo_title");
			mMsgInfo.messagealert = bundle.getString("jpush_msginfo_messagealert");
			mMsgInfo.extra = bundle.getByteArray("jpush_msginfo_extra");
			mMsgInfo.contenttype = bundle.getString("jpush_msginfo_contenttype");
			mMsgInfo.richpushpath = bundle.getString("jpush_msginfo_richpushpath");
			mMsgInfo.msgid = bundle.getString("jpush_msginfo_msgid");
			mMsgInfo.notificationid = bundle.getInt("jpush_msginfo_notificationid");
			mMsgInfo.richpushres = bundle.getString("jpush_msginfo_richpushres");
			//update ui with current msginfo
			setMsgInfo(mMsgInfo);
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

	/**
	 * Each view is set only when its value is present, so missing fields leave the layout text as
	 * it is.
	 */
	private void setMsgInfo(STOData.JPushMessageInfo msgInfo) {
		if (msgInfo.messagealert != null) {
			mTitle.setText(msgInfo.messagealert);
		}
		if (msgInfo.extra != null) {
			HashMap<String, String> map = SerializableInterface.deserialize(msgInfo.extra);
			if  (map.containsKey("summary")) {
				String summary = map.get("summary");
				mMsgContent.setText(summary);
			}
			if (map.containsKey("createTime")) {
				String createTime = map.get("createTime");
				// Only the first 11 characters of the creation time are shown.
				mReleaseTime.setText(createTime.substring(0, 11));
			}

			if (map.containsKey("notifyType")) {
				String notifyType =  map.get("notifyType");
				//notify type "2" carries mkeys to receive
				if (notifyType.equals("2")) {
					// With no network the user gets a toast and no key request is sent; reopening
					// the message tries again.
					if(!NetWork.isNetworkAvailable(this)) {
						MsgBoxUtil.ShowCustomToast(this, R.string.cn_network_open);
						return;
					}
					receivemKey();
				}
			}
		}
	}
	
	private void receivemKey() {
		// The dialog stays up until the response callback dismisses it, and it cannot be closed by
		// touching outside.
		showWaitPd(R.string.cn_fk_receiving_mkey);
		
		MKeyReceiveRequestV2 request = new MKeyReceiveRequestV2(GlobalParameter.UserId);
		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				MessageDetailActivity.this.cancelWaitPd();
				
				if (resp == null)
					Log.e(TAG, "mkey receive failed to get response");
				else {
					MKeyReceiveResponseV2 response = (MKeyReceiveResponseV2)resp;
					if (response.getIsSuccess()) {
						List<String> encryptedmkey_list = response.getMKeyList();
						// A null or empty list means the server has no keys waiting for this user.
						if  (encryptedmkey_list == null || encryptedmkey_list.size() == 0) {
							MsgBoxUtil.ShowCustomToast(MessageDetailActivity.this, R.string.cn_fk_no_unreceived_mkey);
							return;
						}
												
						if (LSTO.GetInstance() == null) {
							MsgBoxUtil.ShowCustomToast(MessageDetailActivity.this, R.string.cn_fk_decrypt_mkey_failed);
							return;
						}
						
						// Every key in the list is decrypted with this one per-user remote-send
						// key.
						STOData.EncrptKey encryptKey = LSTO.GetInstance().getEncrptyKey(GlobalParameter.UserId);
						String decryptKey = encryptKey.mKeyRemoteSend; 
						if (decryptKey == null || decryptKey.isEmpty()) {
							MsgBoxUtil.ShowCustomToast(MessageDetailActivity.this, R.string.cn_fk_decrypt_mkey_failed);
							return;
						}
												
						for (String encryptedmkey:encryptedmkey_list) {
							// A key that fails to decrypt produces a toast, and the loop goes on
							// with the next key.
							String decryptedmkey = SecureMessage.mKeyDecryptNew(decryptKey, encryptedmkey);
							if (decryptedmkey == null || decryptedmkey.isEmpty()) 
								MsgBoxUtil.ShowCustomToast(MessageDetailActivity.this, R.string.cn_fk_decrypt_mkey_failed);
							else
							{
								// Fields are separated by '^': 0 comment, 1 lock id, 2 key bytes
								// as hex, 3 mkey id, 4 expiry timestamp, 5 lock type, 6 online
								// flag.
								String[] lock_info = decryptedmkey.split("\\^");
								String  lock_comment             = lock_info[0];
								String lock_id = lock_info[1];
								long   decrpted_timestmp_end   = Long.parseLong(lock_info[4]);
								int decrpted_lock_type   = Integer.parseInt(lock_info[5]);
								int decrpted_mkey_id     = Integer.parseInt(lock_info[3]);
								byte[]  decrpted_mkey          = SecureMessage.hexStringToByteArray(lock_info[2]);
								int decrpted_online		=  Integer.parseInt(lock_info[6]);
								
								if (CBL.GetInstance().LockExists(lock_id)) {
									SLock oldmKey = CBL.GetInstance().getLock(lock_id);
									
									// An expiry of -1 revokes the key, so the stored lock is
									// deleted and nothing is added.
									if (decrpted_timestmp_end == -1) {
										//delete old mkey
										CBL.GetInstance().DeleteLock(lock_id, true);
										continue;
									}
									
									// The lock is replaced only when the expiry changed. For
									// example, a stored expiry of 1000 and a received 2000 means
									// delete, then add; a received 1000 leaves the stored lock
									// untouched.
									long oldExpireTime = CBL.GetInstance().GetMKeyExpireTime(oldmKey.mUsermKey, lock_id);
									if (decrpted_timestmp_end != oldExpireTime) {
										//del old mkey, then create new one
										CBL.GetInstance().DeleteLock(lock_id, true);
										CBL.GetInstance().AddNewLock(lock_id, decrpted_lock_type, decrpted_mkey_id, lock_comment, decrpted_mkey, 0, decrpted_timestmp_end, "",decrpted_online);
									} 
								} else if (decrpted_timestmp_end != -1) {
									// A toast is shown only for locks that were not stored before;
									// a revoked key for such a lock is skipped. Replacements and
									// deletions stay silent, and one toast may appear per new lock
									// in the list.
									CBL.GetInstance().AddNewLock(lock_id, decrpted_lock_type, decrpted_mkey_id, lock_comment, decrpted_mkey, 0, decrpted_timestmp_end, "",decrpted_online);
									
									MsgBoxUtil.ShowCustomToast(MessageDetailActivity.this, R.string.cn_fk_receive_mkey_success);
								}
							}
						}
					} else {
						// On a server failure the server's own result message is shown.
						MsgBoxUtil.ShowCustomToast(MessageDetailActivity.this, response.getResultMsg());
					}
				}
			}
		});
	}
	
	/**
	 * Unlike the login screen, this always sets the dialog so it cannot be cancelled by touching
	 * outside.
	 */
	private void showWaitPd(int resid) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this,R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		
		mProgressDialog.setMessage(this.getResources().getString(resid));
		mProgressDialog.show();
	}
	
	private void cancelWaitPd() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
