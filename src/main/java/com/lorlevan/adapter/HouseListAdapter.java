/*
 * Shows each house entry from the server response by its mHouseNum in the shared name row that
 * NameListAdapter recycles.
 */
package com.lorlevan.adapter;

import android.content.Context;

import com.lorlevan.api.GetHouseResponse;

import java.util.List;

/**
 * Lists houses by house number.
 */
public class HouseListAdapter extends NameListAdapter<GetHouseResponse.HouseInfo> {
	public HouseListAdapter(Context context, List<GetHouseResponse.HouseInfo> list) {
		super(context, list);
	}

	@Override
	String nameOf(GetHouseResponse.HouseInfo item) {
		return item.mHouseNum;
	}
}
