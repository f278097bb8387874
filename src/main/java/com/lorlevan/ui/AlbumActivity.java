/*
 * Runs a single-photo picker: a grid shows a camera tile followed by every image that AlbumHelper
 * reports across its buckets, and choices go into the static
 * RepairReportActivity.tempSelectBitmapList, which this screen shares with other activities.
 * Tapping a tile toggles it in that list, and once the list holds one item, further taps only
 * deselect or show a toast. The camera tile launches the system capture intent, whose result is
 * saved, added to the list and closes the screen. The Finish label reads "(n/1)", and the Preview
 * and Finish buttons are enabled only while the list is non-empty.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.lorlevan.adapter.AlbumGridViewAdapter;
import com.lorlevan.app.R;
import com.lorlevan.utils.AlbumHelper;
import com.lorlevan.utils.FileUtils;
import com.lorlevan.utils.ImageItem;
import com.lorlevan.utils.MsgBoxUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumActivity extends Activity
{
	/**
	 * Request code matched in onActivityResult to recognise the camera result.
	 */
	private static final int TAKE_PICTURE = 1;

	private LinearLayout mBack;
	private Button mPreview;
	private Button mFinish;
	private GridView mGridView;
	private AlbumGridViewAdapter mAdapter;
	/**
	 * Grid data: index 0 is always the camera tile, so grid position equals list index.
	 */
	private ArrayList<ImageItem> mDataList;
	private AlbumHelper helper;
	private List<ImageBucket> contentList;

	private void initWidget()
	{
		mBack = (LinearLayout) this.findViewById(R.id.albumBack);
		mPreview = (Button) this.findViewById(R.id.albumPreview);
		mFinish = (Button) this.findViewById(R.id.albumFinish);
		mGridView = (GridView) this.findViewById(R.id.albumGridView);

		mBack.setOnClickListener(mOnClickListener);
		mPreview.setOnClickListener(mOnClickListener);
		mFinish.setOnClickListener(mOnClickListener);

		// Label shows current count against the limit of one, e.g. "(0/1)" on an empty list.
		mFinish.setText(getResources().getString(R.string.cn_finish) + "(" + RepairReportActivity.tempSelectBitmapList.size() + "/1)");
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.albumBack:
				{
					onBackPressed();
					break;
				}
				case R.id.albumPreview:
				{
					// Preview only opens when something is selected; GalleryActivity receives
					// position "1" as a string extra.
					if (RepairReportActivity.tempSelectBitmapList.size() > 0)
					{
						Intent intent = new Intent();
						intent.putExtra("position", "1");
						intent.setClass(AlbumActivity.this, com.lorlevan.ui.GalleryActivity.class);
						startActivity(intent);
					}
					break;
				}
				case R.id.albumFinish:
				{
					onBackPressed();
					break;
				}
			}
		}
	};

	/**
	 * Builds mDataList with the camera tile first and then the image lists of the buckets in
	 * order, so with buckets of 3 and 2 images the list has 6 entries.
	 */
	private void initAlbumHelper()
	{

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		contentList = helper.getImagesBucketList(false);

		mDataList = new ArrayList<ImageItem>();

		// The camera tile reuses this decoded drawable, scaled to a 40x25 thumbnail; its id and
		// paths are empty because it is not a real image.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.add_camera);

		ImageItem takePhoto = new ImageItem();
		takePhoto.setBitmap(ThumbnailUtils.extractThumbnail(bm, 40, 25));
		takePhoto.imageId = "";
		takePhoto.isSelected = false;
		takePhoto.thumbnailPath = "";
		takePhoto.imagePath = "";

		mDataList.clear();
		mDataList.add(takePhoto);

		for (int i = 0; i < contentList.size(); i++)
		{
			mDataList.addAll(contentList.get(i).imageList);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album);
		// Widgets must exist before isShowOkBt runs, and mDataList must be filled before the
		// adapter is built from it.
		initWidget();
		IntentFilter intentFilter = new IntentFilter("data.broadcast.action");
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(broadcastReceiver, intentFilter);
		initAlbumHelper();
		isShowOkBt();
		mAdapter = new AlbumGridViewAdapter(this, mDataList, RepairReportActivity.tempSelectBitmapList);
		mAdapter.setOnItemClickListener(mOnItemClickListener);
		mGridView.setAdapter(mAdapter);
	}

	private AlbumGridViewAdapter.OnItemClickListener mOnItemClickListener = new AlbumGridViewAdapter.OnItemClickListener()
	{

		@Override
		public void onItemClick(final ToggleButton toggleButton, int position, boolean isChecked, Button chooseBt)
		{
			// Limit reached: the tap is undone visually, and it either removes the item if it is
			// the selected one or shows the limit toast; this also blocks the camera tile, since
			// it is never in the list.
			if (RepairReportActivity.tempSelectBitmapList.size() >= 1)
			{
				toggleButton.setChecked(false);
				chooseBt.setVisibility(View.GONE);
				if (!removeOneData(mDataList.get(position)))
				{
					MsgBoxUtil.ShowCustomToast(AlbumActivity.this, R.string.cn_rra_outof_photo_maxnum);
				}
				return;
			}

			//点击相机逻辑
			if (position == 0)
			{
				// Position 0 is the camera tile; its result is handled in onActivityResult under
				// TAKE_PICTURE.
				Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(openCameraIntent,TAKE_PICTURE);
				return;
			} else
			{
				if (isChecked)
				{
					chooseBt.setVisibility(View.VISIBLE);
					// The same ImageItem instance is stored, so a later remove finds it by
					// equality with mDataList's entry.
					RepairReportActivity.tempSelectBitmapList.add(mDataList.get(position));
					mFinish.setText(getResources().getString(R.string.cn_finish) + "(" + RepairReportActivity.tempSelectBitmapList.size() + "/1)");
				} else
				{
					RepairReportActivity.tempSelectBitmapList.remove(mDataList.get(position));
					chooseBt.setVisibility(View.GONE);
					mFinish.setText(getResources().getString(R.string.cn_finish) + "(" + RepairReportActivity.tempSelectBitmapList.size() + "/1)");
				}
			}

			isShowOkBt();
		}
	};

	@Override
	protected void onRestart()
	{
		// The selection list is static and may change while this screen is stopped, so button
		// state is refreshed on return.
		isShowOkBt();
		super.onRestart();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Returns false when the item is not selected, letting the caller show the limit toast
	 * instead.
	 */
	private boolean removeOneData(ImageItem imageItem)
	{
		if (RepairReportActivity.tempSelectBitmapList.contains(imageItem))
		{
			RepairReportActivity.tempSelectBitmapList.remove(imageItem);
			mFinish.setText(getResources().getString(R.string.cn_finish) + "(" + RepairReportActivity.tempSelectBitmapList.size() + "/1)");
			return true;
		}
		return false;
	}

	/**
	 * Called after selection changes; the label is rewritten in both branches so the count always
	 * matches the list size.
	 */
	private void isShowOkBt()
	{
		if (RepairReportActivity.tempSelectBitmapList.size() > 0)
		{
			mFinish.setText(getResources().getString(R.string.cn_finish) + "(" + RepairReportActivity.tempSelectBitmapList.size() + "/1)");
			mPreview.setPressed(true);
			mFinish.setPressed(true);
			mPreview.setClickable(true);
			mFinish.setClickable(true);
			mFinish.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
			mPreview.setTextColor(getResources().getColor(R.color.fontColor_darkgrey));
		} else
		{
			mFinish.setText(getResources().getString(R.string.cn_finish) + "(" + RepairReportActivity.tempSelectBitmapList.size() + "/1)");
			mPreview.setPressed(false);
			mPreview.setClickable(false);
			mFinish.setPressed(false);
			mFinish.setClickable(false);
			mFinish.setTextColor(getResources().getColor(R.color.fontColor_darkgrey_halfAlpha));
			mPreview.setTextColor(getResources().getColor(R.color.fontColor_darkgrey_halfAlpha));
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10 && resultCode == 11)
		{

		} else if (requestCode == TAKE_PICTURE &&
				RepairReportActivity.tempSelectBitmapList.size()<1&&
				resultCode == RESULT_OK )
		{
			// The millisecond timestamp names the saved file; imagePath is composed from
			// FileUtils.SDPATH, that name and a .JPEG suffix.
			String fileName = String.valueOf(System.currentTimeMillis());
			Bitmap bm = (Bitmap) data.getExtras().get("data");
			FileUtils.saveBitmap(bm, fileName);

			ImageItem takePhoto = new ImageItem();
			takePhoto.setBitmap(bm);
			takePhoto.imagePath = new File(FileUtils.SDPATH,fileName+".JPEG").getPath();

			RepairReportActivity.tempSelectBitmapList.add(takePhoto);
			// Closes the picker straight after adding the captured photo.
			finish();
		}

	}
}
