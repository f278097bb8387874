/*
 * Shows pushed community messages with the last message in the list at the top of the screen.
 * getView mirrors each screen position onto the list and fills the title from the message itself.
 * The content and time come from keys in a deserialized extra map. It also wires the row's select
 * area to a listener that reports the screen position back through the AdapterListener given at
 * construction.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.STOData;
import com.lorlevan.ui.CommunityMessageInfo;
import com.lorlevan.utils.SerializableInterface;

import java.util.HashMap;
import java.util.List;

public class CommunityInfoAdapter extends BaseAdapter {
	/**
	 * Holds the last list index; it is recomputed on every getView call and carries nothing
	 * between calls.
	 */
	private int num;
	private Context mContext;
	private List<STOData.JPushMessageInfo> mMsgList;
	private CommunityMessageInfo.AdapterListener mAdapterListener = null;

	public CommunityInfoAdapter(Context context, List<STOData.JPushMessageInfo> keyslist,
			CommunityMessageInfo.AdapterListener adapterlistener) {
		mContext = context;
		mMsgList = keyslist;
		mAdapterListener = adapterlistener;
	}

	@Override
	public int getCount() {
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflation and the five findViewById lookups happen only for new rows; recycled rows
			// take the cached holder from the tag.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_community_info, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.communityInfoTitle = (TextView) convertView.findViewById(R.id.communityInfoTitle);
			viewHolder.communityInfoTime = (TextView) convertView.findViewById(R.id.communityInfoTime);
			viewHolder.communityInfoContent = (TextView) convertView.findViewById(R.id.communityInfoContent);
			viewHolder.select = (LinearLayout) convertView.findViewById(R.id.communityInfoSelect);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// newest message first
		num = mMsgList.size() - 1;
		// Screen position p reads index size - 1 - p. Example: with five messages, position 0
		// reads index 4 and position 4 reads index 0.
		STOData.JPushMessageInfo msginfo = mMsgList.get(num - position);

		viewHolder.communityInfoTitle.setText(msginfo.messagealert);
		viewHolder.image.setBackground(mContext.getResources().getDrawable(R.drawable.ic_message_blue));
		// Clearing content and time first keeps a recycled row from showing the previous message's
		// text when this message has no extra or lacks those keys.
		viewHolder.communityInfoContent.setText("");
		viewHolder.communityInfoTime.setText("");
		if (msginfo.extra != null) {
			// extra holds a serialized map, and only the keys "summary" and "createTime" are read,
			// each cast to String.
			HashMap<String, String> map = SerializableInterface.deserialize(msginfo.extra);
			if (map.containsKey("summary")) {
				String summary = (String) map.get("summary");
				viewHolder.communityInfoContent.setText("  " + summary);
			}
			if (map.containsKey("createTime")) {
				String createTime = (String) map.get("createTime");
				viewHolder.communityInfoTime.setText(createTime);

			}
		}
		// The listener gets the screen position, not the mirrored list index, so a receiver that
		// needs the message must apply the same size - 1 - position mapping.
		viewHolder.select.setOnClickListener(new AdapterGroupClickListener(position));
		return convertView;
	}

	private static class ViewHolder {
		private TextView communityInfoTitle;
		private TextView communityInfoTime;
		private TextView communityInfoContent;
		private ImageView image;
		private LinearLayout select;

	}

	/**
	 * A new listener is made on every bind, so a recycled row reports the position it currently
	 * shows.
	 */
	private class AdapterGroupClickListener implements View.OnClickListener {

		int groupposition = -1;

		private AdapterGroupClickListener(int position) {
			this.groupposition = position;
		}

		@Override
		public void onClick(View v) {
			mAdapterListener.onClick(groupposition);

		}
	}
}
