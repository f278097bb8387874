/*
 * Backs an expandable list in which each group is a property-management record and its children
 * are community records. The child list runs parallel to the group list: mChildList.get(g) holds
 * the children of group g, so both lists must match in size and order. A group row shows a name
 * and an arrow that points up when the group is expanded. Tapping the intro text passes the group
 * position to the listener the caller supplies. A child row shows a community title and its
 * contact phone.
 */
package com.lorlevan.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetPropertyInfoResponse;
import com.lorlevan.app.R;
import com.lorlevan.ui.FragmentCommunityLife;

import java.util.List;

public class FragmentCommunityLifeAdapter extends BaseExpandableListAdapter {
	private Activity mActivity;
	private List<GetPropertyInfoResponse.PMInfo>mGroupList;
	private List<List<GetCommunityResponse.CommunityInfo>> mChildList;
	private FragmentCommunityLife.AdapterGroupListener mAdapterGroupListener;
	private FragmentCommunityLife.AdapterChildListener mAdapterChildListener;

	public FragmentCommunityLifeAdapter(Activity activity, List<GetPropertyInfoResponse.PMInfo> groupList, List<List<GetCommunityResponse.CommunityInfo>> childList,
			FragmentCommunityLife.AdapterGroupListener mAdapterGroupListener, FragmentCommunityLife.AdapterChildListener mAdapterChildListener) {
		mActivity 			= activity;
		mGroupList 			= groupList;
		mChildList 			= childList;
		this.mAdapterGroupListener	= mAdapterGroupListener;
		this.mAdapterChildListener	= mAdapterChildListener;
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws if groupPosition has no entry in mChildList, which is why the two lists must line
		// up.
		return mChildList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildList.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are only positions, so hasStableIds reports false: an id no longer names the same item
	 * once the lists change.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A holder is created on every call, but it is kept only when a new row is inflated; for a
		// recycled row it is replaced by the holder in the tag.
		GroupViewHolder viewholder = new GroupViewHolder();

		if(convertView == null) {
			convertView	= mActivity.getLayoutInflater().inflate(R.layout.listitem_pmpage_group, parent, false);

			viewholder.pmArrow	= (ImageView)convertView.findViewById(R.id.pmpage_group_arrow);
			viewholder.pmName	= (TextView)convertView.findViewById(R.id.pmpage_group_pmname);
			viewholder.pmIntro	= (TextView)convertView.findViewById(R.id.pmpage_group_pmintro);
			
			convertView.setTag(viewholder);
		} else {
			viewholder = (GroupViewHolder)convertView.getTag();
		}
		
		GetPropertyInfoResponse.PMInfo pminfo = mGroupList.get(groupPosition);
		viewholder.pmName.setText(pminfo.mPropertyTitle);
		// A fresh listener is set on every bind so that a recycled row reports its current group
		// position, not the one it was first created for.
		viewholder.pmIntro.setOnClickListener(new AdapterGroupClickListener(groupPosition));

		// The arrow is set on each bind because the expanded state can change while the data stays
		// the same.
		if(isExpanded) {
			viewholder.pmArrow.setImageResource(R.drawable.ic_arrow_up);
		} else {
			viewholder.pmArrow.setImageResource(R.drawable.ic_arrow_down);
		}
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewholder = new ChildViewHolder();

		if(convertView == null) {
			convertView	= mActivity.getLayoutInflater().inflate(R.layout.listitem_pmpage_child, parent, false);

			viewholder.comName			= (TextView)convertView.findViewById(R.id.pmpage_child_comname);
			viewholder.comServicePhone	= (TextView)convertView.findViewById(R.id.pmpage_child_servicephone);
			
			convertView.setTag(viewholder);
		} else {
			viewholder = (ChildViewHolder)convertView.getTag();
		}

		// Child positions index into their own group's sub-list, so the same childPosition names
		// different items in different groups.
		GetCommunityResponse.CommunityInfo cominfo = mChildList.get(groupPosition).get(childPosition);

		viewholder.comName.setText(cominfo.mTitle);
		viewholder.comServicePhone.setText(cominfo.mContactPhone);
		return convertView;
	}

	/**
	 * Every child is selectable, so the list's child-click callback fires for all of them.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private static class GroupViewHolder {
		private ImageView pmArrow;
		private TextView pmName;
		private TextView pmIntro;
	}

	private static class ChildViewHolder {
		private TextView comName;
		private TextView comServicePhone;
	}

	/**
	 * Captures a group position at bind time and forwards it to the group listener when the view
	 * is clicked.
	 */
	private class AdapterGroupClickListener implements View.OnClickListener {
		int groupposition = -1;

		private AdapterGroupClickListener(int groupposition) {
			this.groupposition = groupposition;
		}

		@Override
		public void onClick(View view) {
			mAdapterGroupListener.onClick(groupposition);
		}
	}

	/**
	 * Carries a group position, a child position and a flag for whether the phone field was
	 * tapped, and forwards all three to the child listener.
	 */
	private class AdapterChildClickListener implements View.OnClickListener {
		int groupPosition = -1;
		int childPosition = -1;
		boolean isServicePhone;
		
		private AdapterChildClickListener(int groupPosition, int childPosition, boolean isServicePhone) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
			this.isServicePhone = isServicePhone;
		}

		@Override
		public void onClick(View view) {
			mAdapterChildListener.onClick(groupPosition, childPosition, isServicePhone);
		}
	}
}
