/*
 * Lists locks as rows, each with a friendly name, a fast-unlock icon and a tappable area that
 * reports the row position to the caller's listener. Two maps keyed by lock address, both supplied
 * by the caller, set each row's look: fastMap picks the shown or hidden shake icon, and timeOut
 * picks the name color. Every lock in the list needs an entry in both maps, because getView
 * dereferences the looked-up values directly.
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
import com.lorlevan.ui.FragmentOwnKeys;
import com.norrira.stcontrol.M2MLock;

import java.util.List;
import java.util.Map;

public class FragmentOwnKeysAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Created once from the context so getView does not obtain an inflater for every row.
	 */
	private LayoutInflater mInflater;
	private List<M2MLock> mLockList;
	private FragmentOwnKeys.AdapterListener mAdapterListener;
	private Map<String, String> fastMap;
	private Map<String, Integer> timeOut;

	public FragmentOwnKeysAdapter(Context context, List<M2MLock> comlist, FragmentOwnKeys.AdapterListener mAdapterListener, Map<String, String> fastMap, Map<String, Integer> timeOut) {
		mContext 		= context;
		mInflater		= LayoutInflater.from(context);

		mLockList 				= comlist;
		this.mAdapterListener	= mAdapterListener;
		this.fastMap			= fastMap;
		this.timeOut			= timeOut;
	}
	
	@Override
	public int getCount() {
		return mLockList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLockList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if(convertView == null) {
			convertView	= mInflater.inflate(R.layout.listitem_ownkeys, parent, false);
			viewHolder 	= new ViewHolder();
			viewHolder.fastUnlockImg 	= (ImageView)convertView.findViewById(R.id.listitemOwnKeysFastUnlockImg);
			viewHolder.keyName			= (TextView)convertView.findViewById(R.id.listitemOwnKeysName);
			viewHolder.fast 			= (LinearLayout)convertView.findViewById(R.id.listitemOwnKeysFast);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Set before any data is read so that on a recycled row the listener always matches the
		// position of this bind.
		viewHolder.fast.setOnClickListener(new AdapterGroupClickListener(position));
		M2MLock m2mlock = mLockList.get(position);

		viewHolder.keyName.setText(m2mlock.getFriendlyName());
		
		// Only the exact string "on" shows the shake icon; any other value shows the hidden
		// variant.
		if(fastMap.get(m2mlock.getAddress()).equals("on")) {
			viewHolder.fastUnlockImg.setBackgroundResource(R.drawable.ic_shake);
		} else {
			viewHolder.fastUnlockImg.setBackgroundResource(R.drawable.ic_shake_hide);
		}
		
		// -1: expired, 0: normal, 1: expiring soon
		int timeFlag = timeOut.get(m2mlock.getAddress());
		// A flag outside -1, 0 and 1 sets no color, so the row keeps the color of the lock it
		// showed last.
		if(timeFlag == -1) {
			viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.fontColor_lightgrey));
		} else if(timeFlag == 0) {
			viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.fontColor_darkgrey));
		} else if(timeFlag == 1) {
			viewHolder.keyName.setTextColor(mContext.getResources().getColor(R.color.backgrdColor_orange));
		}
		
		return convertView;
	}
	
	private class AdapterGroupClickListener implements View.OnClickListener {
		int groupposition = -1;

		private AdapterGroupClickListener(int groupposition) {
			this.groupposition = groupposition;
		}

		@Override
		public void onClick(View arg0) {
			mAdapterListener.onClick(groupposition);
		}
	}
	
	private static class ViewHolder {
		private TextView keyName;
		private ImageView fastUnlockImg;
		private LinearLayout fast;
	}
}
