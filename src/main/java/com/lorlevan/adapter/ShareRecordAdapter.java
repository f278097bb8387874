/*
 * Shows a history of key shares from MKeyShareRecord entries. Each row gets the fixed share label,
 * the share date, and a sentence built from that date, the receiver comment and an authorisation
 * label. The label is permanent, or temporary followed by an end date. Dates come from
 * CBL.GetFormatDateStringBySecond, which takes seconds, and only their first 10 characters are
 * kept.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.MKeyShareRecord;

import java.util.List;

public class ShareRecordAdapter extends BaseAdapter {

    private List<MKeyShareRecord> mShareRecordList;
    private Context mContext;

    public ShareRecordAdapter(Context context, List<MKeyShareRecord> recordlist) {
        mContext = context;
        mShareRecordList = recordlist;
    }

    @Override
    public int getCount() {
        return mShareRecordList.size();
    }

    @Override
    public Object getItem(int i) {
        return mShareRecordList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.listitem_mkey_sharerecord, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.operationType = (TextView) view.findViewById(R.id.sharerecordItemType);
            viewHolder.operationTime = (TextView) view.findViewById(R.id.sharerecordItemShareTime);
            viewHolder.recordContent = (TextView) view.findViewById(R.id.sharerecorditemContent);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        MKeyShareRecord record = mShareRecordList.get(i);
        // The type label is always the fixed text meaning share, since every record here is a
        // share.
        viewHolder.operationType.setText("分享");
        String stringOperationTime = CBL.GetFormatDateStringBySecond(record.mKeyShareTime).substring(0, 10);
        viewHolder.operationTime.setText(stringOperationTime);
        String content = "";
        String stringAunthType = "";
        String stringAuthEndTime = "";
        String stringReceiverComment = record.mKeyComment;

        // An mKeyAuthend of 0 means no end time, and the permanent label ends the sentence. Any
        // other value is an end time in seconds; its first 10 formatted characters follow the
        // temporary label.
        if(record.mKeyAuthend == 0){
            stringAunthType = mContext.getResources().getString(R.string.cn_ska_autytype_permanent);
            // In translation the sentence reads "you shared the key on <date> with <receiver>",
            // followed by the label. The parts are joined with no spaces between them.
            content = "您于" + stringOperationTime + "分享钥匙给" + stringReceiverComment + stringAunthType;
        }else{
            stringAunthType = mContext.getResources().getString(R.string.cn_ska_authtype_temperary);
            stringAuthEndTime = CBL.GetFormatDateStringBySecond(record.mKeyAuthend).substring(0, 10);
            content = "您于" + stringOperationTime + "分享钥匙给" + stringReceiverComment + stringAunthType + stringAuthEndTime;
        }


        viewHolder.recordContent.setText(content);

        return view;
    }

    private static class ViewHolder {

        private TextView operationType;
        private TextView operationTime;
        private TextView recordContent;
    }
}
