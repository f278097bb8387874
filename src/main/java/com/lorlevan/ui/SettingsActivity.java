/*
 * Settings screen that attaches one click listener to every row, opening account, security, help
 * and about screens, and fills rows from cached account details in GlobalParameter. A missing real
 * name or email is fetched with requestForExtraInfo, which updates GlobalParameter, the views and
 * the LSTO user record, and can then open the email or ID screen. The version row runs
 * checkUpdate, whose confirm dialog starts downloadNewVersion. The onComplete receiver then
 * matches the finished download by mDownloadRef, checks it with isSignedAsThisApp and offers to
 * install it. Logout clears login state, may notify the server and JPush, closes the lock database
 * and restarts at MainActivity. One lazily created progress dialog, driven by showWaitPd and
 * cancelWaitPd, is shared by all of these flows.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lorlevan.api.GetExtraInfoRequest;
import com.lorlevan.api.GetExtraInfoResponse;
import com.lorlevan.api.GetNewVersionRequest;
import com.lorlevan.api.GetNewVersionResponse;
import com.lorlevan.api.RequestBase;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UserLogoutRequestV2;
import com.lorlevan.api.UserLogoutResponseV2;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.fastUnlock.ActivityFastUnlockSetting;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.M2MStringUtils;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class SettingsActivity extends Activity {
	private static final String TAG = "SettingsActivity";
	
	/**
	 * Stays null until the first showWaitPd call creates it; after that the same dialog is reused
	 * and each flow only changes its message.
	 */
	private ProgressDialog mProgressDialog = null;
	
	private RelativeLayout mFastUnlockRl;
	
	private RelativeLayout mModifyPwdRl;
	private RelativeLayout mLockPatternRl;
	
	private RelativeLayout mEmailRl;
	private TextView mShowEmail;
	private RelativeLayout mPhoneRl;
	private TextView mShowPhone;
	private RelativeLayout mIdInfoRl;
	private TextView mShowName;
	
	private RelativeLayout mHelpFeedbackRl;
	private RelativeLayout mAboutUsRl;
	
	private RelativeLayout mVersionCodeRl;
	private TextView mVersionCode;
	private ImageView mNewVersionIndicator;
	private Button mExit;
	private LinearLayout mBack;
		
	/**
	 * Single listener for every row registered in initWidget; it dispatches on the clicked view's
	 * id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.settingsBack:
				SettingsActivity.this.onBackPressed();
				break;
			case R.id.settingsModifyPwdRl:
				SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, ModifyAccountPwdActivity.class));
				break;
			case R.id.settingsLockPatternRl:
				SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, ModifyLockPatternActivity.class));
				break;
			case R.id.settingsFastUnlockRl:
				SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, ActivityFastUnlockSetting.class));
				break;
			case R.id.settingsEmailRl:
				// A non-null cached email skips the server fetch, even if it is empty; only null
				// triggers requestForExtraInfo(1), which opens the email screen once the response
				// arrives.
				if(GlobalParameter.bindedEmail!=null)
					toBindEmailActivity();
				else
					requestForExtraInfo(1);
				break;
			case R.id.settingsPhoneRl:
					// The phone row always opens the bind screen directly; request code 230 pairs
					// with result code 231 in onActivityResult.
					Intent intent = new Intent(getApplicationContext(),
							BindPhoneActivity.class);
					startActivityForResult(intent,
							230);
				break;
			case R.id.settingsIDRl:
				// Both the real name and the ID number must be cached to skip the fetch; if either
				// is null, requestForExtraInfo(2) fetches first and then opens the ID screen.
				if(GlobalParameter.realName!=null && GlobalParameter.idCardNum!=null)
					toUserIdInfoActivity();
				else 
					requestForExtraInfo(2);
				break;
			case R.id.settingsHelpFeedbackRl:
				SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, HelpFeedbackActivity.class));
				break;
			case R.id.settingsAboutUsRl:
				SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, AboutUsActivity.class));
				break;
			case R.id.settingsVersionCodeRl:
				// Without a network a toast is shown and checkUpdate is never called, so no wait
				// dialog appears.
				if(!NetWork.isNetworkAvailable(SettingsActivity.this)) {
					MsgBoxUtil.ShowCustomToast(SettingsActivity.this, R.string.cn_network_open);
					break;
				}
				checkUpdate();
				break;
			case R.id.settingsExit:
				showExitConfirmDialog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Id returned by DownloadManager.enqueue, 0 until a download is enqueued; onComplete ignores
	 * completion broadcasts carrying any other id.
	 */
	private long mDownloadRef = 0;
	/**
	 * Set in downloadNewVersion and read in onComplete to query the finished download's row.
	 */
	private DownloadManager mDM = null;
	/**
	 * Registered by downloadNewVersion just before enqueueing; it unregisters itself on the first
	 * broadcast whose id matches, so each download yields at most one install prompt.
	 */
	private BroadcastReceiver onComplete = new BroadcastReceiver() { 
		public void onReceive(final Context ctxt, Intent intent) { 
			long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1); 
			if(mDownloadRef == ref) { 
				//在广播中取出下载任务的id 
				ctxt.unregisterReceiver(onComplete);
				DownloadManager.Query query = new DownloadManager.Query(); 
				query.setFilterById(ref); 
				// Reads the local file path of the finished row; if the cursor is null or has no
				// row, localFile stays null and the signature check below rejects it.
				Cursor c = mDM.query(query); 
				String localFile = null;
				if(c != null) {
					try {
						if(c.moveToFirst()) {
							int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
							localFile = c.getString(columnIndex);
						}
					} finally {
						c.close();
					}
				}
				final String apk_file = localFile;
				// The file is offered for installation only when its package name and signer set
				// match the installed app; otherwise the wait dialog is dismissed and the flow
				// ends with a log entry.
				if(!isSignedAsThisApp(ctxt, apk_file)) {
					Log.e(TAG, "downloaded package does not match the installed application");
					cancelWaitPd();
					return;
				}
				DialogInterface.OnClickListener install = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent install = new Intent(Intent.ACTION_VIEW);
						install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						install.setDataAndType(Uri.parse("file://" + new File(apk_file).toString()),
								"application/vnd.android.package-archive");
						ctxt.startActivity(install);
					}
				};
				cancelWaitPd();
				MsgBoxUtil.ShowConfirmDialog(ctxt, R.string.cn_fm_check_update,
						R.string.cn_fm_download_install,install); 
			} 
		} 
	};
	
	/**
	 * Clears this user's JPush tags: any message it receives calls setTags with an empty TreeSet,
	 * and the callback only logs whether code 0 came back. The activity is held through a
	 * WeakReference, so a queued message does not keep it alive.
	 */
	private static class SetNullTagHandler extends Handler {
		WeakReference<SettingsActivity> mControlActivityRef;
		
		SetNullTagHandler(SettingsActivity activity){
			mControlActivityRef = new WeakReference<SettingsActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SettingsActivity mRef = mControlActivityRef.get();
			Set<String> mNullTag = new TreeSet<String>();
			Log.d("SettingsActivity", "JPushInterface.setTags");
			JPushInterface.setTags(mRef, mNullTag, new TagAliasCallback(){
				@Override
				public void gotResult(int code, String alias, Set<String> tags) {
					switch (code) {
					case 0:
						Log.i(TAG, "set Null tags success");
						break;
					default:
						Log.e(TAG, "set Null tags failed, code = " + code);
						break;
					}
				}
			});
		}
	}
	/**
	 * Receives the message the logout dialog posts when JPush reports a live connection.
	 */
	private Handler mSetNullTagHandler = new SetNullTagHandler(this);

	/**
	 * Binds views, attaches the shared listener and fills rows from GlobalParameter caches; it has
	 * to run after setContentView, as onCreate does.
	 */
	private void initWidget() {
		mBack = (LinearLayout) findViewById(R.id.settingsBack);
		mFastUnlockRl = (RelativeLayout) findViewById(R.id.settingsFastUnlockRl);
		mModifyPwdRl = (RelativeLayout) findViewById(R.id.settingsModifyPwdRl);
		mLockPatternRl = (RelativeLayout) findViewById(R.id.settingsLockPatternRl);
		
		mEmailRl = (RelativeLayout)findViewById(R.id.settingsEmailRl);
		mShowEmail =(TextView)findViewById(R.id.settingsEmailShow);
		mPhoneRl = (RelativeLayout)findViewById(R.id.settingsPhoneRl);
		mShowPhone = (TextView)findViewById(R.id.settingsPhoneShow);
		mIdInfoRl = (RelativeLayout)findViewById(R.id.settingsIDRl);
		mShowName = (TextView)findViewById(R.id.settingsIDShow);
		
		mHelpFeedbackRl = (RelativeLayout) findViewById(R.id.settingsHelpFeedbackRl);
		mAboutUsRl = (RelativeLayout) findViewById(R.id.settingsAboutUsRl);
		mVersionCodeRl = (RelativeLayout) findViewById(R.id.settingsVersionCodeRl);
		mVersionCode = (TextView) findViewById(R.id.settingsVersionCodeText);
		mNewVersionIndicator = (ImageView)findViewById(R.id.settingsVersionCodeIndicator);
		mExit = (Button) findViewById(R.id.settingsExit);
		
		mBack.setOnClickListener(mOnClickListener);
		mFastUnlockRl.setOnClickListener(mOnClickListener);
		mModifyPwdRl.setOnClickListener(mOnClickListener);
		mLockPatternRl.setOnClickListener(mOnClickListener);
		
		mEmailRl.setOnClickListener(mOnClickListener);
		mPhoneRl.setOnClickListener(mOnClickListener);
		mIdInfoRl.setOnClickListener(mOnClickListener);
		
		mHelpFeedbackRl.setOnClickListener(mOnClickListener);
		mAboutUsRl.setOnClickListener(mOnClickListener);
		mVersionCodeRl.setOnClickListener(mOnClickListener);
		mExit.setOnClickListener(mOnClickListener);
		
		//Check if there is a new application version to be downloaded and display hint information
		if(GlobalParameter.Appinfo_Latest_VCode > GlobalParameter.Appinfo_Current_VCode)
			mNewVersionIndicator.setVisibility(View.VISIBLE);
		mVersionCode.setText("Ver. "+GlobalParameter.Appinfo_Current_Version);
		
		// A non-empty cached real name shows the set label; otherwise, when online, a silent fetch
		// (mode 0: no wait dialog, no navigation) fills it in when the response arrives.
		if(GlobalParameter.realName!=null && !GlobalParameter.realName.isEmpty()){
			mShowName.setText(R.string.cn_sa_set);
		}else if(NetWork.isNetworkAvailable(SettingsActivity.this)) {
			requestForExtraInfo(0);
		}
		
		// This check is separate from the name check, so when both the name and the email are
		// missing, two silent fetches are sent.
		if(GlobalParameter.bindedEmail!=null && !GlobalParameter.bindedEmail.isEmpty()){
			
			mShowEmail.setText(M2MStringUtils.hidePartialEmail(GlobalParameter.bindedEmail));
		} else if(NetWork.isNetworkAvailable(SettingsActivity.this)) {
			requestForExtraInfo(0);
		}
		
		// The phone has no fetch of its own here; it is filled from the cache or by a fetch
		// started for the name or email.
		if(GlobalParameter.bindedPhone!=null && !GlobalParameter.bindedPhone.isEmpty()){
			mShowPhone.setText(GlobalParameter.bindedPhone);
		}
		// only user type 0 may change the account password
		if(GlobalParameter.UserType!=0){
			mModifyPwdRl.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initWidget();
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Request 190 serves both the bind and the unbind email screens. A null extra leaves the
		// label unchanged, an empty one shows not bound, and any other value is shown through
		// hidePartialEmail.
		if (requestCode == 190 && resultCode == 191) {
			// check if email is binded
			String binded_email = data.getStringExtra("userinfo_binded_email");
			if(binded_email != null) {
				if(binded_email.isEmpty()) {
						mShowEmail.setText(R.string.cn_sa_not_bind);
				} else {
					mShowEmail.setText(M2MStringUtils.hidePartialEmail(binded_email));
				}
			}
		} else if(requestCode == 180 && resultCode == 181) {
			String realname = data.getStringExtra("userinfo_realname");
			if(realname != null && !realname.isEmpty()) {
					mShowName.setText(R.string.cn_sa_set);
			} else {
				mShowName.setText(R.string.cn_sa_not_set);
			}
		}else if (requestCode == 230 && resultCode == 231) {
			mShowPhone.setText(GlobalParameter.bindedPhone);
		}
	}

	/**
	 * Logout confirm dialog; the cancel action is null, so declining only closes the dialog.
	 */
	private void showExitConfirmDialog() {
		MsgBoxUtil.ShowConfirmDialog(this, R.string.cn_exit_login, R.string.cn_fm_exit_confirm_msg, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Server logout and JPush tag clearing are tried only when online; the
						// logout response is only logged and does not hold up the local logout
						// below.
						if(NetWork.isNetworkAvailable(SettingsActivity.this)){
							String strMobileId = getJPushRegId();
							UserLogoutRequestV2 request = new UserLogoutRequestV2(
									GlobalParameter.UserId, strMobileId);
							AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
								@Override
								public void onResponse(ResponseBase resp) {
									if(resp == null) {
										Log.e(TAG, "user logout to server failed to get response");
									} else {
										UserLogoutResponseV2 response = (UserLogoutResponseV2) resp;
										if(!response.getIsSuccess()){
											Log.e(TAG, "user logout to server failed");
										}
									}
								}
							});					
							// Tags are cleared through mSetNullTagHandler only while JPush reports
							// a connection.
							if(JPushInterface.getConnectionState(SettingsActivity.this) == true){
								mSetNullTagHandler.sendEmptyMessage(0);
							} else {
								Log.e(TAG, "no network or jpush disconnect, so cannot set null tags for this user");
							}
						}
						// success everytime, return login activity
						GlobalParameter.LoginState = false;
						// The stored user record is marked logged out and keeps the current user
						// id, but only when LSTO has an instance.
						if(LSTO.GetInstance()!=null){
							STOData.UserInfo userInfo = LSTO.GetInstance().getUserInfo();
							userInfo.userLoginState = false;
							userInfo.UserId = GlobalParameter.UserId;
							LSTO.GetInstance().setUserInfo(userInfo);
						}
						
						// Pending lock data is uploaded only when Need_UploadLocks is set; this
						// call comes before auto upload is stopped and the database is closed.
						if(GlobalParameter.Need_UploadLocks){
							//Need to upload
							CBL.GetInstance().uploadDevicesToServer();
						}
						CBL.GetInstance().autoUploadLockStop();
						CBL.GetInstance().CloseDatabase();
						Intent intent = new Intent();
						intent.setClass(SettingsActivity.this,MainActivity.class);
						intent.putExtra("last_login_username", GlobalParameter.UserName);
						// CLEAR_TASK together with NEW_TASK removes this activity and the rest of
						// the back stack, so Back cannot return to settings after logout; the user
						// name travels along as last_login_username.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
				},
				null,
				R.string.cn_ok, R.string.cn_cancel);
	}
	
	/**
	 * Shows the wait dialog and asks the server for the latest version of this package; the
	 * callback stores the result in GlobalParameter and compares version codes.
	 */
	private void checkUpdate() {
		showWaitPd(R.string.cn_fm_checking_newversion);
		
		GetNewVersionRequest request = new GetNewVersionRequest(GlobalParameter.Appinfo_Package_Name);
		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				// SSL stays as BaseApplication set it from debug mode
				if(GlobalParameter.IS_DEBUG_MODE)
					RequestBase.enableSSL(false);
				else
					RequestBase.enableSSL(true);
				
				// The dialog is dismissed before any result handling, so a null or failed response
				// leaves no dialog on screen.
				cancelWaitPd();
				
				if(resp == null) {
					Log.e(TAG, "failed to get response");
				} else {
					GetNewVersionResponse response = (GetNewVersionResponse) resp;
					if(response.getIsSuccess()){
						GetNewVersionResponse.AppInfo mAppInfo = response.getAppInfo();
						// The latest-version globals are overwritten on every successful response,
						// which also feeds the indicator test in initWidget the next time the
						// screen opens.
						GlobalParameter.Appinfo_Latest_VCode = mAppInfo.mVersionCode;
						GlobalParameter.Appinfo_Latest_VName = mAppInfo.mVersionName;
						GlobalParameter.Appinfo_Latest_Size = mAppInfo.mFileSize;
						GlobalParameter.Appinfo_Latest_Link = mAppInfo.mLink;
						GlobalParameter.Appinfo_Latest_Desc = mAppInfo.desc;
						
						//Check if there is a new application version
						if(GlobalParameter.Appinfo_Latest_VCode > GlobalParameter.Appinfo_Current_VCode){
							// Each part is added only when known: the version name, then a size
							// line, a blank line, then the description.
							String message = "";
							if(GlobalParameter.Appinfo_Latest_VName != null) {
								message += getResources().getString(R.string.cn_fm_check_update_version);
								message += GlobalParameter.Appinfo_Latest_VName + "\n";
							}
							// Sizes use integer division by powers of 1000: 350000 becomes 350k
							// and 2500000 becomes 2M. A size of exactly 1000000, or of 0 or less,
							// adds no size line.
							if(GlobalParameter.Appinfo_Latest_Size > 0 && GlobalParameter.Appinfo_Latest_Size < 1000000) {
								message += getResources().getString(R.string.cn_fm_check_update_size);
								message += GlobalParameter.Appinfo_Latest_Size/1000 + "k\n";
							} else if(GlobalParameter.Appinfo_Latest_Size > 1000000) {
								message += getResources().getString(R.string.cn_fm_check_update_size);
								message += GlobalParameter.Appinfo_Latest_Size/1000000 + "M\n";
							}
							message += "\n";
							if(GlobalParameter.Appinfo_Latest_Desc != null){
								message += getResources().getString(R.string.cn_fm_check_update_desc);
								message += "\n" + GlobalParameter.Appinfo_Latest_Desc;
							}
							// Confirming switches the wait dialog to the downloading message and
							// calls downloadNewVersion with the link, using the version name as
							// the file name.
							MsgBoxUtil.ShowConfirmDialog(SettingsActivity.this, R.string.cn_fm_check_update,
									message,
									new DialogInterface.OnClickListener() {
							            @Override
							            public void onClick(DialogInterface dialog, int which) {
											showWaitPd(R.string.cn_fm_downloading_newversion);
											downloadNewVersion(SettingsActivity.this,
													GlobalParameter.Appinfo_Latest_Link,
													GlobalParameter.Appinfo_Latest_VName,
													GlobalParameter.Appinfo_Latest_Size);
							            }
							        },
									null, R.string.cn_ok, R.string.cn_cancel);
						} else {
							// Reached when the server's version code is not higher than the
							// running one.
							MsgBoxUtil.ShowCustomToast(SettingsActivity.this, R.string.cn_fm_already_latest_version);
						}
					}else{
						Log.e(TAG, "get failed");
					}
				}
			}
		});
	}
	
	/**
	 * Download the given url into the public downloads folder; installing is offered when done
	 * @return false if the download provider is disabled
	 */
	private boolean downloadNewVersion(Context context,String str_url,String filename,long filesize){
		// The do/while(false) lets the disabled-provider case break out to the single return.
		boolean result = false;
		do{
			int state = context.getPackageManager().getApplicationEnabledSetting
					("com.android.providers.downloads");
			// States 2, 3 and 4 from getApplicationEnabledSetting are treated as the download
			// provider being off; an alert is shown, and neither the receiver nor a download is
			// set up.
			if(2==state || 4==state || 3==state) {
				MsgBoxUtil.ShowAlert(context,R.string.cn_tip,R.string.cn_fm_download_disable);
				result = false;
				break;
			}
			
			// The receiver is registered before enqueueing, so a completion that arrives quickly
			// is not missed.
			context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    		mDM = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    		Uri uri = Uri.parse(str_url);
    		DownloadManager.Request request = new DownloadManager.Request(uri);    		
    		request.setDescription("Downloading...").setTitle(filename);
    		// The file lands in the public Downloads folder under the version name; onComplete
    		// reads the real path back from the DownloadManager row rather than rebuilding it.
    		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
    		request.setVisibleInDownloadsUi(true) ;
    		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  
    		// Keeping this id lets onComplete pick out this download among all completion
    		// broadcasts.
    		mDownloadRef = mDM.enqueue(request);
    		MsgBoxUtil.ShowCustomToast(context,R.string.cn_fm_downloading_newversion);
    		result = true;
		}while(false);
		return result;
	}
	
	/**
	 * Returns true only when the archive at apkPath parses, has signatures, declares this app's
	 * package name, and has the same signer set as the installed app. A null path, an unreadable
	 * archive or a failed lookup all return false.
	 */
	private boolean isSignedAsThisApp(Context context, String apkPath) {
		if(apkPath == null)
			return false;
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if(archive == null || archive.signatures == null || archive.signatures.length == 0)
			return false;
		if(!context.getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if(installed.signatures == null || installed.signatures.length == 0)
				return false;
			// Comparing HashSets ignores signer order; two single-signer packages match only when
			// their signatures are equal.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Creates the dialog once, so that touches outside it cannot dismiss it; a call while it is
	 * already shown just replaces the message.
	 */
	private void showWaitPd(int resid){
		if( mProgressDialog==null){
			mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(getResources().getString(resid));
		mProgressDialog.show();
	}
	
	/**
	 * Does nothing if the dialog was never created or is already hidden, so callbacks can call it
	 * on every path.
	 */
	private void cancelWaitPd(){
		if( mProgressDialog != null && mProgressDialog.isShowing() ){
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Prefers the id stored in LSTO; if that is empty, asks JPush and stores a non-empty answer
	 * for next time. Returns null when LSTO has no instance, and can return null or empty if JPush
	 * has no id yet.
	 */
	private String getJPushRegId(){
		String jpush_regid = null;		
		if(LSTO.GetInstance()!=null){
			STOData.JPushRegId regid = LSTO.GetInstance().getJPushRegId();
			jpush_regid = regid.jpush_regid;
			if(null==jpush_regid || jpush_regid.isEmpty()){
				jpush_regid = JPushInterface.getRegistrationID(this);
				if(null!=jpush_regid && !jpush_regid.isEmpty()){
					regid.jpush_regid = jpush_regid;
					LSTO.GetInstance().setJPushRegId(regid);
				}		
			}
		}
		
		return jpush_regid;
	}
	
	/**
	 * Mode 0 refreshes silently; modes 1 and 2 show the wait dialog and, after the response, open
	 * the email or ID screen respectively.
	 */
	private void requestForExtraInfo(final int toactivity) {
		if(toactivity != 0)
			showWaitPd(R.string.cn_uia_request_server);
		GetExtraInfoRequest extrainfo_request = new GetExtraInfoRequest(GlobalParameter.UserId);
		AsyncTaskManager.sendServerApiRequest(extrainfo_request, new AsyncTaskCallback() {
			@Override
			public void onResponse(ResponseBase resp) {
				cancelWaitPd();
				
				if(resp == null) {
					Log.e(TAG, "failed to get response");
				} else {
					GetExtraInfoResponse get_extrainfo_resp = (GetExtraInfoResponse) resp;
					boolean isSuccess = get_extrainfo_resp.getIsSuccess();
					if(isSuccess) {
						// All four globals are overwritten, even with null or empty values, but
						// only non-empty fields update the views and the stored LSTO record.
						GlobalParameter.realName = get_extrainfo_resp.getRealName();
						GlobalParameter.idCardNum = get_extrainfo_resp.getIdCardNum();
						GlobalParameter.bindedEmail = get_extrainfo_resp.getBindedEmail();
						GlobalParameter.bindedPhone = get_extrainfo_resp.getBindedPhone();
						if(GlobalParameter.realName!=null && !GlobalParameter.realName.isEmpty()){
							mShowName.setText(R.string.cn_sa_set);
							if(LSTO.GetInstance()!=null){
								STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
								userinfo.extrainfoRealName = GlobalParameter.realName;
								userinfo.extrainfoIdNum = GlobalParameter.idCardNum;
								LSTO.GetInstance().setUserInfo(userinfo);
							}
						}
						if(GlobalParameter.bindedEmail!=null && !GlobalParameter.bindedEmail.isEmpty()){
							mShowEmail.setText(M2MStringUtils.hidePartialEmail(GlobalParameter.bindedEmail));							
							if(LSTO.GetInstance()!=null){
								STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
								userinfo.extrainfoEmail = GlobalParameter.bindedEmail;
								LSTO.GetInstance().setUserInfo(userinfo);
							}
						}
						if(GlobalParameter.bindedPhone!=null && !GlobalParameter.bindedPhone.isEmpty()){
							mShowPhone.setText(GlobalParameter.bindedPhone);
							// cache the bound phone in the stored user info
							if(LSTO.GetInstance()!=null){
								STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
								userinfo.extrainfoPhone = GlobalParameter.bindedPhone;
								LSTO.GetInstance().setUserInfo(userinfo);
							}
						}
					} else {
						MsgBoxUtil.ShowCustomToast(SettingsActivity.this, get_extrainfo_resp.getResultMsg());
					}
				}
				
				// Navigation happens even after a null or failed response, so the opened screen
				// sees whatever the globals then hold.
				if(toactivity == 1) {
					toBindEmailActivity();
				} else if(toactivity == 2) {
					toUserIdInfoActivity();
				}
			}
		});
	}
	
	/**
	 * A non-empty bound email opens the unbind screen with that email; null or empty opens the
	 * bind screen. Both use request code 190, which onActivityResult handles the same way.
	 */
	private void toBindEmailActivity(){
		if(GlobalParameter.bindedEmail != null && !GlobalParameter.bindedEmail.isEmpty()) {
			Intent intent = new Intent(SettingsActivity.this, UnbindEmailActivity.class);
			intent.putExtra("userinfo_binded_email", GlobalParameter.bindedEmail);
			startActivityForResult(intent, 190);
		} else {
			Intent intent = new Intent(SettingsActivity.this, BindEmailActivity.class);
			startActivityForResult(intent, 190);
		}
	}
	
	/**
	 * Request code 180 pairs with result code 181 in onActivityResult.
	 */
	private void toUserIdInfoActivity(){
		Intent intent = new Intent(SettingsActivity.this, UserIdInfoActivity.class);
		startActivityForResult(intent, 180);
	}
	
}
