/*
 * Shows each community entry from the server response by its mTitle in the shared name row that
 * NameListAdapter recycles.
 */
package com.lorlevan.adapter;

import android.content.Context;

import com.lorlevan.api.GetCommunityResponse;

import java.util.List;

/**
 * Lists communities by title.
 */
public class CommunityListAdapter extends NameListAdapter<GetCommunityResponse.CommunityInfo> {
	public CommunityListAdapter(Context context, List<GetCommunityResponse.CommunityInfo> list) {
		super(context, list);
	}

	@Override
	String nameOf(GetCommunityResponse.CommunityInfo item) {
		return item.mTitle;
	}
}
