/*
 * Shows the usage log of the current lock and pulls new entries from it over Bluetooth. onCreate
 * loads the entries already stored in CBL for the lock's address into mSLogList, sorts them newest
 * first and binds them to the list view. If the lock is connected it starts a read at once;
 * otherwise a later connect event in onLockConnectedHandle starts it. Each read asks the
 * controller for logs from the latest stored id. onLogReadHandle then turns the returned M2MLog
 * records into SLog entries, saves them in CBL and refreshes the list. The remaining lock event
 * callbacks have empty bodies.
 */
package com.lorlevan.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorlevan.adapter.ReadLogListAdapter;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.LockDescription;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SLog;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReadLogActivity extends ILockShortCtrlParentActivity{	
	/**
	 * Compared with the app_lang string resource in getCmdComment to choose the localized resource
	 * text over the built-in English phrase.
	 */
	private static final String LANG_CN = "Chinese";
	private LinearLayout mBack;
	private ProgressBar mReadProgress;
	private ListView mLogListView;
	
	/**
	 * True from startReadLog until a read result or a timeout arrives; onPause checks it to hide
	 * the progress bar.
	 */
	private boolean mIsLogReading = false;
	
	private ReadLogListAdapter mLogListAdapter;
	/**
	 * Backing list of the adapter: onCreate fills it from storage and onLogReadHandle appends to
	 * it, so each change must be followed by notifyDataSetChanged.
	 */
	private List<SLog> mSLogList;
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.readlogBack:
				ReadLogActivity.this.onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	
	private void widgetInit(){
		mBack = (LinearLayout) findViewById(R.id.readlogBack);
		mReadProgress = (ProgressBar)findViewById(R.id.readlogProgressBar);
		// Hidden until startReadLog shows it.
		mReadProgress.setVisibility(View.INVISIBLE);
		mLogListView = (ListView) findViewById(R.id.readlogLogListView);
		
		mBack.setOnClickListener(mOnClickListener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readlog);
		widgetInit();
		
		mSLogList = new ArrayList<SLog>();
		// mM2MLock comes from the parent class; its address keys the stored logs for this lock.
		List<SLog> tmpsloglist = CBL.GetInstance().GetLogList(mM2MLock.getAddress());
		// A null or empty result leaves the list empty, and the view shows no rows until a read
		// returns.
		if(tmpsloglist != null && !tmpsloglist.isEmpty()){
			for(SLog slog:tmpsloglist){
	    		mSLogList.add(slog);
	    	}
		}
		// Sorted before binding so the first rows hold the highest log ids.
		Collections.sort(mSLogList, new LogComparator());
		
		if(mLogListAdapter == null){
			mLogListAdapter = new ReadLogListAdapter(this, mSLogList);
		}
		mLogListView.setAdapter(mLogListAdapter);
	
		// When not connected, reading waits for onLockConnectedHandle(true).
		if(M2MBLEController.getController().isLockConnected()){
			startReadLog();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Only the progress bar is hidden; mIsLogReading stays true until a result or timeout
		// callback clears it.
		if(mIsLogReading){
			mReadProgress.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onUserPasswordApplyHandle(boolean isSuccess) {
			
	}
	@Override
	protected void onTimeSyncedHandle() {
		
	}
	@Override
	protected void onNoActionDisconnectHandle() {
		
	}
	@Override
	protected void onMKeyResetHandle() {
		
	}
	@Override
	protected void onMKeyReclaimedHandle(int reclaimType) {
		
	}
	
	@Override
	protected void onMKeyReceivedHandle(int keyType, String key) {
		
	}
	@Override
	protected void onMKeyErrorHandle(
			com.norrira.stcontrol.M2MBLEController.mKeyError KeyError) {
		
	}
	@Override
	protected void onLockStateChangedHandle() {
		
	}
	@Override
	protected void onLockConnectedHandle(boolean isConnected) {
		if(isConnected) {
			startReadLog();
		}
		else {
			// The toast text is a fixed string here rather than a resource.
			MsgBoxUtil.ShowCustomToast(ReadLogActivity.this, "未连接设备，无法获取新的使用记录");
		}
	}
	@Override
	protected void onLockConnTimeoutHandle() {
		
	}
	@Override
	protected void onFingerprintResetHandle(int result_code, int cmd1) {
		
	}
	@Override
	protected void onFingerprintDelHandle(int operation_result, int fp_status) {
		
	}
	@Override
	protected void onFingerprintAddHandle(int operation_result, int current_fingerprint_num, int max_fingerprint_num) {
		
	}
	@Override
	protected void onDeviceOutofRangeHandle() {
		
	}
	@Override
	protected void onAdminPasswdModifiedHandle() {
			
	}
	@Override
	protected void onLockReconnecting() {
		
	}
	@Override
	protected void onLogReadTimeoutHandle() {
		// Clears the reading state so the user sees that the read ended; entries already listed
		// stay in place.
		mIsLogReading = false;
		mReadProgress.setVisibility(View.INVISIBLE);
		MsgBoxUtil.ShowCustomToast(ReadLogActivity.this, R.string.cn_timeout);
	}
	@Override
	protected void onLogReadHandle(List<M2MLog> m2mloglist) {
		// Each returned record is both shown and saved to CBL, so the next startReadLog starts
		// from the newest id now kept in storage.
		mIsLogReading = false;
		mReadProgress.setVisibility(View.INVISIBLE);
		for(M2MLog m2mlog:m2mloglist){
			SLog slog = new SLog();
			slog.mLogId = m2mlog.mLogId;
			slog.mkeyId = m2mlog.mKeyId;
			// The description is looked up per key id and lock in getKeyComment.
			slog.mkeyDesc = getKeyComment(m2mlog, mM2MLock.getAddress());
			slog.mTimeStp = m2mlog.mTimeStp;
			// Stored as the numeric code from getCmdID, not as the enum.
			slog.mCmdType = getCmdID(m2mlog.mCmdType);
			
			mSLogList.add(slog);
			CBL.GetInstance().AddLog(slog, mM2MLock.getAddress());
		}
		// Sorting again after appending keeps newest first even when the controller returns
		// records in another order.
		Collections.sort(mSLogList, new LogComparator());
		mLogListAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onBluetoothDisabledHandle() {
		
	}
	private void startReadLog(){
		mReadProgress.setVisibility(View.VISIBLE);
		// The start id is read from storage, so the controller is asked for records from the
		// newest one already saved.
		int startId = (CBL.GetInstance().GetLatestLogID(mM2MLock.getAddress()));
		mIsLogReading = true;
		// The result arrives later through onLogReadHandle or onLogReadTimeoutHandle.
		M2MBLEController.getController().logRead(startId);
	}
	
	// newest log first
	public class LogComparator implements Comparator<SLog>{
		@Override
		public int compare(SLog lhs, SLog rhs) {
			// Example: ids 5 and 9 give compare(5, 9) = 9 - 5 = 4, so the entry with id 9 sorts
			// first.
			return rhs.mLogId-lhs.mLogId;
		 }
	}
	
	/**
	 * Maps the controller's command type to the numeric code kept in SLog.mCmdType; any type not
	 * matched, CMDTYPE_UNKNOWN included, yields 1000. Example: CMDTYPE_SYNCTIME returns 15 and
	 * CMDTYPE_ILLEGAL_TRIES returns 2222.
	 */
	public int getCmdID(M2MBLEController.CmdType cmd_type){
		int cmd_id = 1111;
		if(M2MBLEController.CmdType.CMDTYPE_UNLOCK == cmd_type){	
			cmd_id = 2;
		}
		else if(M2MBLEController.CmdType.CMDTYPE_ALARMOFF == cmd_type){	
			cmd_id = 6;
		}
		else if(M2MBLEController.CmdType.CMDTYPE_ALARMON == cmd_type){
			cmd_id = 5;
		}	
		else if(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK == cmd_type){
			cmd_id = 1111;
		}
		else if(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_TRIES == cmd_type){
			cmd_id = 2222;
		}	
		else if(M2MBLEController.CmdType.CMDTYPE_HOMEMODE == cmd_type){		
			cmd_id = 4;
		}
		else if(M2MBLEController.CmdType.CMDTYPE_OFFICEMODE == cmd_type){
			cmd_id = 3;
		}
		else if(M2MBLEController.CmdType.CMDTYPE_SYNCTIME == cmd_type){
			cmd_id = 15;
		}
		else if(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK == cmd_type){
			cmd_id = 1111;
		}
		else if(M2MBLEController.CmdType.CMDTYPE_UNKNOWN == cmd_type){
			cmd_id = 1000;
		}
		else{
			cmd_id = 1000;
		}
		return cmd_id;
	}
	
	/**
	 * Returns a text for a command type. When app_lang equals LANG_CN it reads the matching cn_
	 * string resource, otherwise it uses a fixed English phrase; unmatched types get the
	 * unknown-command text.
	 */
	private String getCmdComment(M2MBLEController.CmdType cmd_type)
	{
		String cmd_desc;
		boolean lang_cn = false;
		if(LANG_CN.equals(getResources().getString(R.string.app_lang)))
			lang_cn = true;
		else 
			lang_cn = false;
		
		if(M2MBLEController.CmdType.CMDTYPE_UNLOCK == cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_unlocked)) : "Open lock";
		}else if(M2MBLEController.CmdType.CMDTYPE_ALARMON == cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_alarmon)) : "Turn on alarm";
		}
		else if(M2MBLEController.CmdType.CMDTYPE_ALARMOFF == cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_alarmoff)) : "Turn off alarm";
		}
		else if(M2MBLEController.CmdType.CMDTYPE_OFFICEMODE == cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_officemode)) : "Turn on office mode";
		}
		else if(M2MBLEController.CmdType.CMDTYPE_HOMEMODE == cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_homemode)) : "Turn on home mode";
		}
		else if(M2MBLEController.CmdType.CMDTYPE_SYNCTIME == cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_slock_syncrtc)) : "Synchronize Time";
		}
		else if(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_UNLOCK == cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_illegal_cmd)) : "Illegal operation!";
		}
		else if(M2MBLEController.CmdType.CMDTYPE_ILLEGAL_TRIES== cmd_type){
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_illegal_key)) : "Illegal key tried 3 times!";
		}
		else{
			cmd_desc = (lang_cn == true) ? (getResources().getString(R.string.cn_unkown_cmd)) : "Unknown cmd description";
		}
		return cmd_desc;
	}
	
	// key id 1: admin, 2..21: shared users, 129..148: iButton keys, 200: fingerprint, 201: directed key
	private String getKeyComment(M2MLog m2mlog, String lock_id){
		String key_desc = null;
		
		// Ids 1 to 21 cover the admin key and shared keys; only id 1 takes the admin description.
		if(m2mlog.mKeyId >= 1 && m2mlog.mKeyId <= 21){
			if(1 == m2mlog.mKeyId){
				key_desc = LockDescription.GetAdminDesc();
			}
			else{
				key_desc = CBL.GetInstance().getShareRecordComment(m2mlog.mKeyId, lock_id);
			}
			
		}
		else if(m2mlog.mKeyId >= 129 && m2mlog.mKeyId <= 148){
			key_desc = CBL.GetInstance().GetIKeyComment(m2mlog.mKeyId, lock_id);
		}
		else if(200 == m2mlog.mKeyId){
			// Fingerprint entries are looked up by the record's fingerprint id, not by the key id
			// 200.
			key_desc = CBL.GetInstance().getFingerComment(m2mlog.mFingerprintId, lock_id);
		}
		else if(201 == m2mlog.mKeyId){
			// Key id 201 always looks up the MKey comment with index 1.
			key_desc = CBL.GetInstance().GetMKeyComment(1, lock_id);
		}
		else if(127 == m2mlog.mKeyId || 128 == m2mlog.mKeyId){
			key_desc = null;
		}
		else{
			key_desc = null;
		}
		
		// Any id outside the handled ranges, or a lookup that returns null, falls back to the
		// unknown-user resource text.
		if(null == key_desc){
			key_desc = getResources().getString(R.string.cn_slock_unkonwn_user);
		}
		
		return key_desc;
	}
}
