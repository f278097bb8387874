package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.Province;

import java.util.List;

/**
 * Lists provinces by name in the city list row layout.
 */
public class ProvinceListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Province> mProvinceList;

	public ProvinceListAdapter(Context context, List<Province> provincelist) {
		mContext = context;
		mProvinceList = provincelist;
	}

	@Override
	public int getCount() {
		return mProvinceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mProvinceList.get(position);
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
			viewHolder.provinceName = (TextView) convertView.findViewById(R.id.listitemCityName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.provinceName.setText(mProvinceList.get(position).mProvinceName);
		return convertView;
	}

	private static class ViewHolder {
		private TextView provinceName;

	}
}
