/*
 * Lists keys in one of two modes chosen by the launching Intent. Without a community UUID it lists
 * the user's own locks built from CBL's lock list and starts a BLE scan. A tap then sets that lock
 * on M2MBLEController and opens an admin or normal control screen. With a UUID it shows the
 * locally stored keys of that community, and taps do nothing. The adapter wraps mKeysList
 * directly, so each change to the list is followed by notifyDataSetChanged, and the screen
 * finishes once a reported deletion empties the list.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorlevan.adapter.CommunityKeysListAdapterNew;
import com.lorlevan.api.GetKeyResponse.KeyInfo;
import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SLock;
import com.lorlevan.utils.SecureMessage;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;
import com.norrira.stcontrol.M2MLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CommunityKeysListActivity extends Activity {

    private LinearLayout mBack;

    private TextView mTitle;

    private ViewFlipper mFlipper;

    private TextView mListViewTitle;

    private ListView mKeysListView;
    
    private CommunityKeysListAdapterNew mAdapter;
    
    private List<KeyInfo> mKeysList;
    /**
     * Set in onCreate and read in onResume to decide whether the own-device list is rebuilt and
     * scanning restarted.
     */
    private boolean         isUserDevice = false;

    private String mCommunityUUID;
    
    /**
     * The key last tapped. onActivityResult removes this entry, so it is set before the Bluetooth
     * check.
     */
    private KeyInfo mCurrItem;

    private BluetoothAdapter    mBluetoothAdapter;

    /**
     * Orders keys by unit title with case-sensitive String.compareTo. In own-device mode every key
     * has the same unit title, and Collections.sort is stable, so CBL's order is kept.
     */
    private class KeyListComparator implements Comparator<KeyInfo> {
        @Override
        public int compare(KeyInfo lhs, KeyInfo rhs) {
            return lhs.mUnitTitle.compareTo(rhs.mUnitTitle);
        }
    }
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            mCurrItem = (KeyInfo) mKeysList.get(position); 
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // With Bluetooth off the user is asked to enable it and the tap goes no further;
            // request code 80 has no branch in onActivityResult, so the user must tap again.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 80);
            } else{
                KeyInfo keyinfo = (KeyInfo)mKeysList.get(position);
                // The lock is looked up by the key's lock UUID, and its long-term key is derived
                // from the lock's mUsermKey and id before the lock is set on the shared
                // controller.
                SLock slock = CBL.GetInstance().getLock(keyinfo.mLockUUID);
                byte[] ltkey = CBL.GetInstance().GetLTKByPIN(slock.mUsermKey, slock.mLockID);
                M2MLock lock = new M2MLock(slock.mLockID, slock.mComment, 
                        6, slock.mUsermKey, ltkey);
                M2MBLEController.getController().setLock(lock);
                Intent intent = new Intent();
                // mUsermKey 1 opens the admin control screen and any other value the normal-user
                // one. Both start with request code 210, the only code onActivityResult handles.
                if(slock.mUsermKey==1) {
                    intent.setClass(CommunityKeysListActivity.this, AdminShortCtrlActivity4Finger.class);
                } else{
                    intent.setClass(CommunityKeysListActivity.this, NormalUserShortCtrlActivity.class);
                }
                startActivityForResult(intent, 210);
            }
        }
        
    };


    /**
     * Binds the views and creates an empty mKeysList, which must exist before onCreate fills it
     * and the adapter wraps it.
     */
    private void widgetInit(){
        mBack       = (LinearLayout)findViewById(R.id.comkeyslistBack);
        mTitle      = (TextView)findViewById(R.id.comkeyslistTitle);
        mFlipper    = (ViewFlipper)findViewById(R.id.comkeyslistFlipper);
        mListViewTitle  = (TextView)findViewById(R.id.comkeysListViewTitle);
        mKeysListView   = (ListView)findViewById(R.id.comkeysListView);

        mKeysList = new ArrayList<KeyInfo>();
        
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    onBackPressed();
            }
        });

    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_keyslist); 

        widgetInit();
        Intent intent = getIntent();

        if (intent != null) {
            mCommunityUUID = intent.getStringExtra("communityinfo_uuid");
            mTitle.setText(intent.getStringExtra("communityinfo_title"));
            // A missing community UUID selects own-device mode under the fixed id
            // own_community_uuid, which is also written into each own key, and the title becomes
            // the cn_slock_mydevice string.
            if(mCommunityUUID == null) {
                mCommunityUUID = "own_community_uuid";
                mTitle.setText(R.string.cn_slock_mydevice);
            }
        }
        
        if(mCommunityUUID.equals("own_community_uuid")) {
            isUserDevice = true;
            mListViewTitle.setText(R.string.cn_cka_mydevice_list);   
            getOwnDeviceFromCBL();
            refreshScanList();
            mKeysListView.setClickable(true);
            mKeysListView.setOnItemClickListener(mItemClickListener);
        } else{
            isUserDevice = false;
            mListViewTitle.setText(R.string.cn_cka_unit_keys_list);   

            // Community mode keeps only the current user's stored keys whose mCommunityUUID equals
            // the requested one; this list is not reloaded in onResume.
            List<KeyInfo> tmpAllKeys = GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId);

            for(KeyInfo keyinfo : tmpAllKeys) {
                if(keyinfo.mCommunityUUID.equals(mCommunityUUID)) {
                    mKeysList.add(keyinfo);
                }
            }
            mKeysListView.setOnItemClickListener(null);//clear for std case
        }

        // Sorting happens only here; onResume rebuilds own keys in CBL's order without sorting
        // again.
        Collections.sort(mKeysList, new KeyListComparator());

        // The adapter holds this same list instance, which is why getOwnDeviceFromCBL clears and
        // refills it instead of replacing it.
        mAdapter = new CommunityKeysListAdapterNew(this, mKeysList);
        mKeysListView.setAdapter(mAdapter);

        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mFlipper.startFlipping();
        // Own keys are rebuilt on each resume so changes to CBL's lock list made while away show
        // up, and a scan starts if none is running.
        if(isUserDevice) {
            getOwnDeviceFromCBL();
            mAdapter.notifyDataSetChanged();
            refreshScanList();
        }
        
        if(isUserDevice && (!M2MBLEController.getController().getScanner().isScanning())) {
            M2MBLEController.getController().getScanner().startScan();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mFlipper.stopFlipping();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    } 

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 211 from the control screen removes the tapped key; an emptied list ends this
        // screen with result 131 for the caller.
        if ((requestCode == 210)
                && (resultCode == 211)) {

            mKeysList.remove(mCurrItem);
            mAdapter.notifyDataSetChanged();
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_delete_success);
            if(mKeysList.isEmpty()) {
                setResult(131);
                finish();
            }
        }
    }

    /**
     * Rebuilds mKeysList from CBL's lock list with one KeyInfo per lock and fixed my-device
     * community and unit values; an empty lock list leaves mKeysList empty.
     */
    private void getOwnDeviceFromCBL(){
        //get own key from slock
        List<SLock> mDeviceList = CBL.GetInstance().GetLockList();
        mKeysList.clear(); 

        if (mDeviceList.size() != 0) {
            KeyInfo keyinfo;
            for (SLock slock : mDeviceList) {
                keyinfo = new KeyInfo();
                keyinfo.mCommunityTitle = getResources().getString(R.string.cn_slock_mydevice);
                keyinfo.mCommunityUUID = "own_community_uuid";
                // The hex key string comes from GetLTKByPIN called with 1 and the lock id.
                keyinfo.mKey = SecureMessage.byteArrayToHexString(CBL.GetInstance().GetLTKByPIN(1, slock.mLockID));
                keyinfo.mKeyTitle = slock.mComment;
                keyinfo.mKeyType = "";
                keyinfo.mKeyTypeDes = "";
                keyinfo.mLockUUID = slock.mLockID;
                keyinfo.mUnitTitle = getResources().getString(R.string.cn_slock_myunit);
                keyinfo.mUnitUUID = "own_unit_uuid";
                keyinfo.mUserID = String.valueOf(1);
                keyinfo.mAuthDateStart = null;//start time for user key without start time is null
                long unixExpireTime = CBL.GetInstance().GetMKeyExpireTime(slock.mUsermKey, slock.mLockID);

                // An expiry of 0 yields no end date and auth status 1. Otherwise the value is
                // taken as Unix seconds, so 86400 becomes 86,400,000 ms, formatted in the default
                // time zone, with status 2.
                if (unixExpireTime == 0L) {
                    keyinfo.mAuthDateEnd = null; 
                    keyinfo.mAuthStatus = 1;
                } else {
                    keyinfo.mAuthDateEnd = new SimpleDateFormat(
                        "yyyy-MM-dd   HH:mm:ss").format(new Date(
                        (long) (unixExpireTime) * 1000L));
                    keyinfo.mAuthStatus = 2;
                }

                mKeysList.add(keyinfo);
            }
        }

    }

    /**
     * Starts a BLE scan only when one is not already running.
     */
    private void refreshScanList() {
        if(!M2MBLEController.getController().getScanner().isScanning()) {
            M2MBLEController.getController().getScanner().startScan();
        }
    }

    private List<M2MBLEDevice> getDeviceList(List<KeyInfo> keylist){
        List<M2MBLEDevice> tmpScanDevice = new ArrayList<>();
        if (keylist != null ) {
            int keySize = keylist.size();
            if(keySize!=0){
                for (int i = 0; i < keySize; i++) {
                    KeyInfo keyinfo = keylist.get(i);
                    M2MBLEDevice scandevice = new M2MBLEDevice(keyinfo.mLockUUID);
                    tmpScanDevice.add(scandevice);
                }
            }
        }
        return tmpScanDevice;
    }

}
