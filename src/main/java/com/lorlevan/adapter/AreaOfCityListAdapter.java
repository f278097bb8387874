/*
 * Shows each AreaOfCity by its mAreaName in the shared name row that NameListAdapter builds and
 * recycles.
 */
package com.lorlevan.adapter;

import android.content.Context;

import com.lorlevan.utils.AreaOfCity;

import java.util.List;

/**
 * Lists the areas of one city by name.
 */
public class AreaOfCityListAdapter extends NameListAdapter<AreaOfCity> {
	public AreaOfCityListAdapter(Context context, List<AreaOfCity> list) {
		super(context, list);
	}

	@Override
	String nameOf(AreaOfCity item) {
		return item.mAreaName;
	}
}
