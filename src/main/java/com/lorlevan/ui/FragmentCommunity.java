/*
 * Shows the home screen for the user's selected residential community and keeps it in sync with
 * the local database, the server and incoming broadcasts. onResume builds a list of the logged-in
 * user's bound communities with duplicates removed, picks the last-used or first one, and calls
 * getCommunityInfoFromServer; that reply fills in the title, phone, unread notices and banner
 * image. The banner comes from the local ad-image cache when its URL matches, and is otherwise
 * downloaded and cached. The receiver registered in onCreate refreshes notices on push broadcasts;
 * on location broadcasts it posts the coordinates to a geography service, whose area id can switch
 * the community through changeCommunity. mThisComInfo is the current-community state shared by the
 * click handler, the picker dialog and the notice filter, and onCreateView must run initWidget
 * before onResume touches the views.
 */
package com.lorlevan.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.garsator.logger.Logger;
import com.lorlevan.adapter.SpinnerAdapter;
import com.lorlevan.api.GetCommunityInfoByIdRequest;
import com.lorlevan.api.GetCommunityInfoByIdResponse;
import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetImgByUrl;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.callback.GetImgByUrlCallback;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.location.Utils;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SerializableInterface;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小区信息首页
 *
 */
public class FragmentCommunity extends Fragment {
    private static final String  TAG = "FragmentCommunityNew";
    private View mFragView;
    private LinearLayout mRepairingArea;
    private TextView communityMessage;
    private LinearLayout mCommunityMessage;
    private Button communityInfo;
    private ImageView communityImage;
    private RelativeLayout communityTitel;
    private TextView mCommunityName;
    private ImageView mCommunityImg;
    private LinearLayout  mServicePhoneLl;
    private TextView mServicePhone;
    private LinearLayout  mRepairArea;
    private LinearLayout  mPropertyBillArea;
    private LinearLayout  mWaterArea;
    private LinearLayout  mElectricityArea;
    private LinearLayout  mFireArea;

    /**
     * Current community; the click handler refuses every action while its mUUID is null, and a
     * successful server reply replaces the whole object rather than single fields.
     */
    private GetCommunityResponse.CommunityInfo mThisComInfo = new GetCommunityResponse.CommunityInfo();
    /**
     * Bound communities with duplicates removed; the same list instance backs the picker adapter,
     * so onResume refills it in place instead of reassigning it.
     */
    private List<GetKeyResponse.KeyInfo>       CommunityInfoList;
    private SpinnerAdapter       adapter;
    /**
     * Kept as a field so the list item handler can dismiss the dialog it belongs to.
     */
    private AlertDialog          alertDialog;

    //极光消息接收器
    private MessageReceiver jpushMsgReceiver;
    private IntentFilter jpushMsgFilter;
    /**
     * Time in milliseconds of the last geography request, used to throttle location broadcasts to
     * one lookup per ten minutes.
     */
    private long lastTimeGetCommunity=0;
    /**
     * True from onResume until pause or a successful area lookup; while true, the next location
     * broadcast skips the ten-minute throttle.
     */
    private boolean isNeedLocation=false;


    /**
     * 初始化小区首页控件并设置点击事件
     */
    private void initWidget() {
        // Runs once per inflated view from onCreateView, so these references stay valid for as
        // long as the cached mFragView is reused.
        mRepairingArea        = (LinearLayout) mFragView.findViewById(R.id.comdetailRepairingArea);
        communityMessage      = (TextView) mFragView.findViewById(R.id.community_message_info);
        mCommunityMessage     = (LinearLayout) mFragView.findViewById(R.id.communityMessage);
        communityInfo         = (Button) mFragView.findViewById(R.id.communityInfo);
        communityImage        = (ImageView) mFragView.findViewById(R.id.communityImage);
        communityTitel        = (RelativeLayout) mFragView.findViewById(R.id.communityTitel);
        mCommunityName        = (TextView) mFragView.findViewById(R.id.comdetailName);
        mCommunityImg         = (ImageView) mFragView.findViewById(R.id.comdetailImg);
        mServicePhoneLl       = (LinearLayout) mFragView.findViewById(R.id.comdetailServicePhoneLl);
        mServicePhone         = (TextView) mFragView.findViewById(R.id.comdetailServicePhone);
        mRepairArea           = (LinearLayout) mFragView.findViewById(R.id.comdetailRepairArea);
        mPropertyBillArea     = (LinearLayout) mFragView.findViewById(R.id.comdetailPropertyBillArea);
        mWaterArea            = (LinearLayout) mFragView.findViewById(R.id.comdetailWaterArea);
        mElectricityArea      = (LinearLayout) mFragView.findViewById(R.id.comdetailElectricityArea);
        mFireArea             = (LinearLayout) mFragView.findViewById(R.id.comdetailFireArea);

        //设置器件点击事件
        mRepairingArea.setOnClickListener(mOnClickListener);
        mCommunityImg.setOnClickListener(mOnClickListener);
        mCommunityMessage.setOnClickListener(mOnClickListener);
        communityInfo.setOnClickListener(mOnClickListener);
        mServicePhoneLl.setOnClickListener(mOnClickListener);
        mRepairArea.setOnClickListener(mOnClickListener);
        mPropertyBillArea.setOnClickListener(mOnClickListener);
        mWaterArea.setOnClickListener(mOnClickListener);
        mElectricityArea.setOnClickListener(mOnClickListener);
        mFireArea.setOnClickListener(mOnClickListener);
        // Every clickable area shares one listener, which dispatches on the view id after its
        // login and community checks.
        communityTitel.setOnClickListener(mOnClickListener);

        //设置默认的小区广告图像
        mCommunityImg.setImageResource(R.drawable.ic_backgrd_advertisement);
        // Built over the list created in onCreate; onResume later fills that list and calls
        // notifyDataSetChanged rather than creating a new adapter.
        adapter = new SpinnerAdapter(getActivity(), CommunityInfoList);
    }

    /**
     * Fetches details only when the area id from the geography service differs from the current
     * community, or when no current community exists; the same id does nothing and a null id is
     * only logged.
     */
    private void changeCommunity(String mUUID){
        if(mUUID==null) {
            Logger.t(TAG).d("mUUID == null");
        } else if (mThisComInfo == null) {
            getCommunityInfoFromServer(mUUID);
        } else if (mThisComInfo.mUUID == null) {
            getCommunityInfoFromServer(mUUID);
        } else if (!mThisComInfo.mUUID.equals(mUUID)) {
            //如果定位的区域和当前选中的小区不一致，则取从服务器取新的小区信息
            getCommunityInfoFromServer(mUUID);
        }
    }

    /**
     * Joins the unread push messages of notifyType "3" that belong to the current community into
     * one line, each written as "alert : summary" plus trailing spaces. For example, two unread
     * notices with alerts A and B and summaries x and y give "A : x       B : y       ". Read
     * messages, messages without extras and messages lacking either key are skipped.
     */
    private void getCommunityMessage(){
        String message=null;
        List<STOData.JPushMessageInfo> messagelist  = GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId);
        HashMap<String, String> map;
        for (STOData.JPushMessageInfo messageinfo : messagelist) {
            if(messageinfo.extra !=null) {
                map = SerializableInterface.deserialize(messageinfo.extra);
                if (!map.containsKey("notifyType") || !map.containsKey("communityId"))
                    continue;
                String notifyType = map.get("notifyType");
                String communityId= map.get("communityId");
                String summary = map.get("summary");

                // When no community is selected, mUUID is null and no communityId equals it, so
                // every message is skipped and the no-notice text is shown.
                if(!notifyType.equals("3")||!(communityId.equals(mThisComInfo.mUUID)))
                    continue;

                if(messageinfo.haveread==0) {
                    if(message==null) {
                        message = messageinfo.messagealert + " : " + summary + "       ";
                    }else {
                        message = message + messageinfo.messagealert + " : " + summary + "       ";
                    }
                }
            }
        }
        // message stays null when nothing matched, which is how the empty case is detected.
        if(message==null){
            communityMessage.setText(R.string.cn_cda_no_notice);
        }else{
            communityMessage.setText(message);
        }
    }

    /**
     * 显示选择小区Dialog(包含用户所绑定的全部小区)
     */
    @SuppressLint("InflateParams")
    private void showCommunityDialog() {
        // Lists CommunityInfoList through the shared adapter; the title bar opens it only when it
        // is clickable, which onResume allows only for two or more bound communities.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog_whitebackgrd);
        View addView = inflater.inflate(R.layout.pop_community, null);
        builder.setView(addView);
        ListView list = (ListView) addView.findViewById(R.id.communityList);
        list.setOnItemClickListener (new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mThisComInfo.mUUID == null){
                    Log.d(TAG,"mThisComInfo.mUUID == null");
                }
                if(CommunityInfoList.get(position).mCommunityUUID == null){
                    Log.d(TAG,"CommunityInfoList.get(position).mCommunityUUID == null");
                }
                // Choosing the community already shown just dismisses the dialog; a different
                // choice copies its basic fields at once so the title and phone update before the
                // server reply arrives.
                if (!mThisComInfo.mUUID.equals(CommunityInfoList.get(position).mCommunityUUID)) {
                    mThisComInfo.mContact       = CommunityInfoList.get(position).mCommunityContact;
                    mThisComInfo.mTitle         = CommunityInfoList.get(position).mCommunityTitle;
                    mThisComInfo.mUUID          = CommunityInfoList.get(position).mCommunityUUID;
                    mThisComInfo.mContactPhone  = CommunityInfoList.get(position).mCommunityContactPhone;

                    mCommunityName.setText(mThisComInfo.mTitle);
                    mServicePhone.setText(mThisComInfo.mContactPhone);
                    // Saving the choice lets the next onResume pick this community again instead
                    // of the first bound one.
                    LSTO.GetInstance().setCurrrntCommunityUUID(CommunityInfoList.get(position).mCommunityUUID);
                    getCommunityInfoFromServer(mThisComInfo.mUUID);
                    getCommunityMessage();
                }
                alertDialog.dismiss();
            }
        });
        list.setAdapter(adapter);
        builder.setPositiveButton(R.string.cancel, null);
        alertDialog = builder.create();
        alertDialog.show();
    }
    /**
     * 向服务器请求小区信息
     *  mCommunityUUID 所请求的小区ID
     */
    private void getCommunityInfoFromServer(String mCommunityUUID) {
        // The request is asynchronous, and the callback is ignored once the fragment has no
        // activity. It is also ignored when no reply came or the reply reports failure, which
        // leaves the previously shown data in place.
        GetCommunityInfoByIdRequest req = new GetCommunityInfoByIdRequest(mCommunityUUID);
        AsyncTaskManager.sendServerApiRequest(req, new AsyncTaskCallback() {
            @Override
            public void onResponse(ResponseBase resp) {
                if (getActivity() == null || FragmentCommunity.this == null)
                    return;
                if (resp == null) {
                    Log.e(TAG, "failed to get response");
                    return;
                }
                final GetCommunityInfoByIdResponse response = (GetCommunityInfoByIdResponse)resp;
                if (!response.getIsSuccess()) {
                    return;
                }
                // Replacing mThisComInfo means fields copied locally from the key list are
                // overwritten by the server's values, including mImageUrl and mWebUrl used below.
                mThisComInfo = response.getCommunityInfo();
                upDateLocationData();
                String imgurl=mThisComInfo.mImageUrl;
                if(mThisComInfo==null ||imgurl ==null || imgurl.isEmpty()) {
                    return;
                }
                boolean needLoad = true;
                ArrayList<STOData.AdImginSqliteInfo> mAdList;
                // The cache keeps banner images keyed by type "小区". A stored image is reused only
                // when there is exactly one such row, its URL equals the new one and its bytes
                // decode to a drawable; in every other case a download is started.
                mAdList = GlobalParameter.dbmgr.queryAdImgInfoByType("小区");
                if(mAdList.size()==1) {
                    STOData.AdImginSqliteInfo imginfo=mAdList.get(0);
                    if (imginfo.imageurl.equals(imgurl)) {
                        if (imginfo.imagecontent != null) {
                            Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(imginfo.imagecontent), "img");
                            if (drawable != null) {
                                mCommunityImg.setImageDrawable(drawable);
                                needLoad=false;
                            }
                        }
                    }
                }
                Log.d(TAG, "needLoad = " + needLoad);
                if(needLoad){
                    // Old rows of this type are deleted before downloading, so after a successful
                    // save the next lookup finds the single row that the size()==1 check expects.
                    GlobalParameter.dbmgr.deleteAdImgByType("小区");
                    GetImgByUrl.getImage(imgurl, new GetImgByUrlCallback() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // The download may finish after the fragment has left its activity; in
                            // that case the bitmap is neither cached nor shown.
                            if (getActivity() == null || FragmentCommunity.this == null)
                                return;
                            if (bitmap != null) {
                                STOData.AdImginSqliteInfo info = new STOData.AdImginSqliteInfo();
                                info.type = "小区";
                                info.imageid = "" ;
                                info.priority = 0;
                                info.imagetitle = "";
                                info.imageurl = imgurl;
                                // mWebUrl is read when the bitmap arrives, so it reflects
                                // whichever community reply most recently replaced mThisComInfo.
                                info.weburl = mThisComInfo.mWebUrl;
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality argument has no effect; the
                                // stored bytes are later decoded by Drawable.createFromStream
                                // above.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                info.imagecontent = baos.toByteArray();
                                GlobalParameter.dbmgr.addAdImgInfo(info);
                                mCommunityImg.setImageBitmap(bitmap);
                            } else {
                                Log.d(TAG, "bitmap == null");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes only non-null server fields, so a reply without a title or phone leaves the current
     * text. Notices are refreshed and the selection saved only for a logged-in user.
     */
    private void upDateLocationData() {
        if(mThisComInfo.mUUID != null){ // 有小区信息
            if(mThisComInfo.mTitle != null){
                mCommunityName.setText(mThisComInfo.mTitle);
            }
            if(mThisComInfo.mContactPhone != null){
                mServicePhone.setText(mThisComInfo.mContactPhone);
            }
            //更新Message消息
            if((GlobalParameter.UserId != null) && GlobalParameter.LoginState){
                getCommunityMessage();
                LSTO.GetInstance().setCurrrntCommunityUUID(mThisComInfo.mUUID);
            }
        }
    }

    /**
     * Both checks run before the switch, so a logged-out user or a missing community gets a toast
     * and no screen opens, including the placeholder areas.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!GlobalParameter.LoginState){
                MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fls_please_login);
                return;
            }
            if(mThisComInfo.mUUID == null){
                MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fc_no_community);
                return;
            }
            Intent i;
            switch (v.getId()) {
                case R.id.comdetailImg:
                    if(mThisComInfo.mImageUrl == null){
                        Log.d(TAG,"mThisComInfo.mImageUrl == null");
                    }else{
                        Log.d(TAG,mThisComInfo.mImageUrl);
                    }
                    break;
                case R.id.communityMessage:// 服务物业专区，小区信息中的小区公告点击进入小区公告界面
                    Intent intent_community_message = new Intent();
                    intent_community_message.setClass(getActivity(), CommunityMessageInfo.class);
                    // The notice screen receives only the community id and presumably loads its
                    // own data.
                    intent_community_message.putExtra("communityinfo_uuid",mThisComInfo.mUUID);
                    startActivity(intent_community_message);
                    break;
                case R.id.communityTitel: // 如果已登陆且绑定了一个以上的小区，显示小区选择框
                    showCommunityDialog();
                    break;
                case R.id.communityInfo:// 服务物业专区，小区信息中的小区介绍点击进入小区介绍界面
                    Intent intent_community_info = new Intent();
                    intent_community_info.setClass(getActivity(), PMDetailActivity.class);
                    intent_community_info.putExtra("communityinfo_title",mThisComInfo.mTitle);
                    intent_community_info.putExtra("communityinfo_contact",mThisComInfo.mContact);
                    intent_community_info.putExtra("communityinfo_contactphone",mThisComInfo.mContactPhone);
                    intent_community_info.putExtra("communityinfo_address",mThisComInfo.mAddress);
                    intent_community_info.putExtra("communityinfo_summary",mThisComInfo.mSummary);
                    intent_community_info.putExtra("communityinfo_imageurl",mThisComInfo.mImageUrl);
                    intent_community_info.putExtra("communityinfo_weburl",mThisComInfo.mWebUrl);

                    startActivity(intent_community_info);
                    break;
                // Dialling needs both a contact name and a non-empty phone. ACTION_DIAL opens the
                // dialer with the number filled in and does not place the call itself.
                case R.id.comdetailServicePhoneLl: //物业电话返回给小区的联系电话
                    if ((mThisComInfo.mContact == null) || (mThisComInfo.mContactPhone == null)
                            || (mThisComInfo.mContactPhone.isEmpty())) {
                        return;
                    }
                    i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mThisComInfo.mContactPhone));
                    FragmentCommunity.this.startActivity(i);
                    break;
                case R.id.comdetailRepairArea://跳转到报修上报界面，利用选择的小区的ID来预置属性
                    Intent intent_community_repair = new Intent(getActivity(), RepairReportActivity.class);
                    intent_community_repair.putExtra("communityinfo_uuid",mThisComInfo.mUUID);
                    startActivity(intent_community_repair);
                    break;

                // These areas show a "developing" toast instead of opening a screen.
                case R.id.comdetailPropertyBillArea://在未开发前提示
                    MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_developing);
                    break;
                case R.id.comdetailWaterArea://在未开发前提示
                    MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_developing);
                    break;
                case R.id.comdetailElectricityArea://在未开发前提示
                    MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_developing);
                    break;
                case R.id.comdetailFireArea://在未开发前提示
                    MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_developing);
                    break;
                case R.id.comdetailRepairingArea://在未开发前提示
                    MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_developing);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because initWidget builds the adapter over this
        // instance.
        CommunityInfoList = new ArrayList<GetKeyResponse.KeyInfo>();
        //注册一个广播接收
        jpushMsgReceiver = new MessageReceiver();  //广播接收
        jpushMsgFilter = new IntentFilter();       //广播接收匹配
        // Priority only affects the order of delivery for ordered broadcasts; both actions are
        // handled by MessageReceiver.
        jpushMsgFilter.setPriority(1000);
        jpushMsgFilter.addAction("jpush_message_received_community_action");
        jpushMsgFilter.addAction("com.location");

        // Registered on the host activity for the fragment's whole lifetime and unregistered in
        // onDestroy, so both calls must stay paired.
        getActivity().registerReceiver(jpushMsgReceiver, jpushMsgFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and returned again on later calls, so widgets keep their
        // listeners and the adapter across view recreation.
        if (mFragView == null) {
            mFragView = inflater.inflate(R.layout.fragment_community,
                    container, false);
            initWidget();
        }
        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the first location broadcast after resuming to query the area, whatever the
        // ten-minute throttle says.
        isNeedLocation=true;
        //清除所有已显示的信息，用于在刷新组件时收到的旧消息
        //获取DB中的小区信息，如果绑定了小区，则显示上次使用的小区
        CommunityInfoList.clear();
        mCommunityName.setText("");
        mServicePhone.setText("");
        mThisComInfo.mContact = null;
        mThisComInfo.mContactPhone = null;
        mThisComInfo.mTitle = null;
        mThisComInfo.mUUID = null;
        if((GlobalParameter.UserId != null) && GlobalParameter.LoginState){
            List<GetKeyResponse.KeyInfo> keyInfoList = GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId);

            //去重
            for (GetKeyResponse.KeyInfo keyinfo:keyInfoList) {
                boolean flagAdd = true;
                for (GetKeyResponse.KeyInfo communityKeyInfo:CommunityInfoList) {
                    if (communityKeyInfo.mCommunityUUID.equals(keyinfo.mCommunityUUID)) {
                        flagAdd = false;
                        break;
                    }
                }
                if (flagAdd) {
                    CommunityInfoList.add(keyinfo);
                }
            }
            Log.d(TAG, "" + CommunityInfoList.size());
            // No bound community shows a generic title that cannot be clicked; one community hides
            // the arrow and keeps the title non-clickable; two or more show the arrow and make the
            // title open the picker.
            if(CommunityInfoList.size() == 0) { // 无绑定的小区
                communityTitel.setVisibility(View.VISIBLE);
                mCommunityName.setText(R.string.cn_wisdom_community);
                communityTitel.setClickable(false);
                communityImage.setVisibility(View.GONE);

            } else if (CommunityInfoList.size() == 1) { //绑定了一个小区
                adapter.notifyDataSetChanged();
                communityTitel.setClickable(false);
                communityTitel.setVisibility(View.VISIBLE);
                communityImage.setVisibility(View.GONE);
            } else { //绑定超过1个小区
                adapter.notifyDataSetChanged();
                communityTitel.setVisibility(View.VISIBLE);
                communityImage.setVisibility(View.VISIBLE);
                communityImage.setBackground(getActivity().getResources().getDrawable(R.drawable.ic_arrow_down));
                communityTitel.setClickable(true);
            }

            //如果用户之前选中小区，则使用上次选中的小区
            boolean isAutoSelectCommunity = true;
            String currrntCommunityUUID = LSTO.GetInstance().getUserCurrrntCommunityUUID();

            if (currrntCommunityUUID != null) {
                for(GetKeyResponse.KeyInfo communityKeyInfo:CommunityInfoList){
                    if(communityKeyInfo.mCommunityUUID.equals(currrntCommunityUUID)){
                        isAutoSelectCommunity = false;
                        break;
                    }
                }
            }

            // With an empty list nothing is selected, mUUID stays null, and the click handler then
            // shows the no-community toast.
            if(isAutoSelectCommunity && (CommunityInfoList.size()>0)){
                //默认选取第一个绑定的小区
                mThisComInfo.mContact      = CommunityInfoList.get(0).mCommunityContact;
                mThisComInfo.mTitle        = CommunityInfoList.get(0).mCommunityTitle;
                mThisComInfo.mUUID         = CommunityInfoList.get(0).mCommunityUUID;
                mThisComInfo.mContactPhone = CommunityInfoList.get(0).mCommunityContactPhone;
                mCommunityName.setText(mThisComInfo.mTitle);
                mServicePhone.setText(mThisComInfo.mContactPhone);
                LSTO.GetInstance().setCurrrntCommunityUUID(CommunityInfoList.get(0).mCommunityUUID);
            } else { // 读取上次选择的小区

                // This branch runs only when the saved UUID was found in the list above, so the
                // loop always matches it.
                try {
                    for (int i = 0; i < CommunityInfoList.size(); i++) {
                        if (CommunityInfoList.get(i).mCommunityUUID.equals(currrntCommunityUUID)) {
                            mThisComInfo.mContact = CommunityInfoList.get(i).mCommunityContact;
                            mThisComInfo.mTitle = CommunityInfoList.get(i).mCommunityTitle;
                            mThisComInfo.mUUID = CommunityInfoList.get(i).mCommunityUUID;
                            mThisComInfo.mContactPhone = CommunityInfoList.get(i).mCommunityContactPhone;
                            mCommunityName.setText(mThisComInfo.mTitle);
                            mServicePhone.setText(mThisComInfo.mContactPhone);
                            LSTO.GetInstance().setCurrrntCommunityUUID(CommunityInfoList.get(i).mCommunityUUID);
                            break;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }

            }

            // The server fetch, and with it the banner image, starts only when a community was
            // selected; the notice line is refreshed either way.
            if( mThisComInfo.mUUID != null){
                getCommunityInfoFromServer(mThisComInfo.mUUID);
            }
            getCommunityMessage();
        }else{
            // Logged out: a generic title that cannot be clicked and no arrow, matching the
            // empty-list case.
            communityTitel.setVisibility(View.VISIBLE);
            mCommunityName.setText(R.string.cn_wisdom_community);
            communityTitel.setClickable(false);
            communityImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (jpushMsgReceiver != null) {
            getActivity().unregisterReceiver(jpushMsgReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that, while paused, location broadcasts are throttled to one lookup every ten
        // minutes.
        isNeedLocation=false;
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment has left its activity, and then they are
            // ignored.
            if (getActivity() == null || FragmentCommunity.this == null)
                return;
            if ("jpush_message_received_community_action".equals(intent.getAction())) {
                try {
                    // Only the notice line is refreshed; the community itself is not reloaded for
                    // push messages.
                    getCommunityMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }  else if (intent.getAction().equals("com.location")) {
                Logger.t(TAG).d("FragmentCommunity receive location event");
                //每十分钟更新一下小区信息
                if(!isNeedLocation&&(System.currentTimeMillis()-lastTimeGetCommunity<1000*60*10))
                    return;
                // The timestamp is set before the request, so a failed or rejected lookup still
                // waits the full interval unless isNeedLocation forces another.
                lastTimeGetCommunity=System.currentTimeMillis();
                OkHttpClient mOkHttpClient  = new OkHttpClient();
                JsonObject obj = new JsonObject();
                obj.addProperty("app_id", "YOUR_APP_ID");
                obj.addProperty("appkey", "YOUR_APP_KEY");
                // Coordinates come from shared Utils fields, presumably set by whoever sent the
                // location broadcast.
                obj.addProperty("longitude", Double.valueOf(Utils.longitude));
                obj.addProperty("latitude", Double.valueOf(Utils.latitude));
                RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), obj.toString());
                Request request = new Request.Builder()
                        .url(ServerParameter.HOST_GETWEATHER_SENDLOCATION_HTTPS + "get_area_geography")
                        .post(body)
                        .build();
                Logger.t(TAG).json(obj.toString());
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        Logger.t(TAG).e(e, TAG);
                    }

                    @Override
                    public void onResponse(Response response) {
                        try {
                            String data = response.body().string();
                            Logger.t(TAG).json(data);
                            JSONObject jsonObject = new JSONObject(data);
                            // Code 0 is treated as success; clearing isNeedLocation brings back
                            // the ten-minute throttle, and changeCommunity fetches details only if
                            // the area differs from the current community.
                            if (jsonObject.getInt("code") == 0) {
                                isNeedLocation=false;
                                changeCommunity(jsonObject.getString("area_id"));
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }
}
