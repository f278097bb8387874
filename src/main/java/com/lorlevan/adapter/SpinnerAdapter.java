/*
 * Supplies a spinner with the community title of each GetKeyResponse.KeyInfo, one row per entry,
 * reusing rows through a ViewHolder tag. Only getView is overridden, so BaseAdapter's default
 * drop-down view uses the same spinner layout.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.app.R;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {

    /**
     * Held by reference, so the spinner shows whatever the caller's list holds when it next asks
     * for views.
     */
    private List<GetKeyResponse.KeyInfo> CommunityInfoList;
    private Context mContext;

    public SpinnerAdapter(Context context, List<GetKeyResponse.KeyInfo> CommunityInfoList) {
        mContext = context;
        this.CommunityInfoList = CommunityInfoList;
    }

    @Override
    public int getCount() {
        return CommunityInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return CommunityInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.spinner, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.monitorName = (TextView) view.findViewById(R.id.listitem_monitor_comment);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.monitorName.setText(CommunityInfoList.get(i).mCommunityTitle);
        return view;
    }

    private static class ViewHolder {
        private TextView monitorName;
    }
}
