/*
 * Shows unit entries in the spinner layout, one joined title per row, built from the community,
 * building, unit and house number fields. Rows are reused through a ViewHolder tag.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.UnitInfo;

import java.util.List;

public class UnitListInfoAdapter extends BaseAdapter {

    private static final String TAG = "UnitListInfoAdapter";
    private List<UnitInfo> mUnitInfoList;
    private Context mContext;

    public UnitListInfoAdapter(Context context, List<UnitInfo> UnitInfoList) {
        mContext = context;
        this.mUnitInfoList = UnitInfoList;

    }

    @Override
    public int getCount() {
        return mUnitInfoList.size();
    }

    @Override
    public Object getItem(int i) {
        return mUnitInfoList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;

        if (view == null) {

            view = LayoutInflater.from(mContext).inflate(R.layout.spinner, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.monitorName = (TextView) view.findViewById(R.id.listitem_monitor_comment);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Non-null parts are joined in a fixed order, and each part after the first is preceded by
        // a hyphen. Null parts are skipped together with their hyphen. Example: community A,
        // building null, unit 3 and house 101 give A-3-101. A null community with building B gives
        // -B, because the hyphen belongs to each later part.
        String Title = "";
        if (mUnitInfoList.get(i).CommunityTitle != null) {
            Title += mUnitInfoList.get(i).CommunityTitle ;
        }
        if (mUnitInfoList.get(i).BuildingTitle != null) {
            Title += "-"+mUnitInfoList.get(i).BuildingTitle ;
        }
        if (mUnitInfoList.get(i).UnitTitle != null) {
            Title += "-"+mUnitInfoList.get(i).UnitTitle ;
        }
        if (mUnitInfoList.get(i).HouseNum != null) {
            Title += "-"+mUnitInfoList.get(i).HouseNum ;
        }

        viewHolder.monitorName.setText(Title);
        return view;
    }

    private static class ViewHolder {
        private TextView monitorName;
    }
}
