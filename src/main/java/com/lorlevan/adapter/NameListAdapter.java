/*
 * Base class for the picker lists. A subclass supplies only nameOf; this class recycles the row
 * view and sets its single text on each bind. Item ids are simply positions, so they change when
 * the list changes.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;

import java.util.List;

/**
 * One name per row in the city list row layout, for the province, city, area, community, unit and
 * house pickers. The list is read live, so callers call notifyDataSetChanged after changing it.
 */
abstract class NameListAdapter<T> extends BaseAdapter {
	private Context mContext;
	private List<T> mList;

	NameListAdapter(Context context, List<T> list) {
		mContext = context;
		mList = list;
	}

	/** The text shown for one item. */
	abstract String nameOf(T item);

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// No holder is kept, so the TextView is looked up with findViewById again on every
			// bind, whether the row is new or reused.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_select_city, parent, false);
		}
		((TextView) convertView.findViewById(R.id.listitemCityName)).setText(nameOf(mList.get(position)));
		return convertView;
	}
}
