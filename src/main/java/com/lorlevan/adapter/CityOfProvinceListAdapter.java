package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.CityOfProvince;

import java.util.List;

/**
 * Lists the cities of one province by name in the city list row layout.
 */
public class CityOfProvinceListAdapter extends BaseAdapter {
	private Context mContext;
	private List<CityOfProvince> mCityList;

	public CityOfProvinceListAdapter(Context context, List<CityOfProvince> citylist) {
		mContext = context;
		mCityList = citylist;
	}

	@Override
	public int getCount() {
		return mCityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCityList.get(position);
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
			viewHolder.cityName = (TextView) convertView.findViewById(R.id.listitemCityName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.cityName.setText(mCityList.get(position).mCityName);
		return convertView;
	}

	private static class ViewHolder {
		private TextView cityName;

	}
}
