/*
 * Binds stored push messages to list rows showing a title, an unread mark, a time, a summary and a
 * delete button. The summary and creation time come from the message's serialized extra field,
 * which is turned back into a string map. Two public position lists decide the title color:
 * positions in SelectedList are drawn red, and all others dark grey. Taps on the delete button are
 * passed, with the row position, to a listener registered through setOnRightItemClickListener.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.SerializableInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentMsgListAdapter extends BaseAdapter {
    private Context mContext;
    private List<STOData.JPushMessageInfo> mMessageList;
    /**
     * These lists store positions, not message ids, so they go stale when items are removed or
     * reordered unless the caller updates them.
     */
    public ArrayList<Integer> SelectedList = new ArrayList<Integer>();
    public ArrayList<Integer> DeselectedList = new ArrayList<Integer>();
    /**
     * Stays null until a listener is set, and delete taps before that are ignored.
     */
    private onRightItemClickListener mDeleteListener = null;

    public FragmentMsgListAdapter(Context context, List<STOData.JPushMessageInfo> msglist) {
        mContext = context;
        mMessageList = msglist;
    }

    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_message, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.msgTitle = (TextView) convertView.findViewById(R.id.messageItemTitle);
            viewHolder.redPoint = (ImageView) convertView.findViewById(R.id.messageItemNewMark);
            viewHolder.msgTime = (TextView) convertView.findViewById(R.id.messageItemTime);
            viewHolder.msgContent = (TextView) convertView.findViewById(R.id.messageItemContent);
            viewHolder.deleteBt = (Button) convertView.findViewById(R.id.messageItemDelete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        STOData.JPushMessageInfo msginfo = mMessageList.get(position);

        viewHolder.msgTitle.setText(msginfo.messagealert);

        // A haveread value of 0 means unread and shows the red point, and any other value hides
        // it. Both branches set visibility so a recycled row never keeps a stale mark.
        if (msginfo.haveread == 0) {
            viewHolder.redPoint.setVisibility(View.VISIBLE);
        } else {
            viewHolder.redPoint.setVisibility(View.GONE);
        }
        // With null extra, the summary and time keep the values of the recycled row.
        if (msginfo.extra != null) {
            HashMap<String, String> map = SerializableInterface.deserialize(msginfo.extra);
            // The keys are checked separately, so a message with a summary but no createTime still
            // shows its summary.
            if (map.containsKey("summary")) {
                String summary = map.get("summary");
                viewHolder.msgContent.setText(summary);
            }
            if (map.containsKey("createTime")) {
                String createTime = map.get("createTime");
                viewHolder.msgTime.setText(createTime);
            }
        }
        // The click handler is rebuilt on each bind so it captures this row's final position.
        // mDeleteListener is read at click time, so a listener set later still applies.
        viewHolder.deleteBt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDeleteListener != null) {
                    mDeleteListener.onRightItemClick(v, position);
                }
            }
        });

        // A position that is in both lists is drawn red because SelectedList is checked first. The
        // DeselectedList branch and the default branch both give dark grey.
        if (SelectedList.contains(position)) {
            viewHolder.msgTitle.setTextColor(mContext.getResources().getColor(R.color.fontColor_red));
        } else if (DeselectedList.contains(position)) {
            viewHolder.msgTitle.setTextColor(mContext.getResources()
                    .getColor(R.color.fontColor_darkgrey));
        } else {
            viewHolder.msgTitle.setTextColor(mContext.getResources()
                    .getColor(R.color.fontColor_darkgrey));
        }

        return convertView;
    }

    /**
     * Callback for the delete button; position is the adapter position of the tapped row.
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    public void setOnRightItemClickListener(onRightItemClickListener listener) {
        mDeleteListener = listener;
    }

    private static class ViewHolder {
        private TextView msgTitle;
        private TextView msgTime;
        private TextView msgContent;
        private ImageView redPoint;
        private Button deleteBt;
    }
}
