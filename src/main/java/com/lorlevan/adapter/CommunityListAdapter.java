package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.app.R;

import java.util.List;

/**
 * Lists communities by title in the city list row layout.
 */
public class CommunityListAdapter extends BaseAdapter {
	private Context mContext;
	private List<GetCommunityResponse.CommunityInfo> mCommunityList;

	public CommunityListAdapter(Context context, List<GetCommunityResponse.CommunityInfo> communitylist) {
		mContext = context;
		mCommunityList = communitylist;
	}

	@Override
	public int getCount() {
		return mCommunityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommunityList.get(position);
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
			viewHolder.communityName = (TextView) convertView.findViewById(R.id.listitemCityName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.communityName.setText(mCommunityList.get(position).mTitle);
		return convertView;
	}

	private static class ViewHolder {
		private TextView communityName;

	}
}
