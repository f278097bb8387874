/*
 * Shows the signed-in user's door keys in a pull-to-refresh list and lets the user hide single
 * keys. onResume first fills the list from the local key table and then asks the server for fresh
 * keys. When the server answers, the code rebuilds the list, rewrites the local table and collects
 * building UUIDs, the user id and the JPush registration id into a tag set. A handler then
 * registers that tag set with JPush. Hidden keys are stored by lock UUID in LSTO, and both the
 * local load and the server load skip them.
 */
package com.lorlevan.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.lorlevan.adapter.FragmentAccessAdapter;
import com.lorlevan.api.GetKeyRequest;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class FragmentAccess extends BleFragment {

    private final static String TAG = "FragmentAccess";

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mAccessListView;
    private FragmentAccessAdapter mAdapter;
    private List<GetKeyResponse.KeyInfo> mKeyList;
    private View mFragView;
    private Set<String> mTagsSet;
    /**
     * Counts tag registration attempts over the whole life of the fragment and is never reset, so
     * timeout retries and later refreshes all count toward the limit of 3.
     */
    private int mSetTagsTimes = 0;
    /**
     * True only while a pull gesture started the request, so only that request turns the spinner
     * off when its response arrives.
     */
    private boolean isPulltoRefresh = false;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * fragment; the 5-second timeout retry is also posted through it.
     */
    private Handler mSetTagHandler = new Handler();
    private Runnable mSetTagCallback = new Runnable() {   // registers the JPush tags, at most 3 attempts
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            // When JPush is not connected, nothing is attempted and nothing is rescheduled; a
            // later server response posts the runnable again.
            if (JPushInterface.getConnectionState(getActivity())) {
                if (mSetTagsTimes < 3) {
                    mSetTagsTimes = mSetTagsTimes + 1;
                    JPushInterface.setTags(getActivity(), mTagsSet,
                            new TagAliasCallback() {
                                @Override
                                public void gotResult(int code, String alias,
                                                      Set<String> tags) {
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    switch (code) {
                                        case 0:
                                            Log.d(TAG, "set tags success, tags size = " + tags.size());
                                            if (LSTO.GetInstance() != null) {
                                                // On success the returned tags are stored for the
                                                // user with the has-tags flag set.
                                                STOData.JPushAliasandTagsInfo stojpushinfo = LSTO.GetInstance().getTagsandAlias(GlobalParameter.UserId);
                                                stojpushinfo.hsTags = true;
                                                stojpushinfo.tags = tags;
                                                LSTO.GetInstance().setAliasandTagsInfo(GlobalParameter.UserId, stojpushinfo);
                                            }
                                            break;
                                        case 6002:
                                            Log.e(TAG, "time out");
                                            // Code 6002 re-posts this same runnable after 5
                                            // seconds, and each retry uses up one of the 3
                                            // attempts.
                                            mSetTagHandler.postDelayed(mSetTagCallback, 5000L);
                                            break;
                                        default:
                                            Log.e(TAG, "set tags failed, responseCode = " + code);
                                    }
                                }
                            });
                } else
                    Log.e(TAG, "set tags time more than 3");
            } else
                Log.e(TAG, "JPush is disconnected");
        }
    };

    private void initWidget() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) mFragView.findViewById(R.id.accessSwipeRefreshLayout);
        mAccessListView = (ListView) mFragView.findViewById(R.id.accessListView);
        mAccessListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSelectDialog(position);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (getActivity() == null) {
                    return;
                }
                // The network is checked here so the spinner can be stopped at once;
                // getKeyListFromServer would otherwise return without any callback, and the
                // spinner would keep turning.
                if (!NetWork.isNetworkAvailable(getActivity())) {
                    MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_network_open);
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    mSwipeRefreshLayout.setRefreshing(true);
                    isPulltoRefresh = true;
                    getKeyListFromServer();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKeyList = new ArrayList<GetKeyResponse.KeyInfo>();
        // A TreeSet keeps tags sorted and merges duplicates, so a building shared by several keys
        // gives only one tag.
        mTagsSet = new TreeSet<String>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so the widgets and listeners are set
        // up only once.
        if (mFragView == null) {
            mFragView = inflater.inflate(R.layout.fragment_access, container, false);
            initWidget();
        }
        // The adapter wraps mKeyList itself, so later changes to that list only need
        // notifyDataSetChanged.
        if (mAdapter == null)
            mAdapter = new FragmentAccessAdapter(getActivity(), mKeyList);
        mAccessListView.setAdapter(mAdapter);
        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Local data is shown first so the list is filled before the server answers; the server
        // call then replaces it.
        mKeyList.clear();
        List<GetKeyResponse.KeyInfo> tmplist = GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId);
        for (GetKeyResponse.KeyInfo keyinfo : tmplist) {
            // Keys that have a hide record for their lock UUID are left out.
            if (LSTO.GetInstance().getUserKeysHide(keyinfo.mLockUUID) == null)
                mKeyList.add(keyinfo);
        }
        mAdapter.notifyDataSetChanged();
        getKeyListFromServer();
    }

    private void getKeyListFromServer() {
        try {
            // Without an activity or a network, no request is sent and no callback ever runs.
            if (getActivity() != null && NetWork.isNetworkAvailable(getActivity())) {
                GetKeyRequest getkey_request = new GetKeyRequest(GlobalParameter.UserId);
                // Then call Async Task Manager to call API in background.
                AsyncTaskManager.sendServerApiRequest(getkey_request,  new AsyncTaskCallback() {
                    @Override
                    public void onResponse(ResponseBase resp) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (resp != null) {
                            GetKeyResponse getkey_response = (GetKeyResponse) resp;
                            if (getkey_response.getIsSuccess()) {
                                List<GetKeyResponse.KeyInfo> tmpkeylist = getkey_response.getKeyList();
                                // need to store last server request time locally...
                                if (LSTO.GetInstance() != null) {
                                    STOData.LastServerRequest req_time = new STOData.LastServerRequest();
                                    // Stored in seconds since the epoch, not milliseconds.
                                    req_time.request_for_authorized_keys = System.currentTimeMillis() / 1000L;
                                    LSTO.GetInstance().setLastServerRequestTime(GlobalParameter.UserId, req_time);
                                }
                                // The list is rebuilt from the server list, skipping hidden keys,
                                // while tags are collected from every key, hidden or not.
                                mKeyList.clear();
                                for(GetKeyResponse.KeyInfo keyinfo : tmpkeylist) {
                                    if (LSTO.GetInstance().getUserKeysHide(keyinfo.mLockUUID) == null)
                                        mKeyList.add(keyinfo);
                                    if (keyinfo.mBuildingUUID != null){
                                        // A comma-separated value is split into one tag per
                                        // building, for example "a,b" adds the tags a and b, while
                                        // "c" adds just c.
                                        if (keyinfo.mBuildingUUID.contains(",")) {
                                            String[] mBuildingUUID = keyinfo.mBuildingUUID.split(",");
                                            for (String data : mBuildingUUID) {
                                                mTagsSet.add(data);
                                            }
                                        }else{
                                            mTagsSet.add(keyinfo.mBuildingUUID);
                                        }
                                    }else{
                                        continue;
                                    }
                                }
                                // The tag set is never cleared, so tags from earlier responses
                                // stay in it along with the new ones.
                                mTagsSet.add(GlobalParameter.UserId);
                                String jpushid = getJPushRegId();
                                mTagsSet.add(jpushid);
                                // filterValidTags returns a new set, which is why the field is
                                // reassigned instead of being used as it was.
                                mTagsSet = JPushInterface.filterValidTags(mTagsSet);
                                // Registration is posted only when at least one valid tag is left.
                                if(mTagsSet.size()>0 && NetWork.isNetworkAvailable(getActivity())){
                                    mSetTagHandler.post(mSetTagCallback);
                                }
                                if(GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId).size()!=0){
                                    // The old rows are deleted before the full server list is
                                    // written, so the table holds exactly the latest list, hidden
                                    // keys included, and hiding is applied when the table is read.
                                    GlobalParameter.dbmgr.deleteFromStdKeyTable(GlobalParameter.UserId);
                                }
                                GlobalParameter.dbmgr.refreshStdKeyTable(GlobalParameter.UserId, tmpkeylist);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                        // Only a pull-triggered request stops the spinner; this runs even when the
                        // response is null or unsuccessful.
                        if(isPulltoRefresh) {
                            isPulltoRefresh = false;
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the registration id cached in LSTO and asks JPush only when that id is null or
     * empty. A non-empty id from JPush is saved back to LSTO, and when LSTO has no instance the
     * result is the empty string.
     */
    private String getJPushRegId(){
        String jpush_regid = "";
        if (LSTO.GetInstance() != null) {
            STOData.JPushRegId regid = LSTO.GetInstance().getJPushRegId();
            jpush_regid = regid.jpush_regid;
            if (jpush_regid == null || jpush_regid.isEmpty()) {
                jpush_regid = JPushInterface.getRegistrationID(getActivity());
                if (jpush_regid != null && !jpush_regid.isEmpty()) {
                    regid.jpush_regid = jpush_regid;
                    LSTO.GetInstance().setJPushRegId(regid);
                }
            }
        }
        return jpush_regid;
    }

    /**
     * Here position indexes mKeyList, which matches the adapter rows because the adapter wraps the
     * same list.
     */
    private void showSelectDialog(final int position){
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_whitebackgrd);
        builder.setTitle(R.string.cn_hide_key);
        builder.setMessage(mKeyList.get(position).mKeyTitle);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cn_cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                if(mKeyList != null) {
                    String keyID = mKeyList.get(position).mLockUUID;
                    // The key is hidden by lock UUID and then removed from the list in memory, so
                    // it stays hidden after later local and server reloads.
                    LSTO.GetInstance().setUserKeysHide(keyID);
                    mKeyList.remove(position);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }
}
