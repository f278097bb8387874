/*
 * Lists visitors by name, one row per VisitorInfo, and hands taps back to VisitorManageActivity.
 * Each bind attaches a click listener to the row's LinearLayout carrying the row position, so the
 * activity receives an index into the list it passed in. The inflater is obtained once, in the
 * constructor, from the given context.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.ui.VisitorManageActivity;
import com.lorlevan.utils.VisitorInfo;

import java.util.List;

public class VisitorManageAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<VisitorInfo> mVisitorInfoList = null;
    private VisitorManageActivity.AdapterListener mAdapterHandler;


    public VisitorManageAdapter(Context context, List<VisitorInfo> mVisitorInfoList, VisitorManageActivity.AdapterListener handler) {
        mInflater = LayoutInflater.from(context);
        this.mVisitorInfoList = mVisitorInfoList;
        this.mAdapterHandler = handler;
    }

    @Override
    public int getCount() {
        return mVisitorInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mVisitorInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewholder = new ViewHolder();
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_visitor, parent, false);
            viewholder.visitorName = (TextView) convertView.findViewById(R.id.listiteVisitorName);
            viewholder.visitorInfo = (LinearLayout) convertView.findViewById(R.id.listitemVisitor);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }

        // Replaced on every bind, so a recycled row reports its current position rather than the
        // one it was first built for.
        viewholder.visitorInfo.setOnClickListener(new AdapterChildClickListener(position));

        VisitorInfo mVisitorInfo = (VisitorInfo) mVisitorInfoList.get(position);

        if (mVisitorInfo.name != null) {
            viewholder.visitorName.setText(mVisitorInfo.name);
        }
        return convertView;
    }

    private class ViewHolder {
        private TextView visitorName;
        private LinearLayout visitorInfo;
    }

    /**
     * Captures one position and passes it to the activity's listener on click.
     */
    private class AdapterChildClickListener implements View.OnClickListener {
        int position = -1;

        private AdapterChildClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            mAdapterHandler.onClick(position);
        }
    }

}
