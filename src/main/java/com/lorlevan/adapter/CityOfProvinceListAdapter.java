/*
 * Shows each CityOfProvince by its mCityName in the shared name row that NameListAdapter builds
 * and recycles.
 */
package com.lorlevan.adapter;

import android.content.Context;

import com.lorlevan.utils.CityOfProvince;

import java.util.List;

/**
 * Lists the cities of one province by name.
 */
public class CityOfProvinceListAdapter extends NameListAdapter<CityOfProvince> {
	public CityOfProvinceListAdapter(Context context, List<CityOfProvince> list) {
		super(context, list);
	}

	@Override
	String nameOf(CityOfProvince item) {
		return item.mCityName;
	}
}
