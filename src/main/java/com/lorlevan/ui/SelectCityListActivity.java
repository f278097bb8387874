/*
 * Three-level picker over a locally stored city list for the current user: provinces, then cities
 * of the chosen province, then areas of the chosen city. The rows are loaded once in onCreate, and
 * each level is built by filtering those rows, removing duplicate IDs and sorting by name.
 * selectType records the current level: an item click moves down a level and the delete button
 * moves up one. Choosing an area returns the joined name and the area's UUID as the activity
 * result and finishes. For rows (P1,C1,A1), (P1,C1,A2) and (P1,C2,A3), the levels come out as
 * [P1], then [C1, C2], then for C1 [A1, A2].
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlevan.adapter.AreaOfCityListAdapter;
import com.lorlevan.adapter.CityOfProvinceListAdapter;
import com.lorlevan.adapter.ProvinceListAdapter;
import com.lorlevan.api.GetCityResponse;
import com.lorlevan.app.R;
import com.lorlevan.utils.AreaOfCity;
import com.lorlevan.utils.CityOfProvince;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.Province;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectCityListActivity extends Activity
{
	private LinearLayout mBack;
	private TextView mTitle;
	private TextView mCityName;				//使用三种选择级别后实现的功能：
	private Button mDeleteButton;			//点击delete后回到前一个级别的选择。
	private ListView mCityListView;
	
	/**
	 * Flat source rows; each row carries province, city and area IDs and names, plus a UUID.
	 */
	private List<GetCityResponse.CityInfo> mCityList;
	private List<Province> mProvinceList;
	private List<CityOfProvince> mCityOfProvinceList;
	private List<AreaOfCity> mAreaOfCityList;
	private ProvinceListAdapter mProvinceAdapter;				//市级列表的Adapter
	private CityOfProvinceListAdapter mCityOfProvinceAdapter;	//区县列表的Adapter，显示指定市级下的所有区县
	private AreaOfCityListAdapter mAreaOfCityAdapter;			//小区列表的Adapter，显示指定区县下的所有小区
	
	private String mSelectedProvinceId;
	private String mSelectedProvinceName;
	private String mSelectedCityId;
	private String mSelectedCityName;
	private String mSelectedUUID;
	/**
	 * Valid values are 0, 1 and 2; it always names the list the ListView currently shows.
	 */
	private int selectType = 0;								//0选择市级，1选择区县，2选择小区（由于更改上一级城市时，不会清空下一级的数据，所以用来记录最后一次选中的id：
	/**
	 * With mLastSelectedCityId, this lets the code reuse the child list when the same parent is
	 * chosen again instead of rebuilding it.
	 */
	private String mLastSelectedProvinceId;					//在选择省级时，判断所载入的市级列表数据是否是缓存数据，来确定Adapter的定义和赋值；
	private String mLastSelectedCityId;						//区县和小区上需要记录最后一次的id，原因同上。
	
	/**
	 * Only back and delete are handled; the delete button does nothing at level 0.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.selectBack :
					onBackPressed();
					break;
				case R.id.selectDelete :				//点击清除按钮的属性
					// Going up from areas reuses the cached city list and rebuilds it only if it
					// is empty.
					if (selectType == 2)				//当期处于选择小区的状态，则点击后显示上一级的内容（区县的列表）
					{
						//更换显示内容
						mCityName.setText(mSelectedProvinceName);
						mDeleteButton.setVisibility(View.VISIBLE);
						if (mCityOfProvinceList == null || mCityOfProvinceList.size() == 0)
						{
							initCityOfProvice(mLastSelectedProvinceId);
						}
						// Each adapter is created once over its list object; the init methods
						// clear and refill that same list, so a later rebuild still reaches the
						// existing adapter.
						if (mCityOfProvinceAdapter == null)
							mCityOfProvinceAdapter = new CityOfProvinceListAdapter(SelectCityListActivity.this, mCityOfProvinceList);
						mCityListView.setAdapter(mCityOfProvinceAdapter);
						selectType = 1;
					}
					else if (selectType == 1)							//当期处于选择区县的状态，则点击后显示上一级的内容（省级的列表）
					{
						//更换显示内容
						mCityName.setText("");
						// The delete button is hidden at the top level because there is nothing
						// above provinces.
						mDeleteButton.setVisibility(View.INVISIBLE);
						if (mProvinceList == null || mProvinceList.size() == 0)					//加载Province的数据到内存
						{
							initProvince();
						}
						if (mProvinceAdapter == null)
							mProvinceAdapter = new ProvinceListAdapter(SelectCityListActivity.this, mProvinceList);
						mCityListView.setAdapter(mProvinceAdapter);
						selectType = 0;
					}
					break;
					
				default:
					break;
			}
		}
	};
	/**
	 * Position indexes whichever list belongs to the current selectType, so the adapter set on the
	 * ListView must always match that level.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long l)
		{
			if (selectType == 0)
			{
				mDeleteButton.setVisibility(View.VISIBLE);
				mSelectedProvinceName = mProvinceList.get(position).mProvinceName;
				mCityName.setText(mSelectedProvinceName);
				mCityName.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
				mSelectedProvinceId = mProvinceList.get(position).mProvinceID;
				// The city list is rebuilt only when it is empty or a different province was
				// chosen; picking the same province again reuses the cached list.
				if (mCityOfProvinceList == null || mCityOfProvinceList.size() == 0
						|| mLastSelectedProvinceId == null || !mLastSelectedProvinceId.equals(mSelectedProvinceId))
				{
					initCityOfProvice(mSelectedProvinceId);
					mLastSelectedProvinceId = mSelectedProvinceId;
				}
				if (mCityOfProvinceAdapter == null)
					mCityOfProvinceAdapter = new CityOfProvinceListAdapter(SelectCityListActivity.this, mCityOfProvinceList);
				mCityListView.setAdapter(mCityOfProvinceAdapter);
				selectType = 1;
			}
			else if (selectType == 1)
			{
				// The header shows the path so far, e.g. "P1name C1name".
				mSelectedCityName = mCityOfProvinceList.get(position).mCityName;
				mCityName.setText(mSelectedProvinceName + " " + mSelectedCityName);
				mSelectedCityId = mCityOfProvinceList.get(position).mCityID;
				// Same caching rule as the province level, keyed by the last chosen city ID.
				if (mAreaOfCityList == null || mAreaOfCityList.size() == 0
						|| mLastSelectedCityId == null || !mLastSelectedCityId.equals(mSelectedCityId))
				{
					initAreaOfCity(mSelectedProvinceId, mSelectedCityId);
					mLastSelectedCityId = mSelectedCityId;
				}
				if (mAreaOfCityAdapter == null)
					mAreaOfCityAdapter = new AreaOfCityListAdapter(SelectCityListActivity.this, mAreaOfCityList);
				mCityListView.setAdapter(mAreaOfCityAdapter);
				selectType = 2;
			}
			else if (selectType == 2)
			{
				// The final text, "province city area" joined by single spaces, is the name
				// returned to the caller.
				mCityName.setText(mSelectedProvinceName + " " + mSelectedCityName + " " + mAreaOfCityList.get(position).mAreaName);
				mSelectedUUID = mAreaOfCityList.get(position).mUUID;
				//选择完毕后将选好的城市名和小区UUID作为结果返回
				Intent intent = new Intent(SelectCityListActivity.this, BindCommunityActivity.class);
				intent.putExtra("selected_city_name", mCityName.getText().toString());
				intent.putExtra("selected_city_uuid", mSelectedUUID);
				// The intent serves only as result data with result code 41; the caller receives
				// the two extras in its result handler.
				setResult(41, intent);
				finish();
			}
			
		}
	};
	
	//初始化控件
	private void widgetInit()
	{
		mBack = (LinearLayout)findViewById(R.id.selectBack);
		mTitle = (TextView)findViewById(R.id.selectTitle);
		mTitle.setText(R.string.cn_select_city);
		mCityName = (TextView)findViewById(R.id.selectName);
		// Until a province is chosen, the header holds the same prompt as the title.
		mCityName.setText(R.string.cn_select_city);
		mDeleteButton = (Button)findViewById(R.id.selectDelete);
		mCityListView = (ListView)findViewById(R.id.selectList);
		
		mBack.setOnClickListener(mOnClickListener);
		mDeleteButton.setOnClickListener(mOnClickListener);
		mCityListView.setOnItemClickListener(mOnItemClickListener);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_citylist);
		widgetInit();
		
		// If the query throws, this empty list is kept and the province level shows no entries.
		mCityList = new ArrayList<GetCityResponse.CityInfo>();
		try
		{
			mCityList = GlobalParameter.dbmgr.queryCityList(GlobalParameter.UserId);	//取回数据库中的数据到内存
		} catch (Exception e)	{
			e.printStackTrace();
		}
		
		initProvince();									//加载Province的数据到内存
		// Creates the province adapter directly, since at this point no earlier instance exists.
		mProvinceAdapter = new ProvinceListAdapter(SelectCityListActivity.this, mProvinceList);
		mCityListView.setAdapter(mProvinceAdapter);
		
		selectType = 0;
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	/**
	 * Reuses the existing list object when there is one, so an adapter already bound to it sees
	 * the new contents.
	 */
	private void initProvince()						//载入所有省级的信息实例化Province
	{
		if (mProvinceList == null)
		{
			mProvinceList = new ArrayList<Province>();
		} else {
			mProvinceList.clear();
		}
		// Keeps the first row seen for each province ID; later rows with the same ID are skipped.
		for (GetCityResponse.CityInfo tmpInfo : mCityList)
		{
			if (!listHasContainsThisProvicne(tmpInfo))
			{
				Province province = new Province(tmpInfo.mProvinceID, tmpInfo.mProvinceName);
				mProvinceList.add(province);
			}
		}
		// Sorted by name with String.compareTo, so the order follows character codes rather than
		// locale collation.
		Collections.sort(mProvinceList, new ProvinceComparator());
	}
	/**
	 * Linear scan by province ID over the list being built.
	 */
	private boolean listHasContainsThisProvicne(GetCityResponse.CityInfo cityInfo)
	{
		for (Province province : mProvinceList)
		{
			if (province.mProvinceID.equals(cityInfo.mProvinceID))
				return true;
		}
		return false;
	}
	/**
	 * Collects the distinct cities whose rows belong to provinceId and sorts them by name.
	 */
	private void initCityOfProvice(String provinceId)					//根据市级id，加载该市级下所有道区县的信息
	{
		if (mCityOfProvinceList == null)
		{
			mCityOfProvinceList = new ArrayList<CityOfProvince>();
		} else {
			mCityOfProvinceList.clear();
		}
		
		for (GetCityResponse.CityInfo tmpInfo : mCityList)
		{
			// Rows from other provinces are ignored even when their city IDs match.
			if (tmpInfo.mProvinceID.equals(provinceId))
			{
				if (!listHasContainsThisCity(tmpInfo))
				{
					CityOfProvince city = new CityOfProvince(tmpInfo.mCityID, tmpInfo.mCityName);
					mCityOfProvinceList.add(city);
				}
			}
		}
		Collections.sort(mCityOfProvinceList, new CityOfProvicneComparator());
	}
	/**
	 * Returns true when a city with the row's city ID is already listed and mSelectedProvinceId
	 * equals the row's province ID.
	 */
	private boolean listHasContainsThisCity(GetCityResponse.CityInfo cityInfo)
	{
		for (CityOfProvince cityofprovince : mCityOfProvinceList)
		{
			if (mSelectedProvinceId.equals(cityInfo.mProvinceID)
					&& cityofprovince.mCityID.equals(cityInfo.mCityID))
				return true;
		}
		return false;
	}
	/**
	 * Both IDs must match, so an area is listed only under the exact province and city pair
	 * chosen.
	 */
	private void initAreaOfCity(String provinceId, String cityId)		//根据区县id，加载该区县下所有的小区信息
	{
		if (mAreaOfCityList == null)
		{
			mAreaOfCityList = new ArrayList<AreaOfCity>();
		} else {
			mAreaOfCityList.clear();
		}
		
		for (GetCityResponse.CityInfo tmpInfo : mCityList)
		{
			// Matching on province and city together keeps apart cities that share an ID across
			// provinces.
			if (tmpInfo.mProvinceID.equals(provinceId)
					&& tmpInfo.mCityID.equals(cityId))
			{
				if (!listHasContainsThisArea(tmpInfo))
				{
					AreaOfCity area = new AreaOfCity(tmpInfo.mAreaID, tmpInfo.mAreaName, tmpInfo.mUUID);
					mAreaOfCityList.add(area);
				}
			}
		}
		Collections.sort(mAreaOfCityList, new AreaOfCityComparator());
	}
	/**
	 * Deduplicates by area ID only; the UUID kept is the one from the first matching row.
	 */
	private boolean listHasContainsThisArea(GetCityResponse.CityInfo cityInfo)
	{
		for (AreaOfCity areaofcity : mAreaOfCityList)
		{
			if (areaofcity.mAreaID.equals(cityInfo.mAreaID))
				return true;
		}
		return false;
	}
	
	/**
	 * All three comparators order by display name alone, so entries with equal names keep no
	 * guaranteed order by ID.
	 */
	private class ProvinceComparator implements Comparator<Province>			//对省级进行排序
	{
		@Override
		public int compare(Province arg0, Province arg1)
		{
			return arg0.mProvinceName.compareTo(arg1.mProvinceName);
		}
		
	}
	private class CityOfProvicneComparator implements Comparator<CityOfProvince>//对市级进行排序
	{
		@Override
		public int compare(CityOfProvince arg0, CityOfProvince arg1)
		{
			return arg0.mCityName.compareTo(arg1.mCityName);
		}
		
	}
	private class AreaOfCityComparator implements Comparator<AreaOfCity>		//对区县进行排序
	{
		@Override
		public int compare(AreaOfCity arg0, AreaOfCity arg1)
		{
			return arg0.mAreaName.compareTo(arg1.mAreaName);
		}
		
	}
}
