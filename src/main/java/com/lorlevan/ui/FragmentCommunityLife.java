/*
 * Shows the community-life tab: an auto-flipping banner of ads read from the local database, with
 * a dot row and a title under it, and above an expandable list of the user's properties and their
 * communities. Ads are loaded by displayAdImage, which rebuilds the image and dot views, then
 * startPagerScroll drives mFlippRunnable on a Handler every 5 seconds. The list is rebuilt in
 * onResume from the user's stored keys, grouped by setExpanableData. onPause and onResume stop and
 * restart the flip loop through mAdFlipping. displayNewAdImage can hold back a banner refresh
 * until the fragment has resumed.
 */
package com.lorlevan.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.adapter.FragmentCommunityLifeAdapter;
import com.lorlevan.adapter.GuideViewPagerAdapter;
import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.GetPropertyInfoResponse;
import com.lorlevan.app.R;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GetImageFromSdCardByUrl;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

import java.util.ArrayList;
import java.util.List;

public class FragmentCommunityLife extends Fragment {
	
	private final static String TAG = "FragmentTwo";
	private View mFragView;
	private ViewPager mViewPager;
	private ArrayList<View> mImageViewList ;
	private GuideViewPagerAdapter mViewPagerAdapter;
	private LinearLayout mDotLayout;
	private List<View> mDotViewList;
	private TextView mAdTitle;
	/**
	 * Set true on the first onResume; nothing in this class clears it again.
	 */
	private boolean mHsResumed = false;
	/**
	 * False only when displayNewAdImage(false) came before the first resume, which asks onResume
	 * to show the ads.
	 */
	private boolean mDisplayNewAd = true;
	/**
	 * False while paused, so onResume knows it must post the flip loop again.
	 */
	private boolean mAdFlipping = true;
	/**
	 * Set by displayAdImage, so onResume does not load the banner a second time.
	 */
	private boolean mAdHsShowed = false;
	/**
	 * Ad rows in query order; the pager pages, the dots and mCurrentItem all index into this list.
	 */
	private ArrayList<STOData.AdImginSqliteInfo> mAdList;
	
	//expandable listview
	private ExpandableListView mExpanableListView;
	/**
	 * The user's stored keys, the only source for both levels of the expandable list.
	 */
	private List<GetKeyResponse.KeyInfo> mKeysList;
	private List<GetPropertyInfoResponse.PMInfo> mGroupList;
	/**
	 * Holds one inner list per entry of mGroupList, in the same order, so a group position also
	 * indexes here.
	 */
	private List<List<GetCommunityResponse.CommunityInfo>> mChildList;
	private FragmentCommunityLifeAdapter mListAdapter;
	private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Without a network only a toast is shown, but the click is still reported as handled.
			if(false == NetWork.isNetworkAvailable(getActivity())){
				MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_cda_open_net_contact_service);
			}
			else{
				Intent intent = new Intent();
				intent.setClass(FragmentCommunityLife.this.getActivity(), CommunityDetailActivity.class);
				GetCommunityResponse.CommunityInfo cominfo;
				// Relies on mChildList being aligned with the adapter's groups, as built by
				// setExpanableData.
				cominfo = mChildList.get(groupPosition).get(childPosition);
				intent.putExtra("communityinfo_uuid", cominfo.mUUID);
				intent.putExtra("communityinfo_title", cominfo.mTitle);
				intent.putExtra("communityinfo_contact", cominfo.mContact);
				intent.putExtra("communityinfo_contactphone", cominfo.mContactPhone);
				FragmentCommunityLife.this.startActivity(intent);
			}
			return true;
		}
	};
	
	
	//ad's pager scroll
	private Handler mFlippHandler;	
	/**
	 * Index of the ad the next run of mFlippRunnable will show.
	 */
	private int mCurrentItem = 0;
	private Runnable mFlippRunnable =new Runnable(){	
		@Override
			public void run() { 
				// Jumps without animation, because the pager has no swipe and moves only here.
				mViewPager.setCurrentItem(mCurrentItem,false);
				setAdTitleAndPoint(mCurrentItem);
				//find next image to display
				if(mCurrentItem < mAdList.size() -1){
					mCurrentItem++;
				}
				else if(mCurrentItem == mAdList.size() -1 ){
					mCurrentItem = 0;
				}
				
				// Re-posts itself, so the loop runs until removeCallbacks in onPause or
				// startPagerScroll.
				mFlippHandler.postDelayed(mFlippRunnable, 5000);
			}	
        };
        
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageViewList = new ArrayList<View>();
		mDotViewList = new ArrayList<View>();
		mKeysList = new ArrayList<GetKeyResponse.KeyInfo>();
		mGroupList = new ArrayList<GetPropertyInfoResponse.PMInfo>();
		mChildList = new ArrayList<List<GetCommunityResponse.CommunityInfo>>();
		// Keys are loaded only for a logged-in user; onResume loads them again anyway before it
		// builds the list.
		if(null != GlobalParameter.UserId && GlobalParameter.LoginState){
			List<GetKeyResponse.KeyInfo> tmplist;
			tmplist = GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId);
			for(GetKeyResponse.KeyInfo keyinfo : tmplist){
				mKeysList.add(keyinfo);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The inflated view is kept and reused, so the views are looked up and the click listener
		// is set only once.
		if (mFragView == null){
			mFragView = inflater.inflate(R.layout.fragment_communitylife,
				container, false);
			
			//Set content view views
			mViewPager = (ViewPager)mFragView.findViewById(R.id.communitylifeViewPager);
			mDotLayout = (LinearLayout)mFragView.findViewById(R.id.communitylifeDotLayout);
			mDotLayout.removeAllViews();
			mAdTitle = (TextView)mFragView.findViewById(R.id.communitylifeAdTitle);
			mExpanableListView = (ExpandableListView)mFragView.findViewById(R.id.communitylifeExpanListView);
			mExpanableListView.setOnChildClickListener(mOnChildClickListener);
		}
		
		// Runs on every call, so each new view gets a new adapter over the same mImageViewList.
		initViewPager();
		return mFragView;
		
	}
	
	public void onResume(){
		super.onResume();
		mHsResumed = true;
		// Shows an ad refresh that displayNewAdImage(false) put off because the fragment had not
		// resumed yet.
		if(false == mDisplayNewAd && false == mAdHsShowed){
			mDisplayNewAd = true;
			displayAdImage();
		}
		
		// Restarts flipping only if onPause stopped it; the first page changes after 5 seconds,
		// not at once.
		if(null != mFlippHandler && mAdFlipping == false){
			mAdFlipping = true;
			mFlippHandler.postDelayed(mFlippRunnable, 5000);
		}
		
		//expandablelist view
		if(null != GlobalParameter.UserId && GlobalParameter.LoginState){
			mKeysList.clear();
			List<GetKeyResponse.KeyInfo> tmplist;
			tmplist = GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId);
			for(GetKeyResponse.KeyInfo keyinfo : tmplist){
				mKeysList.add(keyinfo);
			}
			//Set Expandablelistview data
			setExpanableData();
			// A new adapter is made on each resume so the list shows the freshly grouped data.
			mListAdapter = new FragmentCommunityLifeAdapter(this.getActivity(),
															mGroupList, mChildList, mGroupListener,
															mChildListener);
			mExpanableListView.setAdapter(mListAdapter);
			mExpanableListView.setCacheColorHint(0);
		}
	}
	
	public void onPause(){
		super.onPause();
		if(null != mFlippHandler )	{
			//stop Auto flipping
			mFlippHandler.removeCallbacks(mFlippRunnable);
			mAdFlipping = false;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onStop(){
		super.onStop();
	}
	
	private void initAdvertiseImage(){
		
		mViewPager.removeAllViews();
		mImageViewList.clear();
		mDotLayout.removeAllViews();
		mDotViewList.clear();
		// Reads the ad rows of one fixed type from the local database.
		mAdList = GlobalParameter.dbmgr.queryAdImgInfoByType("主页");
		int adsize = mAdList.size();
		
		for(int i = 0; i<adsize;i++){
			//add ImageView
			STOData.AdImginSqliteInfo adimginfo = mAdList.get(i);
			ImageView iv = new ImageView(getActivity());
			iv.setTag(adimginfo.imagetitle);
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);		
			// The picture comes from a file cached on the SD card for the ad's URL; if it is
			// missing, a default banner drawable is used.
			Bitmap img = GetImageFromSdCardByUrl.getImgByUrl(adimginfo.imageurl);
			if(null != img){
				iv.setImageBitmap(img);
			}else{
				Log.e(TAG, "get image bitmap from sd card null!");
				iv.setImageResource(R.drawable.ic_backgrd_advertisement);
			}
			mImageViewList.add(iv);
			
			//add point view
			ImageView iv_dot = new ImageView(getActivity());
			// Each ad gets one dot, so mDotViewList.get(i) matches ad i.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 5;
			params.rightMargin = 5;
			iv.setTag(adimginfo.imagetitle);
			iv_dot.setImageResource(R.drawable.dot_white_halfalpha);;
			mDotLayout.addView(iv_dot, params);
			mDotViewList.add(iv_dot);

		}		
	}
	
	
	private void initViewPager(){
		mViewPagerAdapter = new GuideViewPagerAdapter(mImageViewList);
		mViewPager.setAdapter(mViewPagerAdapter);
		// Eating every touch stops the user from swiping, which keeps the page in step with
		// mCurrentItem.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				 return true; //disable scroll function
			}
		});	
	}
	
	private void startPagerScroll(){
		
		//stop the previous flipping loop before starting a new one
		if(null != mFlippHandler){
			// Removing the old callbacks first keeps two flip loops from running at once, since a
			// new Handler follows.
			mFlippHandler.removeCallbacks(mFlippRunnable);
		}
		if(mAdList.size() != 0){
			mCurrentItem = 0;
			mAdFlipping = true;
			setAdTitleAndPoint(mCurrentItem);
			mFlippHandler =new Handler();
			// Posted with no delay, so the first ad shows at once and the next after 5 seconds.
			mFlippHandler.post(mFlippRunnable);
		}else{
			Log.e(TAG, "mAdList.size = "+mAdList.size());
		}
		
	}
	
	/**
	 * Shows the title of ad item and marks its dot with the solid drawable; every other dot gets
	 * the half-alpha one. An index out of range is logged and nothing changes.
	 */
	private void setAdTitleAndPoint(int item){
	
		if(mAdList.size() != 0){
			if(item<0 || (mAdList.size() != 0 && item >= mAdList.size()) ){
				Log.e(TAG, "error !! mCurrentItem = " + item);
				return;
			}
			else{
				STOData.AdImginSqliteInfo adinfo = mAdList.get(item);
				String adtitle = adinfo.imagetitle;
				mAdTitle.setText(adtitle);
				int size = mDotViewList.size();
				for ( int i = 0; i<size; i++ ){
					if(i == item){
						mDotViewList.get(i).setBackgroundResource(R.drawable.dot_white);
					}
					else{
						mDotViewList.get(i).setBackgroundResource(R.drawable.dot_white_halfalpha);
					}		
				}
			}
		}
		
	}
	
	/**
	 * If true, the banner reloads now. If false, it reloads now only if the fragment has resumed;
	 * before that, onResume does it.
	 */
	public void displayNewAdImage(boolean displaynewAd){
		
		if(displaynewAd){
			mDisplayNewAd = true;
			displayAdImage();
		}
		else{
			mDisplayNewAd = false;
			if(mHsResumed){
				displayAdImage();
			}
		}
	}
	
	/**
	 * Rebuilds the views first, then refreshes the adapter or makes one, then restarts the flip
	 * loop from ad 0.
	 */
	private void displayAdImage(){
		initAdvertiseImage();
		if(null != mViewPagerAdapter){
			mViewPagerAdapter.notifyDataSetChanged();
		}else{
			initViewPager();
		}
		startPagerScroll();
		mAdHsShowed = true;
	}
	
	/**
	 * A tap on a group header opens that property's detail screen when a network is available.
	 */
	private AdapterGroupListener mGroupListener = new AdapterGroupListener(){
		@Override
		public void onClick(int groupPosition) {
			if(false == NetWork.isNetworkAvailable(getActivity())){
				MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_cda_open_net_contact_service);
			}
			else{
				Intent intent = new Intent();
				intent.setClass(getActivity(), PMDetailActivity.class);
				intent.putExtra("pminfo_pmuuid", mGroupList.get(groupPosition).mPropertyUUID);
				FragmentCommunityLife.this.startActivity(intent);
			}
		}
	}; 
	
	private AdapterChildListener mChildListener = new AdapterChildListener()
	{
		@Override
		public void onClick(int groupPosition, int childPosition,
				boolean isServicePhone) {
		}
	};
	
	
	public interface AdapterGroupListener{
		void onClick(int groupPosition);
	}
	
	public interface AdapterChildListener{
		void onClick(int groupPosition,int childPosition,boolean isServicePhone);
	}
	
	/**
	 * Groups keys by property, then by community, keeping first-seen order and skipping keys with
	 * no property UUID. Keys (P1,C1), (P1,C2), (P2,C3), (P1,C1) give the groups [P1, P2] and the
	 * children [[C1, C2], [C3]]. Every group comes from a matching key, so it gets at least one
	 * child.
	 */
	private void setExpanableData(){
		
		mGroupList.clear();
		for(GetKeyResponse.KeyInfo keyinfo:mKeysList){
			//already has this PM?
			if(null != keyinfo.mPropertyUUID){
				if(false == groupListHsThisPM(keyinfo)){
					GetPropertyInfoResponse.PMInfo pminfo = new GetPropertyInfoResponse.PMInfo();
					pminfo.mPropertyUUID = keyinfo.mPropertyUUID;
					pminfo.mPropertyTitle = keyinfo.mPropertyTitle;
					mGroupList.add(pminfo);
				}
			}
		}
		
		mChildList.clear();
		for(GetPropertyInfoResponse.PMInfo pminfo : mGroupList)
		{
			List<GetCommunityResponse.CommunityInfo> tmpComList = new ArrayList<GetCommunityResponse.CommunityInfo>();
			
			for(GetKeyResponse.KeyInfo keyinfo: mKeysList){
				if(null == keyinfo.mPropertyUUID)
				{
					continue;
				}else{
					if(pminfo.mPropertyUUID.equals(keyinfo.mPropertyUUID))
					{
						if(false == tmpComListHsThisCom(keyinfo,tmpComList)){
							GetCommunityResponse.CommunityInfo cominfo = new GetCommunityResponse.CommunityInfo();
							cominfo.mPropertyUUID = keyinfo.mPropertyUUID;
							cominfo.mPropertyTitle = keyinfo.mPropertyTitle;
							cominfo.mUUID = keyinfo.mCommunityUUID;
							cominfo.mTitle = keyinfo.mCommunityTitle;
							cominfo.mContact = keyinfo.mCommunityContact;
							cominfo.mContactPhone = keyinfo.mCommunityContactPhone;
							tmpComList.add(cominfo);
						}
					}
				}
		    }

			if(0 != tmpComList.size()){
				mChildList.add(tmpComList);
			}
		}
	}
	
	/**
	 * Linear search of mGroupList for the key's property UUID.
	 */
	private boolean groupListHsThisPM(GetKeyResponse.KeyInfo keyinfo)
	{
		boolean ret = false;
		if(null == mGroupList){
			return ret;
		}
		
		int pmSize = mGroupList.size();
		if(pmSize == 0){
			return ret;
		}
		for(GetPropertyInfoResponse.PMInfo pminfo : mGroupList)
		{
			if(pminfo.mPropertyUUID.equals(keyinfo.mPropertyUUID))
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Linear search of comList for the key's community UUID, used to drop repeated communities
	 * within one property.
	 */
	private boolean tmpComListHsThisCom(GetKeyResponse.KeyInfo keyinfo,List<GetCommunityResponse.CommunityInfo> comList){
		boolean ret = false;
		for(GetCommunityResponse.CommunityInfo cominfo: comList){
			if(cominfo.mUUID.equals(keyinfo.mCommunityUUID)){
				ret = true;
				break;
			}
		}
		return ret;
	}
	
}
