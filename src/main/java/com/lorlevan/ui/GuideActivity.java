/*
 * Shows a swipeable set of full-screen guide images. When the user leaves through the next button,
 * it records that the guide was shown for the current app version. onCreate inflates the layout
 * and wires the dots and button in initWidget. It then builds one ImageView per drawable in
 * initPagerContent and hands that list to GuideViewPagerAdapter. The page-change listener keeps
 * the dots and button in step with the selected page, and the button click saves the flag before
 * finishing.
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
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.APPVersion;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 引导页
 */
public class GuideActivity extends Activity {

    private ViewPager mViewPager;
    private ImageView mPoint1;
    private ImageView mPoint2;
    private ImageView mPoint3;
    private Button mNextButton;

    private GuideViewPagerAdapter mPagerAdapter;
    private List<View> mViewList;
    /**
     * Drawables shown in order, one per page; with two entries the pager holds positions 0 and 1.
     */
    private static final int[] guideImage = {R.drawable.ic_guide1,
                                             R.drawable.ic_guide2};
    private void initWidget() {
        mViewPager = (ViewPager) findViewById(R.id.guideViewPager);
        mPoint1 = (ImageView) findViewById(R.id.guidePoint1);
        mPoint2 = (ImageView) findViewById(R.id.guidePoint2);

        mNextButton = (Button)findViewById(R.id.guideNext);

        mNextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The flag is saved before finish is called. If setShowGuide returns early because
                // LSTO has no instance, the activity still closes with nothing stored.
                setShowGuide();
                finish();
            }
        });

        // The selected page's dot becomes white and the others red. The next button is shown on
        // the last page.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 hides the next button and every later position shows it. mPoint3 is
                // checked for null because initWidget never looks it up, so it stays null.
                switch (position) {
                case 0:
                    mNextButton.setVisibility(View.GONE);
                    mPoint1.setImageResource(R.drawable.ic_point_white);
                    mPoint2.setImageResource(R.drawable.ic_redpoint);
                    if (mPoint3 != null)
                        mPoint3.setImageResource(R.drawable.ic_redpoint);
                    break;
                case 1:
                    mNextButton.setVisibility(View.VISIBLE);
                    mPoint1.setImageResource(R.drawable.ic_redpoint);
                    mPoint2.setImageResource(R.drawable.ic_point_white);
                    if (mPoint3 != null)
                        mPoint3.setImageResource(R.drawable.ic_redpoint);
                    break;
                case 2:
                    mNextButton.setVisibility(View.VISIBLE);
                    mPoint1.setImageResource(R.drawable.ic_redpoint);
                    mPoint2.setImageResource(R.drawable.ic_redpoint);
                    if (mPoint3 != null)
                        mPoint3.setImageResource(R.drawable.ic_point_white);
                    break;
                }

            }

        });
    }

    private void initPagerContent() {
        mViewList = new ArrayList<View>();
        ImageView iv = null;
        // One LayoutParams instance is shared by every page view, sized to fill the pager in both
        // directions.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                ViewPager.LayoutParams.MATCH_PARENT,
                ViewPager.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < guideImage.length; i++) {
            iv = new ImageView(this);
            iv.setLayoutParams(mParams);
            // FIT_XY stretches each image to the page bounds without keeping its aspect ratio.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setImageResource(guideImage[i]);
            mViewList.add(iv);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        initWidget();
        initPagerContent();

        // The adapter has to be built after initPagerContent, since mViewList stays null until
        // that method fills it.
        mPagerAdapter = new GuideViewPagerAdapter(mViewList);
        mViewPager.setAdapter(mPagerAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Saves a GuideMaskInfo with hsShowGuide set to true, keyed by the version number from
     * APPVersion.getCurrentVersion.
     */
    private void setShowGuide(){
        LSTO dt = LSTO.GetInstance();
        if(dt == null)
            return;

        STOData.GuideMaskInfo maskinfo = new STOData.GuideMaskInfo();
        maskinfo.hsShowGuide = true;

        int curVersion = APPVersion.getCurrentVersion(this);
        dt.setGuideMaskInfo(curVersion, maskinfo);
    }
}
