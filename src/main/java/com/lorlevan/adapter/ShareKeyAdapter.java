/*
 * Lists share receivers, one row per phone number, each with an editable name field and a delete
 * icon. Row events go back to ShareKeyActivity through two listeners: a delete tap reports its row
 * position to AdapterListener, and each finished name edit reports the position and the new text
 * to AdapterEditTextListener. The names list is read by the same index as the phones list, so when
 * present it needs at least as many entries. getView rebinds both listeners on every call because
 * a recycled row may now stand for a different position.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.ui.ShareKeyActivity;

import java.util.List;

public class ShareKeyAdapter extends BaseAdapter {
    private List<String> mReceiverPhoneList;
    private List<String> mReceiverNameList;
    private Context mContext;
    private ShareKeyActivity.AdapterListener mAdapterListener;
    private ShareKeyActivity.AdapterEditTextListener mAdapterEditTextListener;
    /**
     * Set true in the constructor and not changed in this class. While it is true and the names
     * list exists, each bind copies the stored name into the field.
     */
    private boolean needNotifyReceiverName;

    public ShareKeyAdapter(Context context, List<String> receiverphone, List<String> receivername, ShareKeyActivity.AdapterListener mAdapterListener, ShareKeyActivity.AdapterEditTextListener mAdapterEditTextListener) {
        needNotifyReceiverName = true;
        mContext = context;
        mReceiverPhoneList = receiverphone;
        mReceiverNameList = receivername;
        this.mAdapterListener = mAdapterListener;
        this.mAdapterEditTextListener = mAdapterEditTextListener;
    }

    @Override
    public int getCount() {
        // The row count follows the phone list only.
        return mReceiverPhoneList.size();
    }

    @Override
    public Object getItem(int i) {
        return mReceiverPhoneList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if(view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.listitem_sharekey, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.receiverPhone = (TextView) view.findViewById(R.id.sharekeyItemReceiverPhone);
            viewHolder.receiverName = (EditText) view.findViewById(R.id.sharekeyItemReceiverName);
            viewHolder.deleteImg = (ImageView) view.findViewById(R.id.sharekeyItemDelete);
            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.receiverPhone.setText(mReceiverPhoneList.get(i));
        viewHolder.receiverName.removeTextChangedListener(viewHolder.nameWatcher);
        if(needNotifyReceiverName && mReceiverNameList != null){
            // The previous watcher is removed first, so setText here reports to no row.
            viewHolder.receiverName.setText(mReceiverNameList.get(i));
        }
        // A fresh click listener carrying this position replaces the old one, so a recycled row
        // deletes the entry it now shows.
        viewHolder.deleteImg.setOnClickListener(new AdapterClickListener(i));
        // Each row keeps one text watcher, replaced on every bind, so edits report the current
        // position.
        viewHolder.nameWatcher = new AdapterEditTextChangeListener(i);
        viewHolder.receiverName.addTextChangedListener(viewHolder.nameWatcher);
        return view;
    }

    /**
     * Holds the row position fixed at bind time and forwards taps to the activity with it.
     */
    private class AdapterClickListener implements View.OnClickListener {
        int position = -1;

        private AdapterClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            mAdapterListener.onClick(position);
        }
    }

    /**
     * Only afterTextChanged does anything. It forwards the finished text together with the
     * position captured when the watcher was created.
     */
    private class AdapterEditTextChangeListener implements TextWatcher {
        int position = -1;

        private AdapterEditTextChangeListener(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            mAdapterEditTextListener.afterTextChanged(position, editable);
        }
    }


    private static class ViewHolder {
        private TextView receiverPhone;
        private EditText receiverName;
        private ImageView deleteImg;
        /**
         * The watcher currently attached to receiverName, kept so the next bind can remove it
         * before the text is changed.
         */
        private TextWatcher nameWatcher;
    }
}
