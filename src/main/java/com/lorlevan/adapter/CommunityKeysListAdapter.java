/*
 * Lists community keys with a title, a location and an end-of-validity date on each row. Each bind
 * first restores the text colors captured when the row was inflated. It then sets visibility by
 * the key's community id and fills the end date. That date is either a permanent-validity string
 * or the first ten characters of the end timestamp. When the end falls within thirty days, all
 * four texts turn red.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class CommunityKeysListAdapter extends BaseAdapter {
	private Context mContext;
	private List<GetKeyResponse.KeyInfo> mKeysList;

	public CommunityKeysListAdapter(Context context, List<GetKeyResponse.KeyInfo> keyslist) {
		mContext = context;
		mKeysList = keyslist;
	}

	@Override
	public int getCount() {
		return mKeysList.size();
	}

	@Override
	public Object getItem(int position) {
		return mKeysList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_communitykeys, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.lockname = (TextView) convertView.findViewById(R.id.comkeysitemLockName);
			viewHolder.locklocation = (TextView) convertView.findViewById(R.id.comkeysitemLocation);
			viewHolder.validity = (TextView) convertView.findViewById(R.id.comkeysitemOutDateTip);
			viewHolder.enddate = (TextView) convertView.findViewById(R.id.comkeysitemOutDate);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.comkeysitemArrow);
			// These colors come from freshly inflated views, so they are the layout defaults;
			// keeping them in the holder lets every later bind undo red coloring left from a
			// previous key on a reused row.
			viewHolder.locknameColor = viewHolder.lockname.getTextColors();
			viewHolder.locklocationColor = viewHolder.locklocation.getTextColors();
			viewHolder.validityColor = viewHolder.validity.getTextColors();
			viewHolder.enddateColor = viewHolder.enddate.getTextColors();
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GetKeyResponse.KeyInfo keyinfo = mKeysList.get(position);
		viewHolder.lockname.setText(keyinfo.mKeyTitle);
		// Restoring the defaults before any branch means only the expiry check below can leave a
		// row red.
		viewHolder.lockname.setTextColor(viewHolder.locknameColor);
		viewHolder.locklocation.setTextColor(viewHolder.locklocationColor);
		viewHolder.validity.setTextColor(viewHolder.validityColor);
		viewHolder.enddate.setTextColor(viewHolder.enddateColor);

		// The branch is chosen with ==, which compares string references, not content. In this
		// branch only location and arrow visibility change, so validity and end date keep whatever
		// text and visibility the reused row already had.
		if (keyinfo.mCommunityUUID == "own_community_uuid") {
			viewHolder.locklocation.setVisibility(View.INVISIBLE);
			viewHolder.arrow.setVisibility(View.VISIBLE);
		} else {
			viewHolder.locklocation.setVisibility(View.VISIBLE);
			viewHolder.locklocation.setText(keyinfo.mBuildingTitle + keyinfo.mUnitTitle);
			viewHolder.validity.setText(R.string.cn_ula_enddate);
			viewHolder.validity.setVisibility(View.VISIBLE);
			viewHolder.enddate.setVisibility(View.VISIBLE);
			viewHolder.arrow.setVisibility(View.GONE);
		}
		// Status 1 shows the permanent-validity text, and no date is parsed or colored.
		if (keyinfo.mAuthStatus == 1) {
			viewHolder.enddate.setText(R.string.cn_cka_permanent_valid);
		} else if (keyinfo.mAuthDateEnd != null && !keyinfo.mAuthDateEnd.isEmpty()) {
			// substring(0, 10) runs outside the try block, so a non-empty end string must hold at
			// least ten characters; the first ten are the yyyy-MM-dd part.
			if (keyinfo.mAuthDateEnd.substring(0, 10) != null) {
				viewHolder.enddate.setText(keyinfo.mAuthDateEnd.substring(0, 10));
				//set the text color to red when the key expires within about a month
				try {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The whole string must match yyyy-MM-dd HH:mm:ss. Both times are cut to whole
					// seconds before subtracting. A parse failure goes to the catch, so the date
					// stays shown in default colors.
					long expiredDate = (simpleDateFormat.parse(keyinfo.mAuthDateEnd).getTime()) / 1000L;
					long nowDate = System.currentTimeMillis() / 1000L;
					// 2592000 is 30 × 24 × 3600 seconds. Example: an end ten days ahead gives
					// 864000, within the limit, so the row turns red; an end already past gives a
					// negative difference and also turns red.
					if (expiredDate - nowDate <= 2592000L) {  //30 days
						viewHolder.lockname.setTextColor(mContext.getResources().getColor(R.color.fontColor_red));
						viewHolder.locklocation.setTextColor(mContext.getResources().getColor(R.color.fontColor_red));
						viewHolder.validity.setTextColor(mContext.getResources().getColor(R.color.fontColor_red));
						viewHolder.enddate.setTextColor(mContext.getResources().getColor(R.color.fontColor_red));
					}
				} catch (Exception e) {
					Log.e("CommunityKeysListAdapter", "data change wrong");
				}
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		private TextView               lockname;
		private TextView               locklocation;
		private TextView               validity;
		private TextView               enddate;
		private ImageView               arrow;
		private ColorStateList          locknameColor;
		private ColorStateList          locklocationColor;
		private ColorStateList          validityColor;
		private ColorStateList          enddateColor;

	}
}
