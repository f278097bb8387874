package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.api.GetUnitResponse;
import com.lorlevan.app.R;

import java.util.List;

/**
 * Lists units by title in the city list row layout.
 */
public class UnitListAdapter extends BaseAdapter {
	private Context mContext;
	private List<GetUnitResponse.UnitInfo> mUnitList;

	public UnitListAdapter(Context context, List<GetUnitResponse.UnitInfo> unitlist) {
		mContext = context;
		mUnitList = unitlist;
	}

	@Override
	public int getCount() {
		return mUnitList.size();
	}

	@Override
	public Object getItem(int position) {
		return mUnitList.get(position);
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
			viewHolder.unitName = (TextView) convertView.findViewById(R.id.listitemCityName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.unitName.setText(mUnitList.get(position).mTitle);
		return convertView;
	}

	private static class ViewHolder {
		private TextView unitName;

	}
}
