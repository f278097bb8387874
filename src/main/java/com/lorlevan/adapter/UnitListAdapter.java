/*
 * Shows each unit entry from the server response by its mTitle in the shared name row that
 * NameListAdapter recycles.
 */
package com.lorlevan.adapter;

import android.content.Context;

import com.lorlevan.api.GetUnitResponse;

import java.util.List;

/**
 * Lists units by title.
 */
public class UnitListAdapter extends NameListAdapter<GetUnitResponse.UnitInfo> {
	public UnitListAdapter(Context context, List<GetUnitResponse.UnitInfo> list) {
		super(context, list);
	}

	@Override
	String nameOf(GetUnitResponse.UnitInfo item) {
		return item.mTitle;
	}
}
