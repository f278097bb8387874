/*
 * Lets the lock owner hand one stored mKey of the lock to each phone number in a receiver list,
 * through a server request per receiver. onCreate checks that the local database holds 20 regular
 * mKeys for the lock; if it does not, it wipes the local keys and share records and drives the BLE
 * controller through a reset and then repeated mKeyRequest calls, answered one by one in
 * onMKeyReceivedHandle until the count reaches 20. Receivers come from typed input or from a
 * contact pick and land in two parallel lists that ShareKeyAdapter also displays. Confirming sends
 * keys one at a time: sendMKeytoServerByOrder starts a request, and its callback saves the record
 * and calls it again for the next index, so sendmKeyOrder, sendShareRecord and the two lists are
 * shared between them.
 */
package com.lorlevan.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lorlevan.adapter.SelectPhoneListAdapter;
import com.lorlevan.adapter.ShareKeyAdapter;
import com.lorlevan.api.MKeySendRequestV2;
import com.lorlevan.api.MKeySendResponseV2;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.FormatCheck;
import com.lorlevan.utils.GetContactPhones;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MKeySendEncode;
import com.lorlevan.utils.MKeyShareRecord;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.SKey;
import com.lorlevan.utils.SetListViewHeight;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ShareKeyActivity extends ILockShortCtrlParentActivity {
	private static final String TAG="ShareKeyActivity";
	
	private LinearLayout mBack;
	private RelativeLayout mAuthTypeRl;
	private TextView mAuthEnd;
	private TextView mOnlineMsg;
	private ImageView mOnlineSwitcher;
	private ImageView mOnlineExplain;
	private TextView mReceiverPhone;
	private ImageView mPhoneSelect;
	private ImageView mPhoneAdd;
	private Button mConfirmAuth;
	
	private ListView mListView;
	
	/**
	 * Expiry applied to every key of the next send batch: 0 means permanent, otherwise seconds
	 * since the epoch as set by showSelectTimeDialog.
	 */
	private long mKeyExpiryTime=0;
	/**
	 * Toggled by the switcher and read only when a record is filled in sendMKeytoServerByOrder, so
	 * a change affects keys sent afterwards.
	 */
	private boolean mOnlineUse=true;
	
	private ShareKeyAdapter mAdapter;
	
	/**
	 * Parallel to mReceiverNameList: index i in both lists describes the same receiver, and every
	 * add or remove must touch both and be followed by notifyDataSetChanged, since the adapter
	 * holds these same list objects.
	 */
	private List<String> mReceiverPhoneList;
	private List<String> mReceiverNameList;
	
	private String mLockAddress;
	private ProgressDialog mProgressDialog=null;
	/**
	 * Count of regular mKeys known for this lock; 20 is the complete set that adding receivers and
	 * the refill loop both test for.
	 */
	private int mKeyNum=0;
	/**
	 * Key id that onMKeyReceivedHandle treats as a failed key delivery instead of a real key.
	 */
	private final int MKEY_ERROR=255;
	
	/**
	 * Binds the layout views and routes every clickable view through the single mOnClickListener,
	 * which dispatches by view id.
	 */
	private void widgetInit(){
		mBack=(LinearLayout)findViewById(R.id.sharekeyBack);
		mAuthTypeRl=(RelativeLayout)findViewById(R.id.sharekeyAuthTypeRl);
		mAuthEnd=(TextView)findViewById(R.id.sharekeyAuthEnd);
		mOnlineMsg=(TextView)findViewById(R.id.sharekeyOnlineText);
		mOnlineSwitcher=(ImageView)findViewById(R.id.sharekeyOnlineSwitcher);
		mOnlineExplain=(ImageView)findViewById(R.id.sharekeyOnlineTip);
		mReceiverPhone=(TextView)findViewById(R.id.sharekeyReceiverPhone);
		mPhoneSelect=(ImageView)findViewById(R.id.sharekeyReceiverSelect);
		mPhoneAdd=(ImageView)findViewById(R.id.sharekeyReceiverAdd);
		mListView=(ListView)findViewById(R.id.sharekeyListView);
		mConfirmAuth=(Button)findViewById(R.id.sharekeyConfirAuth);
		
		SetListViewHeight.setListViewHeight(mListView);
				
		mBack.setOnClickListener(mOnClickListener);
		mOnlineSwitcher.setOnClickListener(mOnClickListener);
		mOnlineExplain.setOnClickListener(mOnClickListener);
		mAuthTypeRl.setOnClickListener(mOnClickListener);
		mPhoneAdd.setOnClickListener(mOnClickListener);
		mPhoneSelect.setOnClickListener(mOnClickListener);
		mConfirmAuth.setOnClickListener(mOnClickListener);
	}
	
	private View.OnClickListener mOnClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.sharekeyBack:
				onBackPressed();
				break;
			case R.id.sharekeyAuthTypeRl:
				ShowAuthTypeDialog(); 
				break;
			case R.id.sharekeyOnlineTip:
				MsgBoxUtil.ShowAlert(ShareKeyActivity.this, R.string.cn_tip, R.string.cn_ska_onlineuse_explain, true);
				break;
			// Flips the flag and swaps the label and icon together, so the UI always shows the
			// mode that the next send will use.
			case R.id.sharekeyOnlineSwitcher:
				if(mOnlineUse){
					mOnlineUse=false;
					mOnlineMsg.setText(R.string.cn_ska_offlineuse);
					mOnlineSwitcher.setImageResource(R.drawable.ic_off);
				}else{
					mOnlineUse=true;
					mOnlineMsg.setText(R.string.cn_ska_onlineuse);
					mOnlineSwitcher.setImageResource(R.drawable.ic_on);
				}
				break;
			case R.id.sharekeyReceiverAdd:
				//receivers can only be added once the lock has exactly 20 mKeys, otherwise mKeys need to be added first
				if(mKeyNum!=20){
					showAddmKeyDialog();
				}else{
					// Spaces are stripped here, so the duplicate checks and the format check see the
					// same number.
					String strRecevierPhone=mReceiverPhone.getText().toString().trim().replace(" ", "");
					//check this receiver get mkey before
					if(checkHaveSendThisReceiver(strRecevierPhone)){
						MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_have_send_recevier);
						return;
					}
					//同一个用户不能在present list中存在两次
					if(mReceiverPhoneList.size()>0 && mReceiverPhoneList.contains(strRecevierPhone)){
						MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_have_add_this_phone);
						return;
					}
					
					// Each pending receiver will use one unassigned key, so the list may not grow
					// past the unused count; with 3 unused keys and 3 receivers already listed, a
					// fourth is refused.
					if(unusedmKeyNum<=mReceiverPhoneList.size()){
						MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_no_unused_mkey);
						return;
					}
					if(FormatCheck.isPhoneNumFormat(strRecevierPhone)){
						mReceiverPhoneList.add(strRecevierPhone);
						// A name left by a contact pick is attached to this number and then
						// cleared so it is not reused; otherwise an empty name keeps the two lists
						// the same length.
						if(!mContactName.isEmpty()){
							mReceiverNameList.add(mContactName);
							mContactName="";
						}else{
							mReceiverNameList.add("");
						}
						mAdapter.notifyDataSetChanged();
						
						SetListViewHeight.setListViewHeight(mListView);
	
						mReceiverPhone.setText(null);
						// Only the background changes to show the list is ready; the button stays
						// clickable in every state and its own checks guard the send.
						mConfirmAuth.setBackgroundResource(R.color.backgrdColor_lightgreen);
					}else{
						MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_format_phone_num);
					}
				}
				
				break;
			case R.id.sharekeyReceiverSelect:
				// Request code 160 is what onActivityResult matches to recognise the contact pick.
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("vnd.android.cursor.dir/contact");
				startActivityForResult(intent,160);
				break;
			case R.id.sharekeyConfirAuth:
				if(mReceiverPhoneList.size()==0||mReceiverNameList.size()==0){
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_add_receiver_toshare);
					return ;	
				}
				
				if(!NetWork.isNetworkAvailable(ShareKeyActivity.this)){
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_network_open);	
					return ;
				}
				
				// sendMKeytoServerByOrder reads both lists with the same index, so a length
				// mismatch would pair names with the wrong numbers.
				if(mReceiverNameList.size()!=mReceiverPhoneList.size()){
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_input_receiver_name);	
					return ;
				}
				
				// Empty names are allowed only after the user confirms; sendMKeytoServerByOrder
				// then uses the phone number as the key comment.
				boolean hsEmptyName=false;
				for(String strname : mReceiverNameList){
					if(strname.isEmpty()){
						hsEmptyName=true;
						break;
					}
				}
				
				if(hsEmptyName){
					MsgBoxUtil.ShowConfirmDialog(ShareKeyActivity.this, R.string.cn_tip, R.string.cn_ska_receiver_comment_empty, 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The batch always restarts at index 0, because the failure
									// paths remove the receivers already served from the front of
									// the lists.
									sendmKeyOrder=0;
									sendMKeytoServerByOrder(sendmKeyOrder);
								}
							}, 
							null, R.string.cn_yes, R.string.cn_no);
				}else{
					sendmKeyOrder=0;
					sendMKeytoServerByOrder(sendmKeyOrder);
				}
				break;
			}
		}
	};
	
	/**
	 * Discards the local key set and share records, including assigned ones, and refills from
	 * zero. If the lock is connected, the reset command goes out now; otherwise it connects first
	 * and onLockConnectedHandle sends the reset. onMKeyResetHandle then starts the key requests.
	 */
	private void needResetAddmKey(){
		CBL.GetInstance().mKeyReset(mM2MLock.getAddress());
		CBL.GetInstance().resetMKeyShareRecord(mM2MLock.getAddress());
		mKeyNum=0;
		if(M2MBLEController.getController().isLockConnected()){
			showWaitPd(R.string.cn_mkma_adding_mkey);
			M2MBLEController.getController().mKeyReset();
		}else{
			showWaitPd(R.string.cn_slock_connecting);
			M2MBLEController.getController().setLock(mM2MLock);
			M2MBLEController.getController().lockConnect();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_key);
		widgetInit();
		// The lists must exist before the adapter is built, because the adapter keeps references
		// to these same objects.
		mReceiverPhoneList=new ArrayList<String>();
		mReceiverNameList=new ArrayList<String>();
		if(getIntent()!=null){
			mLockAddress=getIntent().getStringExtra("device_address");
			// A missing address stops setup before the adapter is attached and before the key
			// count is checked.
			if(mLockAddress==null||mLockAddress.isEmpty()){
				Log.e(TAG,"lock address is null");
				return;
			}
		}else{
			Log.e(TAG,"getIntent is null");
		}
		
		if(mAdapter==null){
			mAdapter=new ShareKeyAdapter(this, mReceiverPhoneList, mReceiverNameList, mListener, mEditTextListener);
		}
		mListView.setAdapter(mAdapter);
		
		/*
		 * Before send mKey to manager, first we need to check if the mKeys of this lock is absorted into the share record provider.
		 * We must make sure the mKey num is 20. 
		 * If not, send commend to lock
		 */
		List<SKey> mkeyList=CBL.GetInstance().GetRegularMKeyList(mM2MLock.getAddress());

		// For example, 12 stored keys make mKeyNum 12, so needResetAddmKey drops all 12 and the
		// lock is asked for a fresh set of 20.
		mKeyNum=mkeyList.size();
		if(mKeyNum!=20){
			needResetAddmKey();
		}
		
		// Counts share records not yet given to anyone; this count caps how many receivers can be
		// queued.
		List<MKeyShareRecord> tmplist=CBL.GetInstance().getMKeyShareRecordList(mM2MLock.getAddress());
		for (MKeyShareRecord record : tmplist){
			if(!record.mKeyAssigned){
				unusedmKeyNum++;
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
	 * Display name of the last picked contact, held until it is paired with a phone number and
	 * then reset to empty.
	 */
	private String mContactName="";
	
	/**
	 * GetContactPhones fills ret with the contact's name and returns the contact's numbers.
	 * Exactly one number is added directly after the duplicate checks. Several numbers open a
	 * picker that reuses mContactName, and no numbers only shows a toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 160&& resultCode == RESULT_OK) {
			Uri contactData = data.getData();
			StringBuilder ret=new StringBuilder();
			
			ArrayList<String> phoneNumList=GetContactPhones.getContactPhone(this, contactData, ret);
			
			mContactName=ret.toString();
			
			if(phoneNumList==null){
				Log.d(TAG,"get phone num list null");
			}else if(phoneNumList.size()==0){
				MsgBoxUtil.ShowCustomToast(this, R.string.cn_mkma_no_phonenum);
			}else if(phoneNumList.size()==1){
				String phone=phoneNumList.get(0);
				// Spaces are removed so the number compares equal to typed numbers, which are
				// stored without spaces.
				if(phone.contains(" ")){
					phone=phone.replace(" ", "");
				}
				if(checkHaveSendThisReceiver(phone)){
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_have_send_recevier);
					return;
				}
				
				if(mReceiverPhoneList.size()>0 && mReceiverPhoneList.contains(phone)){
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_have_add_this_phone);
					return;
				}
				
				mReceiverPhoneList.add(phone);
				mReceiverNameList.add(mContactName);
				mAdapter.notifyDataSetChanged();
				
				SetListViewHeight.setListViewHeight(mListView);
				
				mConfirmAuth.setBackgroundResource(R.color.backgrdColor_lightgreen);
				mContactName="";
			}else if(phoneNumList.size() > 1) {
				showSelectPhoneDialog(phoneNumList);
			}
		}
	}
	
	private RadioGroup allotRadioGroup;
	private RadioButton radioBtnPermanence;
	/**
	 * A permanent choice sets the expiry to 0 right away; any other choice opens the date and time
	 * picker, which sets the expiry itself.
	 */
	private void ShowAuthTypeDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
		View selectKeyTypeView=getLayoutInflater().inflate(R.layout.view_select_mkeytype, null);
		alertDialogBuilder.setView(selectKeyTypeView);
		alertDialogBuilder.setTitle(R.string.cn_ska_auth_type);
		
		allotRadioGroup=(RadioGroup)selectKeyTypeView.findViewById(R.id.allot_radio_group);
		radioBtnPermanence = (RadioButton)selectKeyTypeView.findViewById(R.id.radio_button_permanence);

		alertDialogBuilder.setNegativeButton(R.string.cn_cancel, null);
		alertDialogBuilder.setPositiveButton(R.string.cn_ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean no_expiry=false;
				
				if (allotRadioGroup.getCheckedRadioButtonId() == radioBtnPermanence.getId()) {
					no_expiry=true;
				}
				
				if(no_expiry){
					mKeyExpiryTime=0;
  					dialog.dismiss();
					mAuthEnd.setText(R.string.cn_ska_autytype_permanent);
				}else{
					dialog.dismiss();
					showSelectTimeDialog();
				}
			}
			
		});
		
		alertDialogBuilder.create().show();
	}
	
	private DatePicker datepicker;
	/**
	 * Builds a yyyy-MM-dd HH:mm:ss string from the pickers and parses it in the device time zone.
	 * The fields are not zero-padded, which SimpleDateFormat still parses because each number is
	 * bounded by a separator.
	 */
	private void showSelectTimeDialog() 
	{
		LayoutInflater inflater=getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
		View editView = inflater.inflate(R.layout.timetest, null);
		builder.setView(editView);
		datepicker= (DatePicker) editView.findViewById(R.id.datepicker);
		final TimePicker timepicker=(TimePicker)editView.findViewById(R.id.timepicker);
		timepicker.setIs24HourView(true);  
		builder.setNegativeButton(R.string.cn_cancel, null);
		builder.setPositiveButton(R.string.cn_ok,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						int setYear = datepicker.getYear();
						int setMonth = datepicker.getMonth();
						// DatePicker months start at 0, hence the +1 when the string is built
						// below.
						int setDayOfYear = datepicker.getDayOfMonth();
						
						timepicker.clearFocus();
						int setHour = timepicker.getCurrentHour();
						int setMinite = timepicker.getCurrentMinute();
						
						String time=setYear+"-"+(setMonth+1)+"-"+setDayOfYear+" "+setHour+":"+setMinite+":"+"00";
						try {
							SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							long unixtime=formatter.parse(time).getTime();
							long currentTime=System.currentTimeMillis();
							// Past times are rejected and the previous expiry and label stay
							// unchanged.
							if(unixtime>currentTime){
								// Stored in seconds to match the share time, which is also
								// milliseconds divided by 1000.
								mKeyExpiryTime=unixtime/1000;
								mAuthEnd.setText(getResources().getString(R.string.cn_ska_authtype_temperary)+" "+time);
							}else{
								MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_mkma_time_notvalid);
							}
						} catch (ParseException e) {
							// A parse failure is only logged, leaving the earlier expiry in place.
							e.printStackTrace();
						}
						
					}
				});
		AlertDialog dialog = builder.create();
		// The date picker starts disabled and is enabled again by message 0 through
		// datepickerHandler, which runs on a later pass of the main loop after the dialog is
		// shown. Focus is blocked on both pickers' children so their values change only through
		// the spinner controls.
		datepicker.setEnabled(false);
		dialog.show();
		datepickerHandler.obtainMessage(0).sendToTarget();
		datepicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		timepicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
	}
	
	/**
	 * The dialog is shown before its content view is replaced with the phone list, and its window
	 * is then sized to wrap that content. A tap runs the same space stripping and duplicate checks
	 * as a single-number pick.
	 */
	private void showSelectPhoneDialog(ArrayList<String> phoneNumList) {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.show();
		
		View selectView = LayoutInflater.from(this).inflate(R.layout.dialog_select,null);
		dialog.setContentView(selectView);

		ListView phoneListView = (ListView) selectView.findViewById(R.id.select_listview);
		Button cancelButton = (Button) selectView.findViewById(R.id.select_cancel);
		
		
		SelectPhoneListAdapter adapter = new SelectPhoneListAdapter(this, phoneNumList);
		
		phoneListView.setAdapter(adapter);
		
		phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String phone=phoneNumList.get(position);
				if(phone.contains(" ")){
					phone=phone.replace(" ", "");
				}
				
				if(checkHaveSendThisReceiver(phone)){
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_have_send_recevier);
					return;
				}
				
				if(mReceiverPhoneList.size()>0 && mReceiverPhoneList.contains(phone)){
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_have_add_this_phone);
					return;
				}
				
				mReceiverPhoneList.add(phone);
				mReceiverNameList.add(mContactName);
				mAdapter.notifyDataSetChanged();
				
				SetListViewHeight.setListViewHeight(mListView);

				mConfirmAuth.setBackgroundResource(R.color.backgrdColor_lightgreen);
				
				mContactName="";
				// The dialog closes only when a number is added; a rejected number leaves it open
				// for another choice.
				dialog.cancel();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(layoutParams);
	}
	
    /**
     * Callback the adapter fires with a row position to delete that receiver.
     */
    public interface AdapterListener {
        void onClick(int position);
    }
    
    /**
     * Callback the adapter fires when a receiver's name field is edited, carrying the row
     * position.
     */
    public interface AdapterEditTextListener {
    	void afterTextChanged(int position,Editable s);
    }
    
    private AdapterListener mListener=new AdapterListener(){
		@Override
		public void onClick(int position) {
			// Both lists lose the same index so they stay parallel; the confirm button turns grey
			// again once nothing is left to send.
			mReceiverPhoneList.remove(position);
			mReceiverNameList.remove(position);
			mAdapter.notifyDataSetChanged();
			
			if(mReceiverPhoneList.size()==0|| mReceiverNameList.size()==0){
				mConfirmAuth.setBackgroundResource(R.color.backgrdColor_lightgrey);
			}
			SetListViewHeight.setListViewHeight(mListView);
		}
    };
    
    private AdapterEditTextListener mEditTextListener=new AdapterEditTextListener(){

		@Override
		public void afterTextChanged(int position,Editable s) {
			// Replaces the name at position by removing the old entry and inserting the new text
			// at the same index, which keeps the name list aligned with the phone list.
			if(mReceiverNameList.size()>=position&&mReceiverNameList.get(position)!=null){
				mReceiverNameList.remove(position);
			}
			mReceiverNameList.add(position, s.toString());
		}
    };
    
    /**
     * Enables the date picker when message 0 arrives; it is posted by showSelectTimeDialog.
     */
    private Handler datepickerHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==0){
				datepicker.setEnabled(true);
			}
		}
	};
	
	/**
	 * Re-reads the lock's share records on every call and returns true only when an assigned
	 * record already has this phone number as its receiver id.
	 */
	private boolean checkHaveSendThisReceiver(String receiverPhone){
		List<MKeyShareRecord> tmplist=CBL.GetInstance().getMKeyShareRecordList(mM2MLock.getAddress());
		for(MKeyShareRecord record : tmplist){
			if(record.mKeyAssigned&&record.mKeyReceiverId.equals(receiverPhone)){
				return true;
			}
		}
		return false;
	}
	
	/*
	 * sendmKeyOrder: to indicate the mKey that now is preparing to send
	 */
	private int sendmKeyOrder=0;
	/**
	 * Number of unassigned share records: counted in onCreate, set to 20 after a refill and
	 * decreased by one for each successful send.
	 */
	private int unusedmKeyNum=0;
	/**
	 * Working copy of the record being sent; the server callback reads it to write the final state
	 * to the database.
	 */
	private MKeyShareRecord sendShareRecord=null;
	
	/**
	 * Takes the first unassigned record in the database, copies it, fills in the receiver, expiry
	 * and online mode, encodes the key with MKeySendEncode and sends the request. The success
	 * callback marks that record assigned in the database before recursing, so the next call picks
	 * a different unassigned record.
	 */
	private void sendMKeytoServerByOrder(int order){
		String strPhone=mReceiverPhoneList.get(order);
		String strName=mReceiverNameList.get(order);
		if(strName.isEmpty()){
			// An empty name falls back to the phone number, so the record's comment is never
			// blank.
			strName=strPhone;
		}
		long shareTime=System.currentTimeMillis()/1000;
		
		/*
		 * get the mKey that haven't been shared, and to share !
		 */
		List<MKeyShareRecord> tmplist=CBL.GetInstance().getMKeyShareRecordList(mM2MLock.getAddress());
		sendShareRecord=null;
		for(MKeyShareRecord sharerecord : tmplist){
			if(!sharerecord.mKeyAssigned){
				// The copy is edited here, and the database changes only in the success branch, so
				// a failed send leaves the stored record unassigned.
				sendShareRecord=new MKeyShareRecord(sharerecord.mKeyId, sharerecord.mKeyLTK, sharerecord.mKeyComment, 
						sharerecord.mKeyAuthend, sharerecord.mKeyAssigned, sharerecord.mKeyOnlineUse,
						sharerecord.mKeyReceiverId, sharerecord.mKeyShareTime);
				break;
			}
		}
		// This happens only if no unassigned record exists; the wait dialog has not been shown yet
		// at this point.
		if(sendShareRecord==null){
			Log.e(TAG, "something wrong with the sendsharerecord!!");
			return;
		}
		sendShareRecord.mKeyComment=strName;
		sendShareRecord.mKeyReceiverId=strPhone;
		sendShareRecord.mKeyShareTime=shareTime;
		sendShareRecord.mKeyAuthend=mKeyExpiryTime;
		sendShareRecord.mKeyOnlineUse=mOnlineUse;
				
		showWaitPd(getResources().getString(R.string.cn_ska_sending_to_receiver)+strName+"("+strPhone+")");
		String lockComment=CBL.GetInstance().GetLockComment(mLockAddress);
		int lockType=CBL.GetInstance().GetLockType(mLockAddress);
		
		// The online flag is encoded as 1 or 0 for the key payload.
		int keyOnline=sendShareRecord.mKeyOnlineUse?1:0;
		String md5Mkey=MKeySendEncode.remotesendMD5Encode(this, mLockAddress, lockComment, lockType, sendShareRecord.mKeyId, 
				sendShareRecord.mKeyLTK, mKeyExpiryTime, keyOnline);
		
		MKeySendRequestV2 request=new MKeySendRequestV2(GlobalParameter.UserId, sendShareRecord.mKeyReceiverId, md5Mkey, mLockAddress);
		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback(){
			@Override
			public void onResponse(ResponseBase resp) {
				cancelWaitPd();
				
				// A null response is treated as a timeout. Receivers before sendmKeyOrder were
				// already served, so they are removed from the front; with 4 receivers failing at
				// order 2, entries 0 and 1 go and the failed one becomes entry 0.
				if(resp==null){
					Log.e(TAG,"SendMKey failed to get response");
					//delete the list part that has been sent
					for(int i=0;i<sendmKeyOrder;i++){
						mReceiverNameList.remove(0);
						mReceiverPhoneList.remove(0);
						mAdapter.notifyDataSetChanged();
					}
					SetListViewHeight.setListViewHeight(mListView);
					MsgBoxUtil.ShowAlert(ShareKeyActivity.this, R.string.cn_timeout, R.string.cn_ska_send_part_failed);
					return ;
				}
				
				MKeySendResponseV2 response=(MKeySendResponseV2)resp;
				
				if(response.getIsSuccess()){
					//update current record first
					sendShareRecord.mKeyAssigned=true;
					sendShareRecord.mKeyOnlineUse=mOnlineUse;
					//update database
					CBL.GetInstance().updateShareRecordAssignState(mLockAddress, sendShareRecord.mKeyId, sendShareRecord.mKeyAssigned);
					CBL.GetInstance().updateShareRecordAuthend(mLockAddress, sendShareRecord.mKeyId, mKeyExpiryTime);
					CBL.GetInstance().updateShareRecordReceiverID(mLockAddress, sendShareRecord.mKeyId, sendShareRecord.mKeyReceiverId);
					CBL.GetInstance().updateShareRecordComment(mLockAddress, sendShareRecord.mKeyId, sendShareRecord.mKeyComment);
					CBL.GetInstance().updateShareRecordShareTime(mLockAddress, sendShareRecord.mKeyId, sendShareRecord.mKeyShareTime);
					CBL.GetInstance().updateShareRecordOnline(mLockAddress, sendShareRecord.mKeyId, sendShareRecord.mKeyOnlineUse);
					unusedmKeyNum--;
					//if already send to all
					if(sendmKeyOrder<mReceiverPhoneList.size()-1){
						sendmKeyOrder++;
						sendMKeytoServerByOrder(sendmKeyOrder);
					}else if(sendmKeyOrder==mReceiverPhoneList.size()-1){
						mReceiverNameList.clear();
						mReceiverPhoneList.clear();
						mAdapter.notifyDataSetChanged();
						SetListViewHeight.setListViewHeight(mListView);
						
						MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, R.string.cn_ska_send_finish);
					}
				}else{
					// The server's message is shown, then the receivers already served are removed
					// so that confirming again resends only the failed and remaining ones.
					MsgBoxUtil.ShowCustomToast(ShareKeyActivity.this, response.getResultMsg());
					//delete the list part that has been sent
					for(int i=0;i<sendmKeyOrder;i++){
						mReceiverNameList.remove(0);
						mReceiverPhoneList.remove(0);
					}
					mAdapter.notifyDataSetChanged();
					SetListViewHeight.setListViewHeight(mListView);
					
					MsgBoxUtil.ShowAlert(ShareKeyActivity.this, R.string.cn_tip, R.string.cn_ska_send_part_failed);
				}
		
			}});
	}
	
	/**
	 * Both overloads lazily create one shared progress dialog and only change its message, so
	 * nested waits replace the text instead of stacking dialogs.
	 */
	private void showWaitPd(int resId){
		if(mProgressDialog==null){
			mProgressDialog=new ProgressDialog(this, R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(resId));
		mProgressDialog.show();
	}
	
	private void showWaitPd(String msg){
		if(mProgressDialog==null){
			mProgressDialog=new ProgressDialog(this, R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}
	
	/**
	 * Dismisses only when the dialog exists and is showing, so extra calls do nothing.
	 */
	private void cancelWaitPd(){
		if(mProgressDialog!=null&&mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Asks for confirmation before needResetAddmKey, which erases all local keys and share records
	 * for the lock.
	 */
	private void showAddmKeyDialog(){
		MsgBoxUtil.ShowConfirmDialog(this, R.string.cn_tip, R.string.cn_ska_need_add_mkey, 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						needResetAddmKey();
					}
				}, 
				null, R.string.cn_ok, R.string.cn_cancel);
	}

	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onUserPasswordApplyHandle(boolean)
	 */
	@Override
	protected void onUserPasswordApplyHandle(boolean result) {}
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onTimeSyncedHandle()
	 */
	@Override
	protected void onTimeSyncedHandle() {}
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onNoActionDisconnectHandle()
	 */
	@Override
	protected void onNoActionDisconnectHandle() { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyResetHandle()
	 */
	@Override
	protected void onMKeyResetHandle() {
		// Runs after the lock confirms the reset: the count restarts at 0 and the first key is
		// requested, and each reply to that request comes back through onMKeyReceivedHandle.
		mKeyNum=0;
		showWaitPd(R.string.cn_mkma_adding_mkey);
		M2MBLEController.getController().mKeyRequest(0L);
	}
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyReclaimedHandle(int)
	 */
	@Override
	protected void onMKeyReclaimedHandle(int mkeyId) { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyReceivedHandle(int, java.lang.String)
	 */
	@Override
	protected void onMKeyReceivedHandle(int mkey_id, String mkey_bytes) {
		// Stores each valid key as a regular key plus an unassigned share record unless the id
		// already exists, then counts it. While fewer than 20 keys are counted, another key is
		// requested; at 20 the loop stops.
		if(mkey_id!=MKEY_ERROR){
			SKey new_skey = new SKey(mkey_id, mkey_bytes, "unused");
			if(CBL.GetInstance()==null){
				Log.e(TAG,"NewMKeyHandle mKey feedback get Couchbase null");
				return;
			}else{
				if(!CBL.GetInstance().MKeyExists(mkey_id, mM2MLock.getAddress())){
					CBL.GetInstance().AddRegularMKey(new_skey, mM2MLock.getAddress(), 0L);
					//add to key share provider database if doesn't exit before
					MKeyShareRecord record=new MKeyShareRecord(new_skey, 0L, false, false, "", 0L);
					CBL.GetInstance().addMKeyShareRecord(mM2MLock.getAddress(), record);
				}
			
				mKeyNum++;
				// For example, receiving the 19th key makes mKeyNum 19 and triggers another
				// request; the 20th key makes it 20, so the wait dialog closes and all 20 keys
				// count as unused.
				if(mKeyNum<20){	//keep adding mKeys untill we have 20
					M2MBLEController.getController().mKeyRequest(0L);
				}else{
					cancelWaitPd();
					unusedmKeyNum=20;
					mKeyNum=20;
				}
			}
		}else{
			cancelWaitPd();
			//exception
			if(mKeyNum!=20){
				mKeyNum=0;
				CBL.GetInstance().mKeyReset(mM2MLock.getAddress());
				CBL.GetInstance().resetMKeyShareRecord(mM2MLock.getAddress());
				MsgBoxUtil.ShowAlert(ShareKeyActivity.this, R.string.cn_tip, R.string.cn_ska_add_mkey_fail);
			}
		}
	}
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onMKeyErrorHandle(com.norrira.stcontrol.M2MBLEController.mKeyError)
	 */
	@Override
	protected void onMKeyErrorHandle(M2MBLEController.mKeyError error) { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLogReadTimeoutHandle()
	 */
	@Override
	protected void onLogReadTimeoutHandle() { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLogReadHandle(java.util.List)
	 */
	@Override
	protected void onLogReadHandle(List<M2MLog> logs) { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockStateChangedHandle()
	 */
	@Override
	protected void onLockStateChangedHandle() { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockConnectedHandle(boolean)
	 */
	@Override
	protected void onLockConnectedHandle(boolean isConnected) {
		// Continues the refill that needResetAddmKey began by connecting: once connected and still
		// short of 20 keys, the reset is sent, and onMKeyResetHandle follows it.
		if(isConnected){
			MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connect_success);
			if(mKeyNum!=20){
				showWaitPd(R.string.cn_mkma_adding_mkey);
				M2MBLEController.getController().mKeyReset();
			}
		}else{
			MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_slock_connect_fail_wait);
		}
	}
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockConnTimeoutHandle()
	 */
	@Override
	protected void onLockConnTimeoutHandle() { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onFingerprintResetHandle(int, int)
	 */
	@Override
	protected void onFingerprintResetHandle(int result, int code) { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onFingerprintDelHandle(int, int)
	 */
	@Override
	protected void onFingerprintDelHandle(int result, int code) {}
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onFingerprintAddHandle(int, int, int)
	 */
	@Override
	protected void onFingerprintAddHandle(int result, int code, int data) {}
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onDeviceOutofRangeHandle()
	 */
	@Override
	protected void onDeviceOutofRangeHandle() {}
	
	/*
	 * (non-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onAdminPasswdModifiedHandle()
	 */
	@Override
	protected void onAdminPasswdModifiedHandle() { }
	
	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onLockReconnecting()
	 */
	@Override
	protected void onLockReconnecting() { 
		// Only informs the user; the refill state is left as it was while the controller
		// reconnects.
		MsgBoxUtil.ShowCustomToast(this, R.string.cn_slock_connecting);
	}

	/*
	 * (none-Javadoc)
	 * @see com.lorlevan.ui.ILockShortCtrlParentActivity#onBluetoothDisabledHandle()
	 */
	@Override
	protected void onBluetoothDisabledHandle() { }
}
