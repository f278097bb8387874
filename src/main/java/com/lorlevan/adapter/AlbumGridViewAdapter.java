/*
 * Binds each ImageItem of the data list into a recycled grid cell. The cell shows the item's
 * bitmap, a toggle that is checked when the item is in the selected list, and a choose button that
 * is visible only in that case. The adapter never edits either list. The listener receives the
 * toggle, the position, the new checked state and the button, and it must update the selected list
 * and views itself. Both lists are held by reference, so callers call notifyDataSetChanged after
 * changing them.
 */
package com.lorlevan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.lorlevan.app.R;
import com.lorlevan.utils.ImageItem;

import java.util.ArrayList;

/**
 * Album grid: one cell per picture with a toggle over it; the tick shows on the pictures that are
 * in the selected list. A tap on the toggle is handed to the listener with the cell's position.
 */
public class AlbumGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ImageItem> mDataList;
	private ArrayList<ImageItem> mSelectedList;
	private OnItemClickListener mOnItemClickListener;

	public AlbumGridViewAdapter(Context context, ArrayList<ImageItem> dataList, ArrayList<ImageItem> selectedList) {
		mContext = context;
		mDataList = dataList;
		mSelectedList = selectedList;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			// The cell is inflated against the parent so that its layout params apply, but it is
			// not attached here; the grid attaches the returned view.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.griditem_album, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(R.id.griditem_album_image);
			viewHolder.toggleButton = (ToggleButton) convertView.findViewById(R.id.griditem_album_toggle_button);
			viewHolder.chooseBt = (Button) convertView.findViewById(R.id.griditem_album_choosedbt);
			// The holder is stored as the cell's tag, so a recycled cell skips the three
			// findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		ImageItem item = mDataList.get(position);
		viewHolder.image.setImageBitmap(item.getBitmap());
		// Membership is decided by the selected list's contains, which uses ImageItem's equals.
		boolean selected = mSelectedList.contains(item);
		viewHolder.toggleButton.setChecked(selected);
		viewHolder.chooseBt.setVisibility(selected ? View.VISIBLE : View.GONE);
		// A new listener is set on every bind, so a recycled cell reports the position it shows
		// now, not the one it was first made for.
		viewHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					// A ToggleButton flips its checked state before its click listener runs, so
					// isChecked is the state after the tap.
					mOnItemClickListener.onItemClick(viewHolder.toggleButton, position, viewHolder.toggleButton.isChecked(), viewHolder.chooseBt);
				}
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		private ImageView image;
		private ToggleButton toggleButton;
		private Button chooseBt;
	}

	public interface OnItemClickListener {
		void onItemClick(ToggleButton toggleButton, int position, boolean isChecked, Button chooseBt);
	}
}
