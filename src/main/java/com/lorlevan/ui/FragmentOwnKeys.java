/*
 * Shows the user's own locks in a list built from the CBL lock store, with each row's shortcut
 * state and expiry status kept in two maps that are shared with the list adapter. A
 * pull-to-refresh starts two server jobs together: a device download, whose end is seen only when
 * a download_devices_finish broadcast arrives, and an mKey request, whose reply is decrypted and
 * merged into CBL. Two flags keep the spinner running until both jobs have reported. Tapping a row
 * hands that lock to the shared BLE controller and opens a control screen, while an adapter
 * callback opens a dialog that toggles the shortcut setting. Each resume registers the receiver,
 * rebuilds the list and uploads the locks, and each pause unregisters the receiver.
 */
package com.lorlevan.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlevan.adapter.FragmentOwnKeysAdapter;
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
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentOwnKeys extends BleFragment {
    private static final String TAG = "FragmentOwnKeys";

    private BluetoothAdapter mBluetoothAdapter;
    private FragmentOwnKeysAdapter mAdapter;
    private List<M2MLock> mLockList;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private IntentFilter loadFinishFilter;
    private LoadLocksReceiver loadLocksReceiver;
    private M2MLock mCurrentItem = null;
    private View mFragView;
    /**
     * Keyed by lock address, it holds "on" when LSTO has a shortcut entry for that lock and "off"
     * otherwise. It is handed to the adapter, so it is cleared and refilled in place and never
     * replaced.
     */
    private Map<String, String> fastMap;//定义MAP映射，存储快捷设置
    /**
     * Keyed by lock address: 0 means usable, 1 means expiring within seven days, and -1 means
     * expired or marked deleted.
     */
    private Map<String, Integer> timeOut;
    /**
     * True from the moment a pull-to-refresh sends the mKey request until its reply is handled.
     * The spinner stops only when this flag and pulltoRefreshDevice are both false.
     */
    private boolean pulltoRefreshMkey = false;//下拉刷新mKey标志
    /**
     * True from a pull-to-refresh until a download_devices_finish broadcast arrives.
     */
    private boolean pulltoRefreshDevice = false;//下拉刷新Device标志


    private void initWidget() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mFragView.findViewById(R.id.ownkeysSwipeRefreshLayout);
        mListView = (ListView) mFragView.findViewById(R.id.ownkeysListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes mLockList directly, so the list must stay in the adapter's
                // row order. The item is kept so that onActivityResult can remove it.
                mCurrentItem = mLockList.get(position);
                M2MBLEController.getController().setLock(mCurrentItem);
                Intent intent = new Intent();
                // A lock whose PIN is 1 opens the admin control screen with no network check. Both
                // screens use request code 210.
                if (mCurrentItem.getPIN() == 1) {
                    intent.setClass(getActivity(), AdminShortCtrlActivity4Finger.class);
                    startActivityForResult(intent, 210);
                } else {
                    // When CBL reports the mKey as online (GetMKeyOnline returns 1) and there is
                    // no network, only a toast is shown and no screen opens. Offline mKeys open
                    // the normal user screen either way.
                    if ((1 == CBL.GetInstance().GetMKeyOnline(mCurrentItem.getPIN(), mCurrentItem.getAddress()))&&(!NetWork.isNetworkAvailable(getActivity()))) {
                        MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fp_mkey_request_network);
                    } else {
                        intent.setClass(getActivity(), NormalUserShortCtrlActivity.class);
                        startActivityForResult(intent, 210);
                    }

                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network the spinner is stopped at once and neither flag is set, so no
                // later callback is waited on.
                if (!NetWork.isNetworkAvailable(getActivity())) {
                    MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_network_open);
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(true);
                    // Both flags are set before their requests go out, so whichever reply comes
                    // first leaves the spinner running for the other.
                    pulltoRefreshDevice = true;
                    downloadLocksFromServer();
                    pulltoRefreshMkey = true;
                    requestformKey();
                }
            }
        });

    }

    private void downloadLocksFromServer() {
        // Nothing is sent when offline. The download's outcome is seen only through the
        // download_devices_finish broadcast.
        if (NetWork.isNetworkAvailable(getActivity())) {
            CBL.GetInstance().downloadDevicesFromServer();
        }
    }

    /**
     * Need_UploadLocks is set true on both branches. When offline the upload itself is skipped and
     * only the flag records that one is pending.
     */
    private void uploadLockstoServer() {
        if (!NetWork.isNetworkAvailable(getActivity())) {
            Log.e(TAG, "network not available");
            GlobalParameter.Need_UploadLocks = true;
        } else {
            GlobalParameter.Need_UploadLocks = true;
            CBL.GetInstance().uploadDevicesToServer();
        }
    }

    private void requestformKey() {
        if (NetWork.isNetworkAvailable(getActivity())) {
            MKeyReceiveRequestV2 request = new MKeyReceiveRequestV2(GlobalParameter.UserId);
            AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                @Override
                public void onResponse(ResponseBase resp) {
                    // The fragment may have been detached while the request ran. Without an
                    // activity, the toasts and views below cannot be used.
                    if (getActivity() == null) {
                        return;
                    }
                    // The mKey flag is cleared first, so each exit below stops the spinner only if
                    // the device download has also finished.
                    if (pulltoRefreshMkey) {
                    	pulltoRefreshMkey = false;
                    }
                    if (resp == null) {
                        Log.e(TAG, "mkey receive failed to get response");
                        if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        return;
                    }
                    MKeyReceiveResponseV2 response = (MKeyReceiveResponseV2) resp;
                    if (response.getIsSuccess()) {
                        List<String> encryptedmkey_list = response.getMKeyList();
                        if (null == encryptedmkey_list || encryptedmkey_list.size() == 0) {
                            if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            return;
                        }
                        if (null == LSTO.GetInstance()) {
                            if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            return;
                        }
                        // The user's mKeyRemoteSend key decrypts every entry. If that key is
                        // missing or empty, the whole list is dropped.
                        STOData.EncrptKey encryptKey = LSTO.GetInstance().getEncrptyKey(GlobalParameter.UserId);
                        String decryptKey = encryptKey.mKeyRemoteSend;
                        if (null == decryptKey || decryptKey.isEmpty()) {
                            if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            return;
                        }

                        // Entries are handled one at a time. A failed decrypt shows a toast and
                        // skips only that entry.
                        for (String encryptedmkey : encryptedmkey_list) {
                            String decryptedmkey = SecureMessage.mKeyDecryptNew(decryptKey, encryptedmkey);
                            if (null == decryptedmkey || decryptedmkey.isEmpty()) {
                                if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                                MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fk_decrypt_mkey_failed);
                                continue;
                            }
                            // A decrypted entry is a caret-separated record: comment, lock id,
                            // mKey hex, mKey id, end time, lock type and online flag, at indices 0
                            // to 6. For example, "Door^L1^0A0B^5^900^2^1" gives lock L1, mKey id
                            // 5, end time 900, type 2 and online 1. A record with fewer than seven
                            // fields, or a non-numeric value in a numeric field, throws here.
                            String[] lock_info = decryptedmkey.split("\\^");
                            String lock_comment = lock_info[0];
                            String lock_id = lock_info[1];
                            long decrpted_timestmp_end = Long.parseLong(lock_info[4]);
                            int decrpted_lock_type = Integer.parseInt(lock_info[5]);
                            int decrpted_mkey_id = Integer.parseInt(lock_info[3]);
                            byte[] decrpted_mkey = SecureMessage.hexStringToByteArray(lock_info[2]);
                            int decrpted_online = Integer.parseInt(lock_info[6]);

                            // If the store is gone, the remaining entries are abandoned and the
                            // spinner is left as it is.
                            if (null == CBL.GetInstance()) {
                                Log.e(TAG, "in MKeyReceiveResponseV2, CBL.GetInstance is null, perhaps app is closed");
                                return;
                            }

                            // For a lock already stored, an end time of -1 removes it, a changed
                            // end time replaces it, and an unchanged end time leaves it alone.
                            if (CBL.GetInstance().LockExists(lock_id)) {
                                SLock oldmKey = CBL.GetInstance().getLock(lock_id);
                                if (decrpted_timestmp_end == -1) {
                                    CBL.GetInstance().DeleteLock(lock_id, true);
                                    updateDeviceList();
                                    continue;
                                }
                                // 如果不相等，说明失效时间变化。
                                long oldExpireTime = CBL.GetInstance().GetMKeyExpireTime(oldmKey.mUsermKey, lock_id);
                                if (decrpted_timestmp_end != oldExpireTime) {
                                    // The old entry is deleted before the new one is added, so the
                                    // key, id, type and online flag are all replaced along with
                                    // the end time.
                                    CBL.GetInstance().DeleteLock(lock_id, true);
                                    CBL.GetInstance().AddNewLock(lock_id, decrpted_lock_type,
                                            decrpted_mkey_id, lock_comment,
                                            decrpted_mkey, 0,
                                            decrpted_timestmp_end, "",decrpted_online);
                                    updateDeviceList();
                                }
                                continue;
                            }

                            // An end time of -1 for a lock that is not stored has nothing to
                            // remove, so the entry is skipped.
                            if (decrpted_timestmp_end == -1) {
                                continue;
                            }

                            CBL.GetInstance().AddNewLock(lock_id, decrpted_lock_type,
                                    decrpted_mkey_id, lock_comment,
                                    decrpted_mkey, 0,
                                    decrpted_timestmp_end, "",decrpted_online);
                            updateDeviceList();
                            MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fk_receive_mkey_success);
                        }
                        // Reached after the loop. Because the mKey flag was cleared above, this
                        // stops the spinner unless the device download is still pending.
                        if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                    } else {
                        if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        MsgBoxUtil.ShowCustomToast(getActivity(), response.getResultMsg());
                    }
                }
            });

        }
    }

    /**
     * Rebuilds mLockList, fastMap and timeOut from CBL's current lock list, discarding their
     * earlier contents, then tells the adapter to redraw.
     */
    private void updateDeviceList() {
        mLockList.clear();
        fastMap.clear();
        timeOut.clear();
        List<SLock> slocklist = CBL.GetInstance().GetLockList();
        for (SLock slock : slocklist) {

            String device_mac = slock.mLockID;
            String friendly_name = slock.mComment;
            int pin = slock.mUsermKey;
            byte[] ltk = CBL.GetInstance().GetLTKByPIN(pin, device_mac);//临时获取内部钥匙
            // Each row is a fresh M2MLock built from the stored address, comment, PIN and LTK. The
            // 6 is passed unchanged for every lock.
            M2MLock m2mlock = new M2MLock(device_mac, friendly_name, 6, pin, ltk);
            mLockList.add(m2mlock);

            if(LSTO.GetInstance().getUserKeyFast(device_mac)!=null){
            	fastMap.put(device_mac, "on");
            }else{
            	fastMap.put(device_mac, "off");
            }
            //get expire time
            if (pin == 1) {
            	// A lock with PIN 1 is always shown as usable, with no expiry lookup.
            	timeOut.put(device_mac, 0);//0代表可用
            	continue;
            }else
            {
            	// The expiry is held in seconds, since it is multiplied by 1000 before being
            	// compared with System.currentTimeMillis(). A value of 0 is shown as usable and -1
            	// as deleted.
            	long key_expireTime = CBL.GetInstance().GetMKeyExpireTime(pin, device_mac);
                if (0 == key_expireTime) {
                    timeOut.put(device_mac, 0);//0代表可用
                }
                else if(key_expireTime == -1){//-1表示逻辑删除
               	 timeOut.put(device_mac, -1);//-1刪除设备
                }else if (key_expireTime == 0){//0代表永久有效
               	 timeOut.put(device_mac, -1);//-1刪除设备
                }
                else if (key_expireTime * 1000 <= System.currentTimeMillis()) {//过期key显示为已失效
               	 // Any key whose end time is at or before now gets -1, the same status as a
               	 // deleted key.
               	 timeOut.put(device_mac, -1);//-1刪除设备
                } else if (key_expireTime * 1000 - System.currentTimeMillis() <= 7 * 24 * 3600 * 1000) {
                	timeOut.put(device_mac, 1);//快过期的key显示为即将到期1即将到期
                }
                else{
                	timeOut.put(device_mac, 0);//0代表可用
                }
            	
            }
            
        }
        mAdapter.notifyDataSetChanged();
        // A rebuild caused by the broadcast or by an mKey update stops the spinner only when
        // neither refresh is pending.
        if (!pulltoRefreshDevice && !pulltoRefreshMkey) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The three collections are created once here and passed to the adapter in onCreateView,
        // so later code only clears and refills them.
        mLockList = new ArrayList<M2MLock>();
        fastMap = new HashMap<String, String>();
        timeOut = new HashMap<String, Integer>();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        
        // If Bluetooth is off, the system enable prompt starts under request code 80.
        // onActivityResult does not act on that code.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 80);
        }

        loadLocksReceiver = new LoadLocksReceiver();
        loadFinishFilter = new IntentFilter();
        // Only the download_devices_finish action is listened for. The receiver is registered in
        // onResume.
        loadFinishFilter.addAction("download_devices_finish");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view and adapter are kept when the view is recreated, so the listeners in initWidget
        // are attached only once.
        if (mFragView == null) {
            mFragView = inflater.inflate(R.layout.fragment_ownkeys, container, false);
            initWidget();
        }

        if (mAdapter == null) {
        	mAdapter = new FragmentOwnKeysAdapter(getActivity(), mLockList, mAdapterListener,fastMap,timeOut);
        }

        mListView.setAdapter(mAdapter);
        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
		// A scan starts only if one is not already running. This fragment does not stop it on
		// pause.
		if (!M2MBLEController.getController().getScanner().isScanning()) {
			M2MBLEController.getController().getScanner().startScan();
		}
        // The receiver is registered on every resume and unregistered in onPause. These calls must
        // stay paired, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(loadLocksReceiver, loadFinishFilter);
        updateDeviceList();
        uploadLockstoServer();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(loadLocksReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 211 from a control screen removes the chosen lock from the list and uploads the
        // change. Any other result is ignored.
        if (requestCode == 210 && resultCode == 211) {
            mLockList.remove(mCurrentItem);
            mAdapter.notifyDataSetChanged();
            uploadLockstoServer();
            MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_delete_success);
        }
    }

    /**
     * Implemented below and given to the adapter, which reports a row position to open the
     * shortcut dialog.
     */
    public interface AdapterListener {
        void onClick(int groupPosition);
    }

    private AdapterListener mAdapterListener = new AdapterListener() {

        @Override
        public void onClick(int groupPosition) {
            showSelectDialog(groupPosition);
        }
    };

    /**
     * Clearing the device flag before rebuilding lets updateDeviceList stop the spinner if the
     * mKey reply has already been handled.
     */
    private class LoadLocksReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("download_devices_finish")) {
            	if(pulltoRefreshDevice){
            		pulltoRefreshDevice = false;
            	}
                updateDeviceList();
                
            }
        }
    }

    /**
     * Titled with the lock's name, the dialog asks to add or remove the lock as a shortcut. The
     * message depends on whether LSTO already has a shortcut entry for its address.
     */
    private void showSelectDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                R.style.dialog_whitebackgrd);

        final String keyId = mLockList.get(position).getAddress();
        Log.d(TAG,"mLockList.get(position).getAddress() : "+keyId);
        if (LSTO.GetInstance().getUserKeyFast(keyId) == null) {
            builder.setMessage(R.string.cn_fast_key);
        } else
            builder.setMessage(R.string.cn_unfast_key);

        builder.setTitle(mLockList.get(position).getFriendlyName());
        builder.setCancelable(true);

        builder.setNegativeButton(R.string.cn_cancel, null);
        builder.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored state is read again on confirm, so the toggle follows the
                        // current value. fastMap is updated directly instead of rebuilding the
                        // list, and the change is uploaded.
                        if (LSTO.GetInstance().getUserKeyFast(keyId) == null) {
                            LSTO.GetInstance().setUserKeyFast(keyId);//添加为快捷设置
                        	fastMap.put(keyId, "on");//存储键值对，用户MAC地址和“on”进行通信状态的表示
                            mAdapter.notifyDataSetChanged();
                            uploadLockstoServer();
                        } else {
                            LSTO.GetInstance().setUserKeyUnfast(keyId);//取消快捷设置
                        	fastMap.put(keyId, "off");//存储键值对，用户MAC地址和“off”进行通信状态的表示
                            mAdapter.notifyDataSetChanged();
                            uploadLockstoServer();
                        }

                    }
                });


        builder.create().show();

    }
}
