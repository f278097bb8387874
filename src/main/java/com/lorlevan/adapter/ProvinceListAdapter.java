/*
 * Shows each Province by its mProvinceName in the shared name row that NameListAdapter builds and
 * recycles.
 */
package com.lorlevan.adapter;

import android.content.Context;

import com.lorlevan.utils.Province;

import java.util.List;

/**
 * Lists provinces by name.
 */
public class ProvinceListAdapter extends NameListAdapter<Province> {
	public ProvinceListAdapter(Context context, List<Province> list) {
		super(context, list);
	}

	@Override
	String nameOf(Province item) {
		return item.mProvinceName;
	}
}
