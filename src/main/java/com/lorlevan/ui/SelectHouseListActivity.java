/*
 * Shows a list of houses passed in by the launching Intent and returns the one the user taps.
 * onCreate copies the "house_list" extra, sorts it by house number and binds it to the list
 * through HouseListAdapter. A tap writes the house's number and UUID into the result Intent and
 * closes the screen. The back control just calls onBackPressed.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.adapter.HouseListAdapter;
import com.lorlevan.api.GetHouseResponse.HouseInfo;
import com.lorlevan.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectHouseListActivity extends Activity {

	private LinearLayout mBack;
	private TextView mTitle;
	private TextView mHouseName;
	private ListView mHouseListView;
	
	/**
	 * Sorted copy of the passed list. onItemClick reads it by row position, so it must keep the
	 * order the adapter was built with.
	 */
	private List<HouseInfo> mHouseList;
	private HouseListAdapter mHouseListAdapter;
	
	/**
	 * Looks views up in the layout set by setContentView, so it must run after that call.
	 */
	private void widgetInit(){
		mBack=(LinearLayout)findViewById(R.id.selectBack);
		mTitle=(TextView)findViewById(R.id.selectTitle);
		mTitle.setText(R.string.cn_select_house);
		
		mHouseName=(TextView)findViewById(R.id.selectName);
		mHouseName.setText(R.string.cn_select_house);
		
		mHouseListView=(ListView)findViewById(R.id.selectList);
		mBack.setOnClickListener(mOnClickListener);
		mHouseListView.setOnItemClickListener(mOnItemClickListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_citylist);
		widgetInit();
	
		// Created even when no extra arrives, so the list is never null. With a null or empty
		// extra no adapter is set and the list shows nothing.
		mHouseList = new ArrayList<HouseInfo>();
		@SuppressWarnings("unchecked")
		List<HouseInfo> tmpList=(List<HouseInfo>)getIntent().getSerializableExtra("house_list");
		if(tmpList != null && tmpList.size()!=0)
		{
			for(HouseInfo tmpInfo : tmpList)
			{
				mHouseList.add(tmpInfo);
			}
			// Sorting happens before the adapter is built, so row N on screen is element N here.
			Collections.sort(mHouseList,new HouseComparator());
			
			mHouseListAdapter = new HouseListAdapter(this, mHouseList);
			mHouseListView.setAdapter(mHouseListAdapter);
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
	 * Ordering follows compareTo on mHouseNum. For text values that is character by character, so
	 * "10" sorts before "9".
	 */
	private class HouseComparator implements Comparator<HouseInfo> {
        @Override
        public int compare(HouseInfo arg0, HouseInfo arg1) {
            return arg0.mHouseNum.compareTo(arg1.mHouseNum);
        }
    }
	private OnClickListener mOnClickListener=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.selectBack:
				onBackPressed();
				break;
			default:
				break;
			}
		
		}
	};
	private OnItemClickListener mOnItemClickListener=new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
	
			mHouseName.setText(mHouseList.get(arg2).mHouseNum);
			mHouseName.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));

			Intent returnIntent = new Intent(SelectHouseListActivity.this,
					BindCommunityActivity.class);
			returnIntent.putExtra("selected_house_num", mHouseList.get(arg2).mHouseNum);
			returnIntent.putExtra("selected_house_uuid", mHouseList.get(arg2).mUUID);
			// Returns the chosen house's number and UUID to the caller under result code 151, then
			// closes this screen.
			setResult(151, returnIntent);
			finish();
		}
	};
}
