/*
 * Feeds a ListView with one row per building, showing only each building's title. The adapter
 * reads the caller's list directly, and getView reuses recycled rows through a ViewHolder kept in
 * the row's tag.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.api.GetBuildingResponse;
import com.lorlevan.app.R;

import java.util.List;

public class BuildingListAdapter extends BaseAdapter {
	private Context mContext;
	private List<GetBuildingResponse.BuildingInfo> mBuildingList;

	public BuildingListAdapter(Context context, List<GetBuildingResponse.BuildingInfo> buildinglist) {
		mContext = context;
		// The list is kept by reference, not copied, and must not be null because getCount calls
		// size() on it.
		mBuildingList = buildinglist;
	}

	@Override
	public int getCount() {
		return mBuildingList.size();// 返回数据的条数
	}

	@Override
	public Object getItem(int position) {
		return mBuildingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// TextView cached in the tag; recycled rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_select_city, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.buildingName = (TextView) convertView.findViewById(R.id.listitemCityName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each bind sets the title again, so a reused row never keeps the previous building's
		// name.
		viewHolder.buildingName.setText(mBuildingList.get(position).mTitle);
		return convertView;
	}

	private static class ViewHolder {
		private TextView buildingName;

	}
}
