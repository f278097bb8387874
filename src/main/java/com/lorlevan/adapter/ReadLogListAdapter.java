/*
 * Shows a list of SLog entries, one row per record, with the date, the time to the minute, the
 * operation name and the key description. getView reuses rows through a ViewHolder tag and derives
 * every string from the record at that position.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.LockDescription;
import com.lorlevan.utils.SLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReadLogListAdapter extends BaseAdapter{

    private List<SLog> mSLogList;
    private Context mContext;

    public ReadLogListAdapter(Context context, List<SLog> sloglist){
        mContext = context;
        mSLogList = sloglist;
    }

    @Override
    public int getCount() {
        return mSLogList.size();
    }

    @Override
    public Object getItem(int i) {
        return mSLogList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup){
        ViewHolder viewHolder;

        if(view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.listitem_readlog, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.mOperation = (TextView) view.findViewById(R.id.logitemOperation);
            viewHolder.mTime = (TextView) view.findViewById(R.id.logitemTime);
            viewHolder.mOperator = (TextView) view.findViewById(R.id.logitemName);
            viewHolder.mDetailTime = (TextView) view.findViewById(R.id.logitemDetailTime);
            viewHolder.mDetailOperation = (TextView) view.findViewById(R.id.logitemDetailOperation);


            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }

        SLog slog = (SLog)mSLogList.get(i);
        // A new formatter is built for each row. mTimeStp is in seconds; multiplying by the long
        // 1000L keeps the millisecond product from overflowing int before Date receives it.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        // Cutting the yyyy-MM-dd HH:mm:ss output at 16 characters drops the seconds, leaving
        // yyyy-MM-dd HH:mm. Its first 10 characters are the date alone, which fills the short time
        // field.
        String strDetailTime = formatter.format(new Date(slog.mTimeStp*1000L)).toString().substring(0, 16);

        viewHolder.mTime.setText(strDetailTime.subSequence(0, 10));
        viewHolder.mDetailTime.setText(strDetailTime);

        // The same LockDescription text fills both the summary and the detail operation fields.
        String cmdName = LockDescription.GetCmdDesc(slog.mCmdType);
        viewHolder.mOperation.setText(cmdName);
        viewHolder.mDetailOperation.setText(cmdName);
        viewHolder.mOperator.setText(slog.mkeyDesc);

        return view;
    }

    private static class ViewHolder{
        private TextView mOperation;
        private TextView mTime;
        private TextView mOperator;
        private TextView mDetailTime;
        private TextView mDetailOperation;
    }
}
