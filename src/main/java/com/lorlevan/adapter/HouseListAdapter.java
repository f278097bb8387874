package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.api.GetHouseResponse;
import com.lorlevan.app.R;

import java.util.List;

/**
 * Lists houses by house number in the city list row layout.
 */
public class HouseListAdapter extends BaseAdapter {
	private Context mContext;
	private List<GetHouseResponse.HouseInfo> mHouseList;

	public HouseListAdapter(Context context, List<GetHouseResponse.HouseInfo> houselist) {
		mContext = context;
		mHouseList = houselist;
	}

	@Override
	public int getCount() {
		return mHouseList.size();
	}

	@Override
	public Object getItem(int position) {
		return mHouseList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_select_city, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.houseNum = (TextView) convertView.findViewById(R.id.listitemCityName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.houseNum.setText(mHouseList.get(position).mHouseNum);
		return convertView;
	}

	private static class ViewHolder {
		private TextView houseNum;

	}
}
