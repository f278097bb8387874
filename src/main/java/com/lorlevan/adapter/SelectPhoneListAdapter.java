/*
 * Binds each phone string of the held list into a recycled row. A ViewHolder stored as the row's
 * tag keeps the TextView, so findViewById runs only when a row is first inflated. Ids are
 * positions, and the list is read live rather than copied.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;

import java.util.ArrayList;

/**
 * Lists the phone numbers of one picked contact, one number a row, for the share key dialog.
 */
public class SelectPhoneListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mPhoneList;

	public SelectPhoneListAdapter(Context context, ArrayList<String> phonelist) {
		mContext = context;
		mPhoneList = phonelist;
	}

	@Override
	public int getCount() {
		return mPhoneList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPhoneList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_select_phone, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.phone = (TextView) convertView.findViewById(R.id.view_contactphone);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every bind sets the text, which overwrites the number a recycled row showed before.
		viewHolder.phone.setText(mPhoneList.get(position));
		return convertView;
	}

	private static class ViewHolder {
		private TextView phone;
	}
}
