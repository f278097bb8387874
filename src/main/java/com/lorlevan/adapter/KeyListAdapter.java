/*
 * Binds a list of SKey entries to list rows for one of three key kinds chosen at construction:
 * managed keys, plain keys or fingerprints. getView inflates listitem_lock_key only when there is
 * no row to recycle, caches the row's four child views in a KeyViewHolder stored as the view tag,
 * and then fills them according to mKeyType. For managed keys it asks CBL, by key id and lock id,
 * whether the key is assigned and when it expires, and turns those answers into the status text,
 * the end date and the icon. The selection index is only stored and returned here; row binding
 * does not read it.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.db.CBL;
import com.lorlevan.utils.SKey;

import java.util.List;

public class KeyListAdapter extends BaseAdapter {

    /**
     * Values accepted as key_type; getView picks one of its three binding branches by comparing
     * mKeyType against them.
     */
    public final static int KEYTYPE_SKEY = 0;
    public final static int KEYTYPE_MKEY = 1;
    public final static int KEYTYPE_FINGERPRINT = 2;

    private Context mContext;
    private List<SKey> mKeyList;
    private int mKeyType;
    /**
     * Lock identifier passed with every CBL lookup in managed-key mode; the constructor receives
     * it as lockAddr.
     */
    private String mLockId;
    // 选中key位置
    private int mSelected = -1;

    /**
     * Keeps the caller's list by reference, so later changes to it appear once the caller notifies
     * the adapter.
     */
    public KeyListAdapter(Context context, List<SKey> keylist, int key_type, String lockAddr){
        mContext = context;
        mKeyList = keylist;
        mKeyType = key_type;
        mLockId = lockAddr;
    }

    /**
     * The initial value -1 means no row is selected.
     */
    public void setSelectPos(int pos){
        mSelected = pos;
    }

    public int getSelectPos(){
        return mSelected;
    }

    /**
     * Every row reports itself enabled, so the list delivers clicks for all positions.
     */
    @Override
    public boolean areAllItemsEnabled(){
        return true;
    }

    @Override
    public boolean isEnabled(int arg0){
        return true;
    }

    @Override
    public int getCount() {
        return mKeyList.size();
    }

    @Override
    public Object getItem(int i) {
        return mKeyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        KeyViewHolder viewHolder;

        if(view == null){
            // The holder is stored as the tag so that recycled rows skip the findViewById lookups.
            view = LayoutInflater.from(mContext).inflate(R.layout.listitem_lock_key, viewGroup, false);
            viewHolder = new KeyViewHolder();
            viewHolder.mImage = (ImageView) view.findViewById(R.id.keyStateImg);
            viewHolder.mKeyName = (TextView) view.findViewById(R.id.keyName);
            viewHolder.mAssignState = (TextView) view.findViewById(R.id.keyInfo1);
            viewHolder.mExpireTime = (TextView) view.findViewById(R.id.keyInfo2);

            view.setTag(viewHolder);
        }else{
            viewHolder = (KeyViewHolder)view.getTag();
        }

        SKey key = (SKey) mKeyList.get(i);

        if(mKeyType == KEYTYPE_MKEY){
            viewHolder.mKeyName.setText(key.mComment);
            // The stored expiry is kept in seconds, like cur_stmp below, so the two are compared
            // in the same unit.
            long expire_stmp = CBL.GetInstance().GetMKeyExpireTime(key.mKeyId, mLockId);
            boolean hasExpire = false;
            boolean hasAssigned = false;

            // Assigned state comes from CBL for this key on this lock. It decides the status text
            // and, further down, whether the icon reflects expiry at all.
            if(CBL.GetInstance().GetMKeyUsed(key.mKeyId, mLockId)){
                hasAssigned = true;
                viewHolder.mAssignState.setText(R.string.cn_kla_already_distribute);
            }else{
                hasAssigned = false;
                viewHolder.mAssignState.setText(R.string.cn_kla_not_distribute);
            }

            long cur_stmp = (System.currentTimeMillis())/1000;
            // An expiry of 0 means no end date. Example: with cur_stmp 900, an expire_stmp of 1000
            // is still valid and 800 is expired. Both cases show the end date, cut to the first 10
            // characters of the formatted string.
            if(expire_stmp != 0 && expire_stmp > cur_stmp){
                hasExpire = false;
                viewHolder.mExpireTime.setText("("+viewHolder.mExpireTime.getResources().getString(R.string.cn_kla_enddate)
                        +CBL.GetFormatDateStringBySecond(expire_stmp).subSequence(0, 10) + ")");
            }else if(expire_stmp != 0 && expire_stmp < cur_stmp){
                hasExpire = true;
                viewHolder.mExpireTime.setText("("+viewHolder.mExpireTime.getResources().getString(R.string.cn_kla_enddate)
                        +CBL.GetFormatDateStringBySecond(expire_stmp).subSequence(0, 10) + ")");
            }else{
                hasExpire = false;
                viewHolder.mExpireTime.setText("("+viewHolder.mExpireTime.getResources().getString(R.string.cn_kla_forever_valid) + ")");
            }

            // An assigned, expired key gets the diselected icon and an assigned, valid key the
            // selected icon. An unassigned key gets the unknown icon whatever its expiry.
            if(hasAssigned){
                if(hasExpire){
                    viewHolder.mImage.setImageResource(R.drawable.ic_circle_diselected);
                }else{
                    viewHolder.mImage.setImageResource(R.drawable.ic_circle_selected);
                }
            }else{
                viewHolder.mImage.setImageResource(R.drawable.ic_circle_unkonwn);
            }
        }else if(mKeyType == KEYTYPE_SKEY){
            viewHolder.mKeyName.setText(key.mComment);
            // Shows the six characters at indexes 2 to 7 of mKey, so mKey must be at least 8
            // characters long or substring throws.
            viewHolder.mAssignState.setText("ID: " + key.mKey.substring(2, 8));
            viewHolder.mExpireTime.setText("");
        }else if(mKeyType == KEYTYPE_FINGERPRINT){
            // The status image is hidden for fingerprints, and the second line shows the finger-id
            // label followed by mKeyId.
            viewHolder.mImage.setVisibility(View.GONE);
            viewHolder.mKeyName.setText(key.mComment);
            viewHolder.mAssignState.setText(mContext.getResources().getString(R.string.cn_fma_finger_id) + key.mKeyId);
            viewHolder.mExpireTime.setText("");
        }

        return view;
    }

    static class KeyViewHolder {
        ImageView mImage;
        TextView mKeyName;
        TextView mAssignState;
        TextView mExpireTime;
    }

}
