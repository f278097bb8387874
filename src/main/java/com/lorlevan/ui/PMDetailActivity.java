/*
 * Shows one community's details, which arrive as Intent extras, and a single banner image.
 * onCreate copies the extras into mThisComInfo, and setmThisComInfo then fills the text views from
 * it. For the image, setmThisComInfo first looks for a copy of that URL stored in the local
 * database under a fixed type tag. If there is none, it downloads the image with GetImgByUrl,
 * saves it as PNG bytes under the same tag, and shows it. The click listener reads the same
 * mThisComInfo to build the dial Intent, and the flipper animates only between onResume and
 * onPause.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetImgByUrl;
import com.lorlevan.app.R;
import com.lorlevan.callback.GetImgByUrlCallback;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class PMDetailActivity extends Activity {
	
	private static final String TAG = "PMDetailActivity";
	
	private ViewFlipper mViewFlipper;
	private ImageView mFlipper1;
	
	private LinearLayout mBack;
	private TextView mTitle;
	private TextView mPMName;
	private TextView mPMAddress;
	private TextView mPMPhone;
	private TextView mPMBrief;
	
	/**
	 * It is final and filled once in onCreate, so the click listener and setmThisComInfo both read
	 * the same values taken from the extras.
	 */
	private final GetCommunityResponse.CommunityInfo mThisComInfo = new GetCommunityResponse.CommunityInfo();
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pmdetailBack:
				onBackPressed();
				break;
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			case R.id.pmdetailPMPhone:
				// 拨打号码按钮
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + mThisComInfo.mContactPhone));
                startActivity(intent);
				break;
				
				default:
					break;
			}
		}
	};
	
	/**
	 * Call this after setContentView, because findViewById searches only the inflated layout.
	 */
	private void initWidget() {
		mViewFlipper = (ViewFlipper) findViewById(R.id.pmdetailFlipper);
		mFlipper1 = (ImageView) findViewById(R.id.pmdetailFlipper1);
		mBack = (LinearLayout) findViewById(R.id.pmdetailBack);
		mTitle = (TextView) findViewById(R.id.pmdetailTitle);
		mPMName = (TextView) findViewById(R.id.pmdetailPMName);
		mPMAddress = (TextView) findViewById(R.id.pmdetailPMAddress);
		mPMPhone = (TextView) findViewById(R.id.pmdetailPMPhone);
		mPMBrief = (TextView) findViewById(R.id.pmdetailBrief);
		
		mBack.setOnClickListener(mClickListener);
		mPMPhone.setOnClickListener(mClickListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_pmdetail);
		initWidget();
		
		// A missing extra gives null, which setmThisComInfo treats like an empty string.
		if (getIntent() != null) {
			mThisComInfo.mTitle = getIntent().getStringExtra("communityinfo_title");
			mThisComInfo.mContact = getIntent().getStringExtra("communityinfo_contact");
			mThisComInfo.mContactPhone = getIntent().getStringExtra("communityinfo_contactphone");
			mThisComInfo.mAddress = getIntent().getStringExtra("communityinfo_address");
			mThisComInfo.mSummary = getIntent().getStringExtra("communityinfo_summary");
			mThisComInfo.mImageUrl = getIntent().getStringExtra("communityinfo_imageurl");
			mThisComInfo.mWebUrl = getIntent().getStringExtra("communityinfo_weburl");
			
			// 显示小区信息
			setmThisComInfo(mThisComInfo);
		} else {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Flipping is started here and stopped in onPause, so it runs only while the screen is in
		// front.
		mViewFlipper.startFlipping();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mViewFlipper.stopFlipping();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Each text view changes only when its value is non-null and non-empty; otherwise it keeps the
	 * layout's text. The name view shows the title followed by a fixed string resource.
	 */
	private void setmThisComInfo(GetCommunityResponse.CommunityInfo mThisComInfo) {
		if (mThisComInfo.mTitle != null && !mThisComInfo.mTitle.isEmpty()) {
			mTitle.setText(mThisComInfo.mTitle);
			mPMName.setText(mThisComInfo.mTitle + getResources().getString(R.string.cn_fp_brief));
		}
		
		if (mThisComInfo.mContactPhone != null && !mThisComInfo.mContactPhone.isEmpty()) {
			mPMPhone.setText(mThisComInfo.mContactPhone);
		}
		
		if (mThisComInfo.mAddress != null && !mThisComInfo.mAddress.isEmpty()) {
			mPMAddress.setText(mThisComInfo.mAddress);
		}
		
		if (mThisComInfo.mSummary != null && !mThisComInfo.mSummary.isEmpty()) {
			mPMBrief.setText(mThisComInfo.mSummary);
		}
		
		// Declared final so that the download callback below can use it as the URL it stores.
		final String imgurl = mThisComInfo.mImageUrl;
		if (imgurl != null && !imgurl.isEmpty()) {
			boolean needLoad = true;
			ArrayList<STOData.AdImginSqliteInfo> mAdList = null;
			try {
				mAdList = GlobalParameter.dbmgr.queryAdImgInfoByType("小区");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (mAdList != null) {
				// The stored copy is used only when exactly one row exists for the tag, its URL
				// equals imgurl, and its bytes are present. With zero rows, two or more rows, or
				// another URL, needLoad stays true and the image is downloaded.
				if (mAdList.size() == 1) {
					STOData.AdImginSqliteInfo imginfo = mAdList.get(0);
					if (imginfo.imageurl.equals(imgurl) && imginfo.imagecontent != null) {
						// 如果本地已缓存图片
						Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(imginfo.imagecontent), "img");
						// createFromStream returns null when the bytes cannot be decoded; needLoad
						// then stays true and the image is fetched again.
						if (drawable != null) {
							mFlipper1.setImageDrawable(drawable);
							needLoad = false;	// 不需要网络下载
						}
					}
				}
				
				if (needLoad) {
					// 需要网络下载
					try {
						// Deleting every row of this tag before the new one is added keeps at most
						// one row, which is what the single-row check above needs.
						GlobalParameter.dbmgr.deleteAdImgByType("小区");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					GetImgByUrl.getImage(imgurl, new GetImgByUrlCallback() {
						@Override
						public void onResponse(Bitmap bitmap) {
							// On a null bitmap nothing is stored and the flipper keeps its current
							// image.
							if (bitmap != null) {
								STOData.AdImginSqliteInfo info = new STOData.AdImginSqliteInfo();
								info.type = "小区";
								info.imageid = "";
								info.priority = 0;
								info.imagetitle = "";
								info.imageurl = imgurl;
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								// PNG is lossless and ignores the quality argument. These bytes
								// are what the stored-copy branch decodes on a later visit.
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
								info.imagecontent = os.toByteArray();
								try {
									GlobalParameter.dbmgr.addAdImgInfo(info);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								mFlipper1.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		}
	}
}
