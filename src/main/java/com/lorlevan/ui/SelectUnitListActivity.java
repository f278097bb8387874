/*
 * Lets the user pick a community, then one of its buildings, then one of its units, all in one
 * ListView whose adapter is swapped at each step. The community list comes from the launching
 * Intent. Building and unit lists are fetched from the server through AsyncTaskManager, with a
 * progress dialog shown while each request runs. selectType records which level the list currently
 * shows, and both the item listener and the click listener branch on it. Once a unit is picked,
 * the combined label and the three UUIDs go back to the caller with result code 61.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.adapter.BuildingListAdapter;
import com.lorlevan.adapter.CommunityListAdapter;
import com.lorlevan.adapter.UnitListAdapter;
import com.lorlevan.api.GetBuildingRequest;
import com.lorlevan.api.GetBuildingResponse;
import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetUnitRequest;
import com.lorlevan.api.GetUnitResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.utils.MsgBoxUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectUnitListActivity extends Activity {
    private static final String TAG = "SelectCommunityListActivity";
    
    /**
     * Level the list shows: 0 communities, 1 buildings, 2 units. It moves forward only when a
     * fetch returns a non-empty list. Each press of the selectDelete button moves it back one
     * step.
     */
    private int selectType=0;

    /**
     * Selections from the levels above the current one. Later steps read them to build the label
     * and the result Intent.
     */
    private String mSelectedCommunityId=null;
    private String mSelectedCommunityName=null;
    private String mSelectedBuildingId=null;
    private String mSelectedBuildingName=null;
    private String mSelectedUnitId=null;
    private String mSelectedUnitName=null;
    
    private LinearLayout mBack;
    private TextView mTitle;
    private TextView mName;
    private Button mDeleteButton;
    private ListView mListView;

    /**
     * Each list backs the adapter for its level and is read by row position in onItemClick. It
     * must keep the sorted order its adapter was built with.
     */
    private List<GetCommunityResponse.CommunityInfo> mCommunityList;
    private List<GetBuildingResponse.BuildingInfo> mBuildingList;
    private List<GetUnitResponse.UnitInfo> mUnitList;
    private CommunityListAdapter mCommunityListAdapter;
    private BuildingListAdapter mBuildingListAdapter;
    private UnitListAdapter mUnitListAdapter;

    /**
     * Created lazily by showWaitPd and reused for every request.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Sends back and selectDelete taps to one click listener and list taps to the item listener.
     * It must run after setContentView, because it looks views up in that layout.
     */
    private void widgetInit() {
        mBack=(LinearLayout)findViewById(R.id.selectBack);
        mDeleteButton=(Button)findViewById(R.id.selectDelete);
        
        mName=(TextView)findViewById(R.id.selectName);
        mName.setText(R.string.cn_select_community);
        
        mTitle=(TextView)findViewById(R.id.selectTitle);
        mTitle.setText(R.string.cn_select_community);
        
        mListView=(ListView)findViewById(R.id.selectList);
       
        mBack.setOnClickListener(mOnClickListener);
        mDeleteButton.setOnClickListener(mOnClickListener);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_citylist);
        widgetInit();
        
        mCommunityList = new ArrayList<GetCommunityResponse.CommunityInfo>();
        @SuppressWarnings("unchecked")
        List<GetCommunityResponse.CommunityInfo> tmpList=(List<GetCommunityResponse.CommunityInfo>)
        getIntent().getSerializableExtra("community_list");
        // A null or empty extra leaves the list empty with no adapter set, so selectType stays 0
        // with nothing to tap.
        if(tmpList != null && tmpList.size()!=0){
            for(GetCommunityResponse.CommunityInfo tmpInfo : tmpList){
                mCommunityList.add(tmpInfo);
            }
            // Sorted before the adapter is made, so row N matches element N for the item listener.
            Collections.sort(mCommunityList, new CommunityComparator());
            
            mCommunityListAdapter = new CommunityListAdapter(this, mCommunityList);
            mListView.setAdapter(mCommunityListAdapter); 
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
     * All three comparators order by compareTo on mTitle. For text titles that is character by
     * character, so "Building 10" sorts before "Building 2".
     */
    private class CommunityComparator implements Comparator<GetCommunityResponse.CommunityInfo> {
        @Override
        public int compare(GetCommunityResponse.CommunityInfo arg0,
        		GetCommunityResponse.CommunityInfo arg1) {
            return arg0.mTitle.compareTo(arg1.mTitle);
        }
    }
    
    private class BuildingComparator implements Comparator<GetBuildingResponse.BuildingInfo> {
        @Override
        public int compare(GetBuildingResponse.BuildingInfo arg0,GetBuildingResponse.BuildingInfo arg1) {
            return arg0.mTitle.compareTo(arg1.mTitle);
        }
    }
    
    private class UnitComparator implements Comparator<GetUnitResponse.UnitInfo> {
        @Override
        public int compare(GetUnitResponse.UnitInfo arg0,GetUnitResponse.UnitInfo arg1) {
            return arg0.mTitle.compareTo(arg1.mTitle);
        }
    }
     
    private OnClickListener mOnClickListener=new OnClickListener() {
                            
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.selectBack:
                onBackPressed();
                break;
            // Steps back one level. From units it restores the building list and leaves only the
            // community name in the label. From buildings it restores the community list. At level
            // 0 it does nothing. The level changes only when the saved list above is non-empty, so
            // selectType never points at a list that was never loaded.
            case R.id.selectDelete:
                if(selectType == 2){
                    mName.setText(mSelectedCommunityName);
                    mDeleteButton.setVisibility(View.VISIBLE);
                    if(mBuildingList != null && mBuildingList.size()!=0){
                        // An existing adapter is reused. It was built on the current mBuildingList
                        // by the last successful community fetch.
                        if(mBuildingListAdapter == null) {
                            mBuildingListAdapter = new BuildingListAdapter(SelectUnitListActivity.this, mBuildingList);
                        }
                        mListView.setAdapter(mBuildingListAdapter); 
                        selectType=1;
                    }
                }else if(selectType == 1){
                    // Back at the top level nothing is chosen, so the label is cleared and this
                    // button is hidden until a community is tapped again.
                    mName.setText("");
                    mDeleteButton.setVisibility(View.INVISIBLE);
                    if(mCommunityList != null && mCommunityList.size()!=0){
                        if(mCommunityListAdapter == null) {
                            mCommunityListAdapter = new CommunityListAdapter(SelectUnitListActivity.this, mCommunityList);
                        }
                        mListView.setAdapter(mCommunityListAdapter); 
                        selectType=0;
                    }
                        
                }
                break;
            default:
                break;
            }
        }
    };
    
    private OnItemClickListener mOnItemClickListener=new OnItemClickListener() {
                            
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, final int arg2, long arg3) {
            if (selectType == 0) {//当前为小区列表
                mDeleteButton.setVisibility(View.VISIBLE);
                // arg2 indexes the list the current adapter was built from, so mCommunityList must
                // not be reordered after it is bound.
                mSelectedCommunityId=mCommunityList.get(arg2).mUUID; 
                mSelectedCommunityName=mCommunityList.get(arg2).mTitle; 
                mName.setText(mSelectedCommunityName);
                mName.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
                
                // A null UUID only logs. The label already shows the name, but selectType stays 0,
                // so the user can tap another community.
                if(mSelectedCommunityId == null){
                    Log.e(TAG, "get null community");
                }else{      
                    // A fresh list is made before the request, so the callback fills it with this
                    // community's buildings only. The community list stays on screen until a
                    // response arrives.
                    mBuildingList = new ArrayList<GetBuildingResponse.BuildingInfo>();
                    // onResponse dismisses this dialog first, whatever the outcome, including a
                    // null response.
                    showWaitPd(R.string.cn_server_obtain_building);

                    GetBuildingRequest getbuilding_request= new GetBuildingRequest(mSelectedCommunityId);
                    AsyncTaskManager.sendServerApiRequest(getbuilding_request, new AsyncTaskCallback(){

                        @Override
                        public void onResponse(ResponseBase resp) {
                            cancelWaitPd();
                            
                            // A null response only logs. The community list and selectType 0 stay
                            // in place, so the user can tap again.
                            if (resp == null) {
                                Log.e(TAG, "failed to get response");
                            } else {
                                GetBuildingResponse getbuilding_response = (GetBuildingResponse)resp;
                                // An empty building list or a failed response only shows a toast.
                                // The list and selectType stay at the community level.
                                if (getbuilding_response.getIsSuccess()) {

                                    List<GetBuildingResponse.BuildingInfo> tmplist=getbuilding_response.getBuildingList();
                                    if(tmplist.size() !=0){
                                        for(GetBuildingResponse.BuildingInfo buildinginfo : tmplist) {
                                            mBuildingList.add(buildinginfo);
                                        }
                                        Collections.sort(mBuildingList, new BuildingComparator());
                                        
                                        // Recreated on each fetch so the adapter is bound to the
                                        // current mBuildingList.
                                        mBuildingListAdapter = new BuildingListAdapter(SelectUnitListActivity.this, mBuildingList);
                                        mListView.setAdapter(mBuildingListAdapter);
                                        // Moving to level 1 here, rather than at tap time, keeps
                                        // selectType in step with the adapter actually shown.
                                        selectType = 1;
                                    }else{
                                    	MsgBoxUtil.ShowCustomToast(SelectUnitListActivity.this, R.string.cn_no_building);
                                    }
                                } else {
                                    MsgBoxUtil.ShowCustomToast(SelectUnitListActivity.this, R.string.cn_server_obtain_fail);
                                }
                            }
                        }
                    });
                }
            }else if(selectType == 1){
                mDeleteButton.setVisibility(View.VISIBLE);
                // At level 1 the bound adapter was built on mBuildingList, so arg2 picks the
                // tapped building.
                mSelectedBuildingId = mBuildingList.get(arg2).mUUID;
                mSelectedBuildingName = mBuildingList.get(arg2).mTitle;
                // The label is rebuilt from the community name and the picked building name.
                mName.setText(mSelectedCommunityName+" " + mSelectedBuildingName);
                mName.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
                
                if(mSelectedBuildingId == null){
                    Log.e(TAG, "get null building");
                }else{
                    // Same pattern as the building fetch: the list is made fresh here and filled
                    // only by this request's callback.
                    mUnitList = new ArrayList<GetUnitResponse.UnitInfo>();
                    showWaitPd(R.string.cn_server_obtain_unit);
                    GetUnitRequest getunit_request= new GetUnitRequest(mSelectedBuildingId);
                    
                    AsyncTaskManager.sendServerApiRequest(getunit_request, new AsyncTaskCallback() {
                        
                        @Override
                        public void onResponse(ResponseBase resp) {
                            cancelWaitPd();
                            
                            if (resp == null) {
                                Log.e(TAG, "failed to get response");
                            } else {
                                GetUnitResponse getunit_response =(GetUnitResponse)resp;
                                if (getunit_response.getIsSuccess()) {

                                    List<GetUnitResponse.UnitInfo> tmplist=getunit_response.getUnitList();
                                    if(tmplist.size() !=0){
                                        for(GetUnitResponse.UnitInfo unitinfo : tmplist){
                                            mUnitList.add(unitinfo);
                                        }
                                        Collections.sort(mUnitList, new UnitComparator());
                                        
                                        mUnitListAdapter = new UnitListAdapter(SelectUnitListActivity.this, mUnitList);
                                        mListView.setAdapter(mUnitListAdapter);
                                        // Level 2 is entered only with a non-empty unit list. A
                                        // failure or an empty result leaves the building list
                                        // shown with selectType 1.
                                        selectType = 2;
                                    }else{
                                    	MsgBoxUtil.ShowCustomToast(SelectUnitListActivity.this, R.string.cn_no_unit);
                                    }
                                    
                                } else {
                                    MsgBoxUtil.ShowCustomToast(SelectUnitListActivity.this, R.string.cn_server_obtain_fail);

                                }
                            }
                        }
                    });
                }
                
            }else if(selectType == 2){
                mDeleteButton.setVisibility(View.VISIBLE);
                mSelectedUnitId = mUnitList.get(arg2).mUUID;
                mSelectedUnitName = mUnitList.get(arg2).mTitle;
                // Appends the unit to the text already in the label, normally "community building"
                // from the previous step. For example, "Garden 3" plus unit "2" gives "Garden 3
                // 2".
                mName.setText(mName.getText()+" " + mSelectedUnitName);
                mName.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
                
                if(mSelectedUnitId == null){
                    Log.e(TAG, "get null unit");
                }else{
                    // The full label text and the three UUIDs go back to the caller under result
                    // code 61, then the screen closes.
                    Intent returnIntent = new Intent(SelectUnitListActivity.this,BindCommunityActivity.class);
                    returnIntent.putExtra("selected_unit_name", mName.getText().toString());
                    returnIntent.putExtra("selected_community_uuid", mSelectedCommunityId);
                    returnIntent.putExtra("selected_building_uuid", mSelectedBuildingId);
                    returnIntent.putExtra("selected_unit_uuid", mSelectedUnitId);
                    setResult(61, returnIntent);
                    finish();
                }
            }
        }
    };
    

    /**
     * Creates the dialog on first use and afterwards only changes its message, so consecutive
     * requests share one dialog. The back key can cancel it, but touching outside it does not.
     */
    private void showWaitPd(int resId)
    {
        if(mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this,R.style.dialog_whitebackgrd);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        mProgressDialog.setMessage(getResources().getString(resId));
        mProgressDialog.show();
    }

    /**
     * Dismisses only when the dialog exists and is showing, so it does nothing if the user already
     * cancelled it or no request was ever made.
     */
    private void cancelWaitPd()
    {
        if(mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }
}
