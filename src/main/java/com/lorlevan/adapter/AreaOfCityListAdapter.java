package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.AreaOfCity;

import java.util.List;

/**
 * Lists the areas of one city by name in the city list row layout.
 */
public class AreaOfCityListAdapter extends BaseAdapter {
	private Context mContext;
	private List<AreaOfCity> mAreaList;

	public AreaOfCityListAdapter(Context context, List<AreaOfCity> arealist) {
		mContext = context;
		mAreaList = arealist;
	}

	@Override
	public int getCount() {
		return mAreaList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAreaList.get(position);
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
			viewHolder.areaName = (TextView) convertView.findViewById(R.id.listitemCityName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.areaName.setText(mAreaList.get(position).mAreaName);
		return convertView;
	}

	private static class ViewHolder {
		private TextView areaName;

	}
}
