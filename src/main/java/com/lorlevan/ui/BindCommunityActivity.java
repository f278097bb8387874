/*
 * Guides the user through choosing a city, a community unit and a house number, then sends an
 * owner application for the chosen house. Each row click checks the network and the phone binding,
 * asks the server for a list through AsyncTaskManager, and opens a picker activity with
 * startActivityForResult. onActivityResult stores the returned names and UUIDs, and clears
 * lower-level choices when a higher-level one changes. The city list is fetched again only when
 * the per-user timestamp kept in LSTO is older than a week. The located province, city and
 * district from Utils prefill the city label and are used as a fallback query for communities.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsator.logger.Logger;
import com.lorlevan.api.ApplyForOwnerRequest;
import com.lorlevan.api.ApplyForOwnerResponse;
import com.lorlevan.api.GetCityRequest;
import com.lorlevan.api.GetCityResponse;
import com.lorlevan.api.GetCommunityListRequest;
import com.lorlevan.api.GetCommunityRequest;
import com.lorlevan.api.GetCommunityResponse;
import com.lorlevan.api.GetHouseRequest;
import com.lorlevan.api.GetHouseResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.location.Utils;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

/**
 * 绑定小区及房号界面
 *
 */

public class BindCommunityActivity extends Activity {

    private static final String TAG = "BindCommunityActivity";

    /* UI */
    private LinearLayout mBack;
    /**
     * The label views also act as state. The city label's text length decides whether a city
     * counts as chosen, both in the community and house rows and in the confirm check.
     */
    private RelativeLayout mCity;
    private TextView mCityName;
    private RelativeLayout mUnit;
    private TextView mUnitName;
    private RelativeLayout mHouse;
    private TextView mHouseName;
    private Button mConfirm;
    /**
     * Created lazily by showWaitPd and reused for every request, so this screen holds at most one
     * wait dialog, whose message is replaced each time.
     */
    private ProgressDialog mProgressDialog;

    /* 传递的数据 */
    private String cityName;
    /**
     * Set only from the city picker result. While it is null or empty, the community row falls
     * back to querying by the located province, city and district.
     */
    private String mCityUUID;
    /**
     * Compared with each new city result: the first result is only recorded, while a different
     * UUID later clears the community and unit choices.
     */
    private String mLastCityUUID;   //记录最后一次选择的城市UUID，用以判断是否重新选择
    private String unitName;
    /**
     * mCommunityUUID, mBuildingUUID and mUnitUUID are filled together from the unit picker result.
     * Confirm refuses to continue unless all three are non-empty.
     */
    private String mCommunityUUID;
    private String mBuildingUUID;
    private String mUnitUUID;
    /**
     * Compared with each new unit result: a different UUID clears the house choice, so a house
     * from another unit cannot be submitted.
     */
    private String mLastUnitUUID;   //记录最后一次选择的小区UUID，用以判断是否重新选择
    private String houseNum;
    /**
     * houseNum is only displayed; mHouseUUID is the value sent in the owner application.
     */
    private String mHouseUUID;

    /**
     * Both lists are recreated as a fresh ArrayList before each request, then passed whole as a
     * Serializable extra. The cast works because ArrayList is Serializable.
     */
    private List<GetHouseResponse.HouseInfo> mHouseList;
    private List<GetCommunityResponse.CommunityInfo> mCommunityList;

    /**
     * One listener serves all rows and dispatches on the view id. Every branch except back first
     * checks isNeedBindPhone, which may open the phone binding screen instead of going on.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bindcomBack:  //返回按钮
                    onBackPressed();
                    break;
                case R.id.bindcomCity:  //选择城市
                    if (NetWork.isNetworkAvailable(BindCommunityActivity.this)) {
                        if (false == isNeedBindPhone()) {
                            // Returns 0 when no LSTO instance exists, so the age test below fails
                            // and the list is fetched from the server.
                            long lastCityListRequestTime = getCityListRequestTime();
                            // The window is 60*60*24*7*1000 = 604,800,000 ms. For example, a fetch
                            // three days ago gives 259,200,000 ms, so the cached list is used; one
                            // eight days ago gives 691,200,000 ms, so the server is asked again.
                            if (System.currentTimeMillis() - lastCityListRequestTime < 60 * 60 * 24 * 7 * 1000) {// 一周内请求过城市列表
                                intentToSelectCityActivity();
                            } else {   // 否则重新去服务器获取
                                getCityListfromServer();
                            }
                        }
                    } else {
                        MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_network_open);
                    }
                    break;
                case R.id.bindcomCommunity: //选择小区
                    if (NetWork.isNetworkAvailable(BindCommunityActivity.this)) {
                        if (false == isNeedBindPhone()) {
                            // A city picked from the list takes priority. Only without a city UUID
                            // does the code fall back to the located address.
                            if (mCityUUID != null && !mCityUUID.isEmpty()) {
                                showWaitPd(R.string.cn_server_obtain_unit);
                                mCommunityList = new ArrayList<>();
                                GetCommunityRequest getcommunity_request = new GetCommunityRequest(mCityUUID);
                                AsyncTaskManager.sendServerApiRequest(getcommunity_request, new AsyncTaskCallback() {
                                    @Override
                                    public void onResponse(ResponseBase resp) {
                                        // Each callback checks that the activity is neither
                                        // finishing nor destroyed before touching dialogs or
                                        // starting activities. A late response after the user has
                                        // left is therefore ignored.
                                        if (!isFinishing() && !isDestroyed()) {
                                            cancelWaitPd();
                                            // A null response means the request itself failed, but
                                            // it is reported with the same "no community" message
                                            // as an empty list.
                                            if (resp == null) {
                                                MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_no_community);
                                                Log.e(TAG, "failed to get response");
                                            } else {
                                                GetCommunityResponse getcommunity_response = (GetCommunityResponse) resp;
                                                /*判断Http响应是否成功,成功之后填充社区列表*/
                                                if (getcommunity_response.getIsSuccess()) {
                                                    List<GetCommunityResponse.CommunityInfo> tmplist = getcommunity_response.getCommunityList();
                                                    // The picker is opened only for a non-empty list; an
                                                    // empty list only shows a toast.
                                                    if (tmplist.size() != 0) {
                                                        for (GetCommunityResponse.CommunityInfo communityinfo : tmplist) {
                                                            mCommunityList.add(communityinfo);
                                                        }
                                                        Intent intent = new Intent(BindCommunityActivity.this, SelectUnitListActivity.class);
                                                        intent.putExtra("community_list", (Serializable) mCommunityList);
                                                        // Request code 60 is matched in onActivityResult
                                                        // together with result code 61, which the unit
                                                        // picker returns along with the community, building
                                                        // and unit UUIDs.
                                                        startActivityForResult(intent, 60);
                                                    } else {  // 无对应社区
                                                        MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_no_community);
                                                    }
                                                } else {  // 服务器问题
                                                    MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_server_obtain_fail);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                // onCreate writes province, city and district joined by two
                                // spaces. So if all three are empty strings, the text is two
                                // spaces long and still counts as no city, which is why this test
                                // uses <= 2 and not < 1.
                                if (mCityName.getText().length() <= 2) { //没有选到城市
                                    MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_city);
                                } else {
                                    /*按定位的省市区直接获取社区列表*/
                                    showWaitPd(R.string.cn_server_obtain_unit);
                                    mCommunityList = new ArrayList<>();
                                    // Fallback query built from the located address. Its response
                                    // is read as the same GetCommunityResponse type as the city
                                    // UUID query.
                                    GetCommunityListRequest getcommunity_request = new GetCommunityListRequest(Utils.province, Utils.city, Utils.district);
                                    AsyncTaskManager.sendServerApiRequest(getcommunity_request, new AsyncTaskCallback() {
                                        @Override
                                        public void onResponse(ResponseBase resp) {
                                            if (!isFinishing() && !isDestroyed()) {
                                                cancelWaitPd();
                                                if (resp == null) {
                                                    MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_no_community);
                                                    Log.e(TAG, "failed to get response");
                                                } else {
                                                    GetCommunityResponse getcommunity_response = (GetCommunityResponse) resp;
                                                    /*判断Http响应是否成功,成功之后填充社区列表*/
                                                    if (getcommunity_response.getIsSuccess()) {
                                                        List<GetCommunityResponse.CommunityInfo> tmplist = getcommunity_response.getCommunityList();
                                                        if (tmplist.size() != 0) {
                                                            for (GetCommunityResponse.CommunityInfo communityinfo : tmplist) {
                                                                mCommunityList.add(communityinfo);
                                                            }
                                                            Intent intent = new Intent(BindCommunityActivity.this, SelectUnitListActivity.class);
                                                            intent.putExtra("community_list", (Serializable) mCommunityList);
                                                            startActivityForResult(intent, 60);
                                                        } else {  // 无对应社区
                                                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_no_community);
                                                        }
                                                    } else {  // 服务器问题
                                                        MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_server_obtain_fail);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_network_open);
                    }

                    break;
                case R.id.bindcomHouse:
                    if (NetWork.isNetworkAvailable(BindCommunityActivity.this)) {
                        if (false == isNeedBindPhone()) {
                            // The house row tests only for a non-empty city label, while the
                            // community row above requires more than two characters.
                            if (mCityName.getText().length() < 1) { //没有选到城市
                                MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_city);
                                return;
                            }
                            // Houses are listed per unit, so a unit must have been picked first;
                            // otherwise the user is asked to select one.
                            if (mUnitUUID != null && !mUnitUUID.isEmpty()) {
                                showWaitPd(R.string.cn_server_obtain_house);
                                mHouseList = new ArrayList<>();
                                GetHouseRequest gethouset_request = new GetHouseRequest(mUnitUUID);
                                AsyncTaskManager.sendServerApiRequest(gethouset_request, new AsyncTaskCallback() {
                                    @Override
                                    public void onResponse(ResponseBase resp) {
                                        if (!isFinishing() && !isDestroyed()) {
                                            cancelWaitPd();
                                            if (resp == null) {
                                                MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_no_house);
                                                Log.e(TAG, "failed to get response");
                                            } else {
                                                GetHouseResponse gethouse_response = (GetHouseResponse) resp;
                                                /*判断Http响应是否成功,成功之后填充房号列表*/
                                                if (gethouse_response.getIsSuccess()) {
                                                    List<GetHouseResponse.HouseInfo> tmplist = gethouse_response.getHouseList();
                                                    if (tmplist.size() != 0) {
                                                        for (GetHouseResponse.HouseInfo houseinfo : tmplist) {
                                                            mHouseList.add(houseinfo);
                                                        }
                                                        Intent intent = new Intent(BindCommunityActivity.this, SelectHouseListActivity.class);
                                                        intent.putExtra("house_list", (Serializable) mHouseList);
                                                        // Request code 150 pairs with result code 151 in
                                                        // onActivityResult, which stores the house number
                                                        // and UUID.
                                                        startActivityForResult(intent, 150);
                                                    } else { // 无对应房号
                                                        MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_no_house);
                                                    }
                                                } else {
                                                    MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_server_obtain_fail);
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_unit);
                            }
                        }
                    } else {
                        MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_network_open);
                    }

                    break;
                case R.id.bindcomConfirm:
                    // The phone binding check comes first, then the network, and then each
                    // selection from city down to house. The first missing item shows its own
                    // prompt and stops. The missing community, building and unit cases share one
                    // message.
                    if (false == isNeedBindPhone()) {

                        // The JSON object is built only to log the chosen values; it is not sent
                        // with the request.
                        JSONObject jsonObject = new JSONObject();
                        if (NetWork.isNetworkAvailable(BindCommunityActivity.this) == false) {
                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_network_open);
                            return;
                        }
                        if (mCityName.getText().length() < 1) { //没有选到城市
                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_city);
                            return;
                        }
                        if (mCommunityUUID == null || mCommunityUUID.isEmpty()) {
                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_unit);
                            return;
                        }
                        if (mBuildingUUID == null || mBuildingUUID.isEmpty()) {
                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_unit);
                            return;
                        }
                        if (mUnitUUID == null || mUnitUUID.isEmpty()) {
                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_unit);
                            return;
                        }
                        if (mHouseUUID == null || mHouseUUID.isEmpty()) {
                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_bca_select_house);
                            return;
                        }
                        try {
                            jsonObject.put("mCityName", mCityName.getText());
                            jsonObject.put("mCommunityUUID", mCommunityUUID);
                            jsonObject.put("mBuildingUUID", mBuildingUUID);
                            jsonObject.put("mUnitUUID", mUnitUUID);
                            jsonObject.put("mHouseUUID", mHouseUUID);
                            Logger.t(TAG).json(jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showWaitPd(R.string.cn_server_obtaining_keys);
                        /* 发送申请业主请求 */
                        ApplyForOwnerRequest applyfor_owner_request = new ApplyForOwnerRequest(GlobalParameter.UserId, mHouseUUID);
                        AsyncTaskManager.sendServerApiRequest(applyfor_owner_request, new AsyncTaskCallback() {
                            @Override
                            public void onResponse(ResponseBase resp) {
                                // The wait dialog is dismissed first so the result dialog takes
                                // its place. A null response only logs, so the user gets no
                                // message.
                                cancelWaitPd();
                                if (resp == null) {
                                    Log.e(TAG, "failed to get response");
                                } else {
                                    ApplyForOwnerResponse applyfor_owner_response = (ApplyForOwnerResponse) resp;
                                    // The server's result message decides whether any dialog
                                    // appears at all, since showSelectDialog ignores a null
                                    // message.
                                    showSelectDialog(applyfor_owner_response.getResultMsg(),
                                            applyfor_owner_response.mCommunityTitle,
                                            applyfor_owner_response.mCommunityPhone);
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, because findViewById looks up the ids in the inflated layout.
     * All five clickable views share mOnClickListener.
     */
    private void initWidget() {
        mBack = (LinearLayout) findViewById(R.id.bindcomBack);
        mCity = (RelativeLayout) findViewById(R.id.bindcomCity);
        mCityName = (TextView) findViewById(R.id.bindcomCityName);
        mUnit = (RelativeLayout) findViewById(R.id.bindcomCommunity);
        mUnitName = (TextView) findViewById(R.id.bindcomCommunityName);
        mHouse = (RelativeLayout) findViewById(R.id.bindcomHouse);
        mHouseName = (TextView) findViewById(R.id.bindcomHouseName);
        mConfirm = (Button) findViewById(R.id.bindcomConfirm);

        mBack.setOnClickListener(mOnClickListener);
        mCity.setOnClickListener(mOnClickListener);
        mUnit.setOnClickListener(mOnClickListener);
        mHouse.setOnClickListener(mOnClickListener);
        mConfirm.setOnClickListener(mOnClickListener);
    }

    /**
     * Shows the server's message in a dialog that cannot be cancelled. When both a property title
     * and phone are present, it offers to dial that phone; otherwise it offers to leave the screen
     * or stay.
     */
    private void showSelectDialog(String message, final String mCommunityTitle, final String mCommunityPhone) {
        if (null == message) {
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
            // With cancelling disabled, back and outside touches do not close the dialog, so the
            // user must press one of its buttons.
            builder.setCancelable(false);
            // The property contact layout needs both the title and the phone to be non-empty. If
            // either one is missing, the plain layout below is used.
            if (mCommunityTitle != null && !mCommunityTitle.isEmpty() && mCommunityPhone != null && !mCommunityPhone.isEmpty()) {
                builder.setTitle(mCommunityTitle);
                builder.setMessage(message + "\n\n物业电话：  " + mCommunityPhone);
                // A null listener means the confirm button only dismisses the dialog and the
                // screen stays open.
                builder.setNegativeButton(R.string.confirm, null);
                builder.setPositiveButton("联系物业", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call by itself.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mCommunityPhone)));
                    }
                });
            } else {
                builder.setMessage(message);
                builder.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirm here ends this screen and broadcasts CLOSE_MENU so that a
                        // listening menu screen can close too.
                        finish();//退出界面
                        sendBroadcast(new Intent("CLOSE_MENU"));//关闭菜单界面
                    }
                });
                // The empty handler only dismisses the dialog, leaving the screen open so another
                // house can be applied for.
                builder.setPositiveButton(R.string.confirm_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
            }

            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindcommunity);
        initWidget();
        // The located label is written only when all three parts are known. Otherwise the label
        // keeps its layout text until a location event or a city pick arrives.
        if (null != Utils.province && null != Utils.city && null != Utils.district) {
            mCityName.setText(Utils.province + " " + Utils.city + " " + Utils.district);
        }

        // Called only for its side effect: an unbound user on a non-zero user type is sent to the
        // binding screen right away. The returned value is not used here.
        isNeedBindPhone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 231 from the phone binding screen, opened with code 230 by isNeedBindPhone, shows
        // a success toast.
        if (requestCode == 230 && resultCode == 231) {
            // 绑定物业成功
            MsgBoxUtil.ShowCustomToast(this, R.string.cn_bind_success);
        }

        // The city picker returns code 41 with the name and UUID. A missing UUID is only logged,
        // which leaves both the label and the earlier choices unchanged.
        if (requestCode == 40 && resultCode == 41) {
            // 选择城市页面返回数据
            Bundle bundle = data.getExtras();
            cityName = bundle.getString("selected_city_name");
            /*这个就是要发送给后台的城市uuid*/
            mCityUUID = bundle.getString("selected_city_uuid", null);
            if (mCityUUID == null) {
                Log.e(TAG, "select city something wrong...");
            } else {
                mCityName.setText(cityName);
                // First pick: only recorded. A later, different pick clears the community and unit
                // UUIDs and blanks the unit and house labels, so confirm asks for the unit again.
                // Picking the same city again keeps all choices.
                if (mLastCityUUID == null) {
                    mLastCityUUID = mCityUUID;
                } else if (!mLastCityUUID.equals(mCityUUID)) {
                    mLastCityUUID = mCityUUID;
                    mCommunityUUID = null;
                    mUnitUUID = null;
                    mUnitName.setText("");
                    mHouseName.setText("");
                }
            }
        }
        // All three UUIDs are overwritten before the unit UUID is checked, so a result without a
        // unit UUID still replaces the stored community and building values.
        if (requestCode == 60 && resultCode == 61) {
            /* 选择单元页面返回数据,同时保存社区、楼栋、单元三个UUID*/
            Bundle bundle = data.getExtras();
            unitName = bundle.getString("selected_unit_name");
            mCommunityUUID = bundle.getString("selected_community_uuid", null);
            mBuildingUUID = bundle.getString("selected_building_uuid", null);
            mUnitUUID = bundle.getString("selected_unit_uuid", null);
            if (mUnitUUID == null) {
                Log.e(TAG, "select unit something wrong...");
            } else {
                mUnitName.setText(unitName);
                // Same pattern as the city: a changed unit clears the house UUID and its label,
                // while the same unit keeps the chosen house.
                if (mLastUnitUUID == null) {
                    mLastUnitUUID = mUnitUUID;
                } else if (!mLastUnitUUID.equals(mUnitUUID)) {
                    mLastUnitUUID = mUnitUUID;
                    mHouseUUID = null;
                    mHouseName.setText("");
                }
            }
        }
        // Only a present house UUID updates the label; houseNum is stored either way.
        if (requestCode == 150 && resultCode == 151) {
            // 选择房号页面返回数据
            Bundle bundle = data.getExtras();
            houseNum = bundle.getString("selected_house_num");
            mHouseUUID = bundle.getString("selected_house_uuid", null);
            if (mHouseUUID == null) {
                Log.e(TAG, "select housenum something wrong");
            } else {
                mHouseName.setText(houseNum);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 从服务器上获取城市列表，获取城市列表是异步请求，所以主界面上不能有任何操作
    private void getCityListfromServer() {
        // The wait dialog stays up until the callback dismisses it, which keeps the user from
        // acting on the screen while the list loads.
        showWaitPd(R.string.cn_server_obtain_city);
        // 从服务器上获取城市列表
        GetCityRequest getcity_request = new GetCityRequest();
        AsyncTaskManager.sendServerApiRequest(getcity_request, new AsyncTaskCallback() {
            @Override
            public void onResponse(ResponseBase resp) {
                if (!isFinishing() && !isDestroyed()) {
                    cancelWaitPd();
                    if (resp == null) {
                        MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_server_obtain_fail);
                        Log.e(TAG, "failed to get response");
                    } else {
                        GetCityResponse getcity_response = (GetCityResponse) resp;
                        //判断Http请求是否成功
                        if (getcity_response.getIsSuccess()) {
                            // With a successful but empty list, nothing is saved, the timestamp is
                            // not updated and no picker or message appears.
                            if (getcity_response.getCityList().size() != 0) {
                                // 1.城市列表保存至数据库
                                try {
                                    // The city list is stored for the current user so the picker
                                    // can read it. A failure here is only printed, and the
                                    // timestamp below is still recorded.
                                    GlobalParameter.dbmgr.refreshCityList(getcity_response.getCityList(), GlobalParameter.UserId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Recording the time starts the one-week window checked in the
                                // city row, so later clicks go straight to the picker.
                                setCityListRequestTime(GlobalParameter.UserId);
                                // 2.去选择城市页面
                                intentToSelectCityActivity();
                            }
                        } else {
                            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_server_obtain_fail);
                        }
                    }
                }
            }
        });
    }

    private void intentToSelectCityActivity() {
        Intent intent = new Intent(this, SelectCityListActivity.class);
        // Request code 40 pairs with result code 41 in onActivityResult.
        startActivityForResult(intent, 40);
    }

    private void setCityListRequestTime(String user_id) {
        if (LSTO.GetInstance() != null) {
            // A new record is built with only the city list time set, then stored under the given
            // user id. Nothing is written when no LSTO instance exists.
            STOData.LastServerRequest lastServerRequest = new STOData.LastServerRequest();
            lastServerRequest.request_for_citylist = System.currentTimeMillis();
            LSTO.GetInstance().setLastServerRequestTime(user_id, lastServerRequest);
        }
    }

    /**
     * Returns the stored city list time for the current user, or 0 when no LSTO instance exists,
     * which makes the one-week test always ask the server.
     */
    private long getCityListRequestTime() {
        if (LSTO.GetInstance() != null) {
            STOData.LastServerRequest lastServerRequest = LSTO.GetInstance().getLastServerRequestTime(GlobalParameter.UserId);
            return lastServerRequest.request_for_citylist;
        }
        return 0;
    }

    private void showWaitPd(int resId) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        // The message is set on every call, so the reused dialog shows the text for the current
        // request.
        mProgressDialog.setMessage(getResources().getString(resId));
        mProgressDialog.show();
    }

    private void cancelWaitPd() {
        // Dismisses only a dialog that exists and is showing, so calling it twice or before any
        // request does nothing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Called by the event bus when a Utils object is posted. The event object is unused; the
     * static location fields are read instead.
     */
    @Subscriber
    private void getLocation(Utils utils) {
        Logger.t(TAG).d("BindCommunityActivity receive location event");
        // A location event is ignored unless all three address parts are known, so a partial fix
        // never overwrites the label.
        if (null == Utils.province || null == Utils.city || null == Utils.district) {
            return;
        }
        // The null check covers events that arrive before initWidget has looked up the views.
        if (null != mCityName) {
            mCityName.setText(Utils.province + " " + Utils.city + " " + Utils.district);
        }
    }

    /**
     * 判断是否需要先绑定手机号码，需要时跳转到绑定手机界面
     *
     * @return 需要绑定手机号码时返回true
     */
    private boolean isNeedBindPhone() {
        // User type 0 never needs a bound phone. Every other type needs a non-empty bindedPhone.
        if (GlobalParameter.UserType == 0)
            return false;

        boolean isNeed = false;
        if (GlobalParameter.UserType != 0 && (GlobalParameter.bindedPhone == null || GlobalParameter.bindedPhone.isEmpty())) {
            isNeed = true;
            MsgBoxUtil.ShowCustomToast(BindCommunityActivity.this, R.string.cn_fls_bindphone_first);
            Intent intent = new Intent(BindCommunityActivity.this, BindPhoneActivity.class);
            // Starting with code 230 routes the binding screen's result 231 to the success toast
            // in onActivityResult. The caller gets true and stops its own action.
            startActivityForResult(intent, 230);
        }
        return isNeed;
    }
}
