/*
 * Shows one community's detail page: its name, its service phone and a header image, plus a
 * repair-report tile and several service tiles that only show a toast. initWidget builds a
 * placeholder CommunityInfo from the launching Intent's extras so the page can render at once.
 * When a UUID is present, onCreate then asks the server for the full record and replaces
 * mThisComInfo with it. The header image comes from a single cached database row when its URL
 * matches; otherwise that row is deleted and the image is downloaded, stored as PNG bytes and
 * shown. The click listener reads mThisComInfo, so taps act on whichever record is current.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.api.GetCommunityInfoByIdRequest;
import com.lorlevan.api.GetCommunityInfoByIdResponse;
import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetImgByUrl;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.callback.GetImgByUrlCallback;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CommunityDetailActivity extends Activity {

    private static final String TAG = "CommunityDetailActivity";

    private LinearLayout mBack;

    private ImageView mCommunityImg;

    private TextView mCommunityName;

    private LinearLayout mServicePhoneLl;

    private TextView mServicePhone;

    private LinearLayout mRepairArea;

    private LinearLayout mPropertyBillArea;

    private LinearLayout mWaterArea;

    private LinearLayout mElectricityArea;

    private LinearLayout mFireArea;

    // current object
    private GetCommunityResponse.CommunityInfo mThisComInfo;


    /**
     * One listener serves every clickable area and switches on the view id. It reads mThisComInfo
     * at click time, so after a successful server reply it dials the fetched phone and passes the
     * fetched UUID rather than the Intent's.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            switch(view.getId())
            {
                case R.id.comdetailBack:
                    onBackPressed();
                    break;

                case R.id.comdetailServicePhoneLl:
                    // Dialing is skipped for a null or empty phone; ACTION_DIAL only opens the
                    // dialer with the number filled in and does not place the call.
                    if ((mThisComInfo.mContactPhone != null) &&
                            !mThisComInfo.mContactPhone.isEmpty()) {
                        startActivity(new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:" + mThisComInfo.mContactPhone)));
                    }
                    break;

                case R.id.comdetailRepairArea:
                {
                    Intent intent = new Intent(CommunityDetailActivity.this, RepairReportActivity.class);
                    // The repair screen receives the community UUID under the same extra key that
                    // this activity reads it from.
                    intent.putExtra("communityinfo_uuid", mThisComInfo.mUUID);
                    startActivity(intent);
                }
                    break;

                case R.id.comdetailPropertyBillArea:
                    // The property bill, water, electricity and fire tiles only show the
                    // cn_developing toast.
                    MsgBoxUtil.ShowCustomToast(CommunityDetailActivity.this, R.string.cn_developing);
                    break;

                case R.id.comdetailWaterArea:
                    MsgBoxUtil.ShowCustomToast(CommunityDetailActivity.this, R.string.cn_developing);
                    break;

                case R.id.comdetailElectricityArea:
                    MsgBoxUtil.ShowCustomToast(CommunityDetailActivity.this, R.string.cn_developing);
                    break;

                case R.id.comdetailFireArea:
                    MsgBoxUtil.ShowCustomToast(CommunityDetailActivity.this, R.string.cn_developing);
                    break;
            }
        }

    };

    /**
     * Binds the views, attaches the shared listener and fills mThisComInfo from the Intent. It
     * must run after setContentView, because findViewById returns null before the layout is set.
     */
    private void initWidget() {

        mBack = (LinearLayout) findViewById(R.id.comdetailBack);

        mCommunityName = (TextView) findViewById(R.id.comdetailName);
        mCommunityImg  = (ImageView) findViewById(R.id.comdetailImg);

        mServicePhoneLl = (LinearLayout) findViewById(R.id.comdetailServicePhoneLl);
        mServicePhone = (TextView) findViewById(R.id.comdetailServicePhone);

        mRepairArea   = (LinearLayout) findViewById(R.id.comdetailRepairArea);
        mPropertyBillArea = (LinearLayout) findViewById(R.id.comdetailPropertyBillArea);
        mWaterArea    = (LinearLayout) findViewById(R.id.comdetailWaterArea);
        mElectricityArea = (LinearLayout) findViewById(R.id.comdetailElectricityArea);
        mFireArea = (LinearLayout) findViewById(R.id.comdetailFireArea);
        
        mBack.setOnClickListener(mOnClickListener);
        mServicePhoneLl.setOnClickListener(mOnClickListener);
        mRepairArea.setOnClickListener(mOnClickListener);
        mPropertyBillArea.setOnClickListener(mOnClickListener);
        mWaterArea.setOnClickListener(mOnClickListener);
        mElectricityArea.setOnClickListener(mOnClickListener);
        mFireArea.setOnClickListener(mOnClickListener);
        
        Intent intent = getIntent();
        
        // A CommunityInfo is created even without an Intent, so later code can read its fields; in
        // that case every field stays null and onCreate skips the server request.
        mThisComInfo = new GetCommunityResponse.CommunityInfo();
        if (intent != null) {
            mThisComInfo.mUUID = intent.getStringExtra("communityinfo_uuid");
            mThisComInfo.mTitle = intent.getStringExtra("communityinfo_title");
            mThisComInfo.mContact = intent.getStringExtra("communityinfo_contact");
            mThisComInfo.mContactPhone = intent.getStringExtra("communityinfo_contactphone");
        }
        
        // The header starts with a bundled drawable and changes only if onCreate finds a matching
        // cached copy or finishes a download.
        mCommunityName.setText(mThisComInfo.mTitle);
        mCommunityImg.setImageResource(R.drawable.ic_backgrd_advertisement);
        mServicePhone.setText(mThisComInfo.mContactPhone);
        
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_communitydetail);
        
        initWidget();
        
        // The server lookup runs only for a non-empty UUID; otherwise the page keeps the Intent
        // values and the placeholder image.
        if ((mThisComInfo.mUUID != null) && 
                !mThisComInfo.mUUID.isEmpty()) {
            GetCommunityInfoByIdRequest request = new GetCommunityInfoByIdRequest(mThisComInfo.mUUID);
            
            // The request is sent asynchronously, and onResponse receives null when no response
            // arrived, which is only logged.
            AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                @Override
                public void onResponse(ResponseBase resp) {
                    if (resp == null) {
                        Log.e(TAG, "failed to get response");
                    } else {
                        // A non-null response is cast to the by-id response type, so the request
                        // and response classes must stay paired.
                        GetCommunityInfoByIdResponse response = (GetCommunityInfoByIdResponse)resp;
                        if (response.getIsSuccess()){
                            // On success the server record replaces the Intent-built one entirely,
                            // including its image URL. The name and phone text views are not
                            // refreshed; only the image is.
                            mThisComInfo = response.getCommunityInfo();
                            final String imgurl = mThisComInfo.mImageUrl;
                            if ((mThisComInfo!= null) &&
                                    (imgurl != null) &&
                                    !imgurl.isEmpty()) {
                                // needLoad stays true unless the single cached row of the
                                // community type matches this URL and its bytes decode.
                                boolean needLoad = true;
                                ArrayList<STOData.AdImginSqliteInfo> mAdList = null;
                                try {
                                    mAdList = GlobalParameter.dbmgr
                                            .queryAdImgInfoByType("小区");
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                // The cache check and the download both sit inside this null test,
                                // so when the query throws, the header keeps its placeholder.
                                if (mAdList != null) {
                                    // One cached image is expected for this type; with zero or
                                    // several rows, needLoad stays true and the image is fetched
                                    // again.
                                    if (mAdList.size() == 1) {
                                        STOData.AdImginSqliteInfo imginfo = mAdList.get(0);
                                        if (imginfo.imageurl.equals(imgurl) && (imginfo.imagecontent != null)) {
                                            // The stored bytes are decoded back into a Drawable;
                                            // createFromStream returns null for data it cannot
                                            // decode, which leaves needLoad true.
                                            Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(imginfo.imagecontent), "img");
                                            if (drawable != null) {
                                                mCommunityImg.setImageDrawable(drawable);
                                                needLoad = false;
                                            }
                                        }
                                    }
                                    if (needLoad) {
                                        try {
                                            // Every row of this type is deleted before the
                                            // download, so that after a successful insert one row
                                            // remains, matching the size() == 1 check above.
                                            GlobalParameter.dbmgr.deleteAdImgByType("小区");
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }

                                        // The image is fetched by URL; a null bitmap ends the path
                                        // with nothing stored or shown.
                                        GetImgByUrl.getImage(imgurl, new GetImgByUrlCallback() {
                                            @Override
                                            public void onResponse(Bitmap bitmap) {
                                                if (bitmap != null) {
                                                    // The lookup above reads only type, URL and content;
                                                    // id, title and priority get empty or zero values.
                                                    STOData.AdImginSqliteInfo info = new STOData.AdImginSqliteInfo();
                                                    info.type = "小区";
                                                    info.imageid = "";
                                                    info.priority = 0;
                                                    info.imagetitle = "";
                                                    info.imageurl = imgurl;
                                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                                    // PNG is lossless, so the quality argument 100 is
                                                    // ignored and the stored bytes decode to the same
                                                    // pixels on the next visit.
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                                                    info.imagecontent = os.toByteArray();
                                                    // insert to sqlite

                                                    try {
                                                        // A failed insert is only printed; the bitmap is
                                                        // still shown, and the next visit downloads it
                                                        // again.
                                                        GlobalParameter.dbmgr.addAdImgInfo(info);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    mCommunityImg.setImageBitmap(bitmap);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            // A failed lookup shows the server's result message and leaves the
                            // Intent values on screen.
                            MsgBoxUtil.ShowCustomToast(CommunityDetailActivity.this, response.getResultMsg());
                        }
                    }
                
                }
            });
        }
        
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

}
