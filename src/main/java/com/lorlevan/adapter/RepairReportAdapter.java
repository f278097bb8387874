/*
 * Feeds a grid of picked images, each drawn from its ImageItem bitmap, with an add-image tile
 * after the last picture. loading starts a background thread that raises the shared Bimp.max
 * counter toward the list size and posts a message at each step. The handler, bound to the thread
 * that built the adapter, answers each message with notifyDataSetChanged, so the grid refreshes on
 * that thread. update only calls loading.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lorlevan.app.R;
import com.lorlevan.utils.Bimp;
import com.lorlevan.utils.ImageItem;

import java.util.List;

public class RepairReportAdapter extends BaseAdapter {

    private List<ImageItem> mImageList;
    private Context mContext;

    public RepairReportAdapter(Context context, List<ImageItem> arealist) {
        mContext = context;
        mImageList = arealist;
    }

    public void update() {
        loading();
    }


    /**
     * Gives one slot per image plus the add tile. When the list holds exactly one image, the count
     * is 1 and only that image is shown. Example: 3 images give 4 slots.
     */
    @Override
    public int getCount() {
        int count = 0;
        if (mImageList.size() == 1) {
            count = 1;
        } else {
            count = mImageList.size() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return mImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_published_grida, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The slot just past the last image is the add tile, and it is hidden when it falls at
        // position 1.
        if(position == mImageList.size()){
            viewHolder.image.setImageResource(R.drawable.ic_add_image);
            if (position == 1) {
                viewHolder.image.setVisibility(View.GONE);
            }
        } else {
            viewHolder.image.setImageBitmap(mImageList.get(position).getBitmap());
        }
        return convertView;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the adapter. A what of 1 is the only message it acts on.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    notifyDataSetChanged();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    /**
     * The thread loops without waiting. On each pass it adds 1 to Bimp.max and posts a refresh;
     * once Bimp.max equals the list size it posts one last refresh and stops. Example: Bimp.max 2
     * with 4 images posts three messages.
     */
    public void loading() {
        new Thread(new Runnable() {
            public void run() {
                while (true) {
                    if (Bimp.max == mImageList.size()) {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        break;
                    } else {
                        Bimp.max += 1;
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            }
        }).start();
    }

    private static class ViewHolder {
        private ImageView image;
    }
}
