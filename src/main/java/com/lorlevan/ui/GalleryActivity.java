/*
 * Pages through the selected photos in a ViewPager, with one ImageView per item built in onCreate.
 * Delete removes the current photo from both the shared selection list and the page list, which
 * must stay aligned index by index. The finish button's label counts the remaining photos against
 * the maximum after every change.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorlevan.adapter.GuideViewPagerAdapter;
import com.lorlevan.app.R;
import com.lorlevan.utils.ImageItem;

import java.util.ArrayList;

/**
 * Full-size preview of the picked photos (RepairReportActivity.tempSelectBitmapList), one page
 * each, starting at extra "ID". Delete drops the shown photo from the selection; with none left
 * the preview closes.
 */
public class GalleryActivity extends Activity {
	private LinearLayout mBack;
	private Button mDelete;
	private Button mFinish;
	private ViewPager mViewPager;
	/**
	 * Points at the same list object as RepairReportActivity.tempSelectBitmapList, so a deletion
	 * here changes the selection that activity sees.
	 */
	private ArrayList<ImageItem> mList;
	/**
	 * Index i holds the view for mList index i; both lists must lose the same index together.
	 */
	private ArrayList<View> mPages = new ArrayList<View>();
	private GuideViewPagerAdapter mAdapter;

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.galleryBack:
				case R.id.galleryFinish:
					finish();
					break;
				case R.id.galleryDelete:
					if (mList.size() > 0) {
						// The visible page's index is also the photo's index in mList, because the
						// pages were built in list order.
						int shown = mViewPager.getCurrentItem();
						mList.remove(shown);
						mPages.remove(shown);
						mAdapter.notifyDataSetChanged();
						showCount();
					}
					// Checked after the removal, so deleting the last photo closes the preview.
					if (mList.size() == 0) {
						finish();
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		mList = RepairReportActivity.tempSelectBitmapList;

		mBack = (LinearLayout) findViewById(R.id.galleryBack);
		mDelete = (Button) findViewById(R.id.galleryDelete);
		mFinish = (Button) findViewById(R.id.galleryFinish);
		mViewPager = (ViewPager) findViewById(R.id.galleryViewPager);
		mBack.setOnClickListener(mOnClickListener);
		mDelete.setOnClickListener(mOnClickListener);
		mFinish.setOnClickListener(mOnClickListener);

		for (ImageItem item : mList) {
			ImageView image = new ImageView(this);
			image.setImageBitmap(item.getBitmap());
			mPages.add(image);
		}
		mAdapter = new GuideViewPagerAdapter(mPages);
		mViewPager.setAdapter(mAdapter);
		int id = getIntent().getIntExtra("ID", 0);
		// A missing extra gives 0, and an index outside the list leaves the pager on its first
		// page.
		if (id >= 0 && id < mList.size()) {
			mViewPager.setCurrentItem(id);
		}
		showCount();
	}

	private void showCount() {
		// Example: with 3 photos left the label reads the finish text followed by "(3/", the
		// maximum and ")".
		mFinish.setText(getResources().getString(R.string.cn_finish) + "(" + mList.size() + "/" + RepairReportActivity.MAX_IMAGE_NUM + ")");
	}
}
