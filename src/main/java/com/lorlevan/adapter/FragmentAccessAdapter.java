/*
 * Adapts a list of key records into list rows, one per key, showing the key name, community and a
 * validity text. Rows are recycled through a ViewHolder kept in each row's tag. Every bind first
 * resets the three text colors to dark grey and then may recolor them: light grey once the end
 * time has passed, orange when it falls within seven days. The end time is parsed as a "yyyy-MM-dd
 * HH:mm:ss" string and compared with the device clock.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Holds the caller's list by reference, so the count and items follow whatever that list contains
 * at bind time.
 */
public class FragmentAccessAdapter extends BaseAdapter {
	private Context mContext;
	private List<GetKeyResponse.KeyInfo> mKeyInfoList;

	public FragmentAccessAdapter(Context context,
			List<GetKeyResponse.KeyInfo> keyinfoList) {
		mContext 		= context;
		mKeyInfoList 	= keyinfoList;
	}

	@Override
	public int getCount() {
		return mKeyInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mKeyInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Child views are inflated and looked up only for a fresh row; a recycled row reuses the
		// holder stored in its tag, which avoids repeated findViewById calls.
		if(convertView == null) {
			convertView	= LayoutInflater.from(mContext).inflate(R.layout.listitem_access, parent, false);
			viewHolder 	= new ViewHolder();
			viewHolder.fastUnlockImg	= (ImageView)convertView.findViewById(R.id.listitemAccessImg);
			viewHolder.keyName		= (TextView)convertView.findViewById(R.id.listitemAccessKeyName);
			viewHolder.keyValidity		= (TextView)convertView.findViewById(R.id.listitemAccessValidity);
			viewHolder.keyCommunity		= (TextView)convertView.findViewById(R.id.listitemAccessCommunity);
			viewHolder.keyShare			= (ImageView)convertView.findViewById(R.id.listitemAccessShare);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		GetKeyResponse.KeyInfo keyinfo = mKeyInfoList.get(position);
		// Colors are reset on every bind because a recycled row may still carry the grey or orange
		// of the key it showed before.
		viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.fontColor_darkgrey));
		viewHolder.keyValidity.setTextColor(mContext.getResources().getColor(R.color.fontColor_darkgrey));
		viewHolder.keyCommunity.setTextColor(mContext.getResources().getColor(R.color.fontColor_darkgrey));

		// A null title or community leaves the text of the recycled row in place.
		if(keyinfo.mKeyTitle != null) {
			viewHolder.keyName.setText(keyinfo.mKeyTitle);
		}
		if(keyinfo.mCommunityTitle != null) {
			viewHolder.keyCommunity.setText(keyinfo.mCommunityTitle);
		}
		// With auth status 1, a non-empty key title selects the permanent-validity text and no
		// recoloring; otherwise the full end timestamp is shown and drives the colors.
		if(keyinfo.mAuthStatus==1) {
			if(!keyinfo.mKeyTitle.isEmpty()) {
				viewHolder.keyValidity.setText(R.string.cn_cka_permanent_valid);
			} else {
				if(keyinfo.mAuthDateEnd != null && !keyinfo.mAuthDateEnd.isEmpty()) {
					viewHolder.keyValidity.setText(keyinfo.mAuthDateEnd);
					
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						// parse gives a Date whose getTime is milliseconds since the epoch, the
						// same unit as currentTimeMillis, so the two values can be subtracted
						// directly.
						long unixtime = sdf.parse(keyinfo.mAuthDateEnd).getTime();
						long currentTime = System.currentTimeMillis();
						
						if(currentTime >= unixtime) {//expired
							viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.fontColor_lightgrey));
							viewHolder.keyValidity.setTextColor(mContext.getResources().getColor(R.color.fontColor_lightgrey));
							viewHolder.keyCommunity.setTextColor(mContext.getResources().getColor(R.color.fontColor_lightgrey));
						} else if(unixtime - currentTime <= 7*24*60*60*1000) {//valid within a week
							viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.backgrdColor_orange));
							viewHolder.keyValidity.setTextColor(mContext.getResources().getColor(R.color.backgrdColor_orange));
							viewHolder.keyCommunity.setTextColor(mContext.getResources().getColor(R.color.backgrdColor_orange));
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// For other statuses only the first ten characters, the yyyy-MM-dd part, are shown, so
			// the string must be at least ten characters long for substring(0, 10).
			if(keyinfo.mAuthDateEnd != null && !keyinfo.mAuthDateEnd.isEmpty() && keyinfo.mAuthDateEnd.substring(0, 10) != null) {
				viewHolder.keyValidity.setText(keyinfo.mAuthDateEnd.substring(0, 10));
				
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The full string, not the shortened date, is parsed, so the time of day still
					// counts toward expiry.
					long unixtime = sdf.parse(keyinfo.mAuthDateEnd).getTime();
					long currentTime = System.currentTimeMillis();
					
					if(currentTime >= unixtime) {//expired
						viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.fontColor_lightgrey));
						viewHolder.keyValidity.setTextColor(mContext.getResources().getColor(R.color.fontColor_lightgrey));
						viewHolder.keyCommunity.setTextColor(mContext.getResources().getColor(R.color.fontColor_lightgrey));
					} else if(unixtime - currentTime <= 7*24*60*60*1000) {//valid within a week
						viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.backgrdColor_orange));
						viewHolder.keyValidity.setTextColor(mContext.getResources().getColor(R.color.backgrdColor_orange));
						viewHolder.keyCommunity.setTextColor(mContext.getResources().getColor(R.color.backgrdColor_orange));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return convertView;
	}

	/**
	 * Caches the child views of one row so that a recycled row needs no lookups.
	 */
	private static class ViewHolder {
		private ImageView fastUnlockImg;
		private TextView keyName;
		private TextView keyValidity;
		private TextView keyCommunity;
		private ImageView keyShare;
	}
}
