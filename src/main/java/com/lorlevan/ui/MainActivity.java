/*
 * Runs the app's main screen, which swaps three tab fragments in one container and hosts a left
 * and a right sliding menu. On create it handles a forced logout, checks home-screen ads and
 * caches their images one at a time, and offers an app update through the system DownloadManager.
 * For a logged-in user it also downloads keys, devices, mobile keys and profile data, then starts
 * BLE scanning and the fast-unlock service. Broadcasts that a key or device download has finished
 * rebuild the static list mAllKeyInfoList, and its static getters expose that list to other
 * screens. A "com.location" broadcast posts the user's coordinates for one key's community, but
 * only after sendLocstion has armed it.
 */
package com.lorlevan.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.JsonObject;
import com.garsator.logger.Logger;
import com.lorlevan.api.GetAdByTypeRequest;
import com.lorlevan.api.GetAdByTypeResponse;
import com.lorlevan.api.GetExtraInfoRequest;
import com.lorlevan.api.GetExtraInfoResponse;
import com.lorlevan.api.GetImgByUrl;
import com.lorlevan.api.GetKeyRequest;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.MKeyReceiveRequestV2;
import com.lorlevan.api.MKeyReceiveResponseV2;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.callback.GetImgByUrlCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.fastUnlock.ServiceFastUnlock;
import com.lorlevan.fastUnlock.ServiceFastUnlock_2_3;
import com.lorlevan.location.Location;
import com.lorlevan.location.Utils;
import com.lorlevan.utils.GetImageFromSdCardByUrl;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.JudgeKeyExpire;
import com.lorlevan.utils.M2MTimeManager;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.Restart;
import com.lorlevan.utils.SLock;
import com.lorlevan.utils.SLock2KeyInfo;
import com.lorlevan.utils.SaveImgToSdCardByUrl;
import com.lorlevan.utils.SecureMessage;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.norrira.stcontrol.M2MBLEController;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Main activity for the tabs and sliding menus; it implements the callbacks that FragmentPass and
 * FragmentRightSliding use to toggle or open the menus.
 */
public class MainActivity extends FragmentActivity implements FragmentPass.Callback, FragmentRightSliding.Callback {

    private SlidingMenu mSlidingMenu;
    /**
     * Set to true only by the menu's opened listener, and set back to false by both close
     * listeners and by every path that toggles the menu shut; back presses and close broadcasts
     * read it to decide whether a toggle would close the menu.
     */
    private boolean isMenuShowing = false;
    /**
     * The three tab fragments are created lazily on first selection and the same instances are
     * reused on later tab switches.
     */
    private FragmentCommunity mFragCommunityLife;
    private FragmentPass mFragPass;
    private FragmentHouse mFragHouse;
    private RadioGroup mTabRadioGroup;
    private RadioButton mRbPass;
    private RadioButton mRbHouse;
    private RadioButton mRbCommunity;

    private FragmentLeftSliding mFragLeftSliding;
    private FragmentRightSliding mFragRightSliding;

    private PopupWindow popupWindowGuide;

    /**
     * Used only by the location broadcast branch of mReceiver, which posts the coordinates
     * asynchronously.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * The key whose community the next location post is sent for; sendLocstion writes it and
     * mReceiver reads it.
     */
    private static GetKeyResponse.KeyInfo keyinfo;
    public static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");

    private static final String TAG = "MainActivity";
    /**
     * Static so the static getters can serve other screens, and recreated on each onCreate;
     * updateBleScannerList fills it with usable keys, one entry per lock UUID. The getters assume
     * onCreate has already run.
     */
    private static List<GetKeyResponse.KeyInfo> mAllKeyInfoList;
    /**
     * Started in onCreate and released in onDestroy.
     */
    private static Location mLocation;

    /**
     * Binds the tab group and buttons; this must run before initTabView, which sets the listener
     * on mTabRadioGroup.
     */
    private void initWidget() {
        mTabRadioGroup = (RadioGroup) this.findViewById(R.id.tab_menu);
        mRbPass = (RadioButton) findViewById(R.id.rbPass);
        mRbHouse = (RadioButton) findViewById(R.id.rbHouse);
        mRbCommunity = (RadioButton) findViewById(R.id.rbCommunity);

    }

    /**
     * Shows the pass tab at start and switches fragments as the checked radio button changes;
     * every switch is put on the back stack.
     */
    private void initTabView() {

        FragmentManager fragmentManager = this.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mFragPass == null) {
            mFragPass = new FragmentPass();
        }
        transaction.replace(R.id.viewpager, mFragPass);
        transaction.addToBackStack(null);
        transaction.commit();

        // On the first call mSlidingMenu is still null because onCreate calls initSlidingMenu
        // afterwards, so this is skipped; initSlidingMenu sets the same full-screen mode itself.
        if (mSlidingMenu != null) {
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        }

        // Only the pass tab keeps full-screen swiping for the sliding menu; the house and
        // community tabs switch it to TOUCHMODE_NONE so their own content gets the horizontal
        // touches.
        mTabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                final FragmentManager fragmentManager = MainActivity.this.getFragmentManager();
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                switch (checkedId) {
                    case R.id.rbPass:
                        if (mFragPass == null) {
                            mFragPass = new FragmentPass();
                        }
                        transaction.replace(R.id.viewpager, mFragPass);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        if (mSlidingMenu!=null){
                            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);}
                        break;
                    case R.id.rbHouse:
                        if (mFragHouse == null) {
                            mFragHouse = new FragmentHouse();
                        }
                        transaction.replace(R.id.viewpager, mFragHouse);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        if (mSlidingMenu!=null){mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);}
                        break;
                    case R.id.rbCommunity:
                        if (mFragCommunityLife == null) {
                            mFragCommunityLife = new FragmentCommunity();
                        }
                        transaction.replace(R.id.viewpager, mFragCommunityLife);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        if (mSlidingMenu!=null){mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);}
                        break;

                }
            }
        });
    }

    /**
     * Arms a one-shot location upload: the flag and key stay set until mReceiver next gets a
     * "com.location" broadcast while registered, and that receiver clears the flag as it sends.
     */
    public static void sendLocstion(GetKeyResponse.KeyInfo key_info) {

        Utils.LOCATION_FUNCTION_MODE_SENDLOCATION = true;
        keyinfo = key_info;
    }

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    private void showPopWindowGuide() {
        final View contentView = ((LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pop_pass_add_guide, null);
        // Without focus in touch mode the content view would not receive the back key events that
        // the key listener below handles.
        contentView.setFocusable(true); // 这个很重要
        contentView.setFocusableInTouchMode(true);

        Button guide = (Button) contentView.findViewById(R.id.passGuide);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopWindowGuide();
            }
        });

        popupWindowGuide = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        popupWindowGuide.setFocusable(true);
        popupWindowGuide.setOutsideTouchable(true);
        // Alpha is zero, so this background is fully transparent; PopupWindow needs a background
        // drawable set before outside touches can dismiss it.
        ColorDrawable cd = new ColorDrawable(0x0000000);
        popupWindowGuide.setBackgroundDrawable(cd);
        contentView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isPress = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindowGuide.dismiss();
                    isPress = true;
                }

                return isPress;
            }
        });

        popupWindowGuide.showAtLocation(new View(this.getApplicationContext()), Gravity.TOP, 0, 0);

    }

    private void dismissPopWindowGuide() {
        if (popupWindowGuide != null && popupWindowGuide.isShowing()) {
            popupWindowGuide.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!BeginActivity.hasShowGuide(this.getApplicationContext())) {
            showPopWindowGuide();
            BeginActivity.setShowGuide(this.getApplicationContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // "com.location" goes to mReceiver's location branch; the other two actions only close an
        // open sliding menu.
        filter = new IntentFilter();
        filter.addAction("com.location");
        filter.addAction("CLOSE_MENU");
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");

        mAllKeyInfoList = new ArrayList<>();
        mTagsSet = new TreeSet<>();
        initWidget();
        initTabView();
        initSlidingMenu();

        // Allows the key expiry dialog to appear once more for this activity instance.
        isShowAlarm = false;

        if (getIntent() != null) {
            String action = getIntent().getAction();
            // A login made on another device marks the user logged out both globally and in stored
            // user info, and closes the lock database; because LoginState is now false, the
            // logged-in block further down is skipped.
            if (action != null && action.equals("login_on_other_device")) {
                MsgBoxUtil.ShowAlert(this, R.string.cn_tip, R.string.cn_la_login_otherdevice, true);
                GlobalParameter.LoginState = false;
                if (LSTO.GetInstance() != null) {
                    STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                    userinfo.userLoginState = false;
                    LSTO.GetInstance().setUserInfo(userinfo);
                }

                if (CBL.GetInstance() != null) {
                    CBL.GetInstance().CloseDatabase();
                }
            }
        }

        getAdImagesByType();

        // A latest version code of 0 means no update info, so the dialog appears only for a known,
        // newer version code.
        if (GlobalParameter.Appinfo_Latest_VCode != 0 &&
                GlobalParameter.Appinfo_Latest_VCode > GlobalParameter.Appinfo_Current_VCode) {

            String message = "";
            if (GlobalParameter.Appinfo_Latest_VName != null) {
                message = message + getResources().getString(R.string.cn_fm_check_update_version) + GlobalParameter.Appinfo_Latest_VName + "\n";
            }

            // Sizes use integer division, for example 524288 bytes gives "524k" and 2500000 gives
            // "2M"; a size of exactly 1000000 or of 0 matches neither branch and adds no size
            // line.
            if (GlobalParameter.Appinfo_Latest_Size > 0 && GlobalParameter.Appinfo_Latest_Size < 1000000) {
                message = message + getResources().getString(R.string.cn_fm_check_update_size) + (GlobalParameter.Appinfo_Latest_Size/1000) + "k\n";
            } else if (GlobalParameter.Appinfo_Latest_Size > 1000000) {
                message = message + getResources().getString(R.string.cn_fm_check_update_size) + (GlobalParameter.Appinfo_Latest_Size/1000000) + "M\n";
            }

            message = message + "\n";
            if (GlobalParameter.Appinfo_Latest_Desc != null) {
                message = message + getResources().getString(R.string.cn_fm_check_update_desc) + "\n" + GlobalParameter.Appinfo_Latest_Desc;
            }

            // Confirming shows the wait dialog and starts the download; the onComplete receiver
            // dismisses the dialog once that download finishes.
            MsgBoxUtil.ShowConfirmDialog(this, R.string.cn_fm_check_update, message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showWaitPd(R.string.cn_fm_downloading_newversion);
                            downloadNewVersion(MainActivity.this, GlobalParameter.Appinfo_Latest_Link,
                                    GlobalParameter.Appinfo_Latest_VName, GlobalParameter.Appinfo_Latest_Size);
                        }
                    },
                    null, R.string.cn_ok, R.string.cn_cancel);

        }

        // autoUploadLockStart needs the lock database; when it was never initialised the whole app
        // is restarted instead.
        if (CBL.GetInstance() != null) {
            CBL.GetInstance().autoUploadLockStart();
        } else {
            // CBL 未初始化，重启应用
            Restart.restartAPP(this);
        }

        // Runs only for a logged-in user: the key, device and mobile-key downloads run in
        // parallel, and their finish broadcasts are handled by the receiver created here.
        if (GlobalParameter.UserId != null && GlobalParameter.LoginState == true) {
            LSTO.GetInstance().setDefaultLoginMode();
            downloadAccessFromServer();
            downloadDevicesFromServer();
            requestformKey();

            getUserExtraInfoFromServer();
            if (!M2MBLEController.getController().getScanner().isScanning()) {
                M2MBLEController.getController().getScanner().startScan();
            }
            // The receiver and its filter are created only here, which is why onResume and onPause
            // check for them before registering or unregistering.
            setDownloadDeviceReceiver = new DownloadDeviceReceiver();
            loadFinishFilter = new IntentFilter();
            loadFinishFilter.addAction("download_access_finish");
            loadFinishFilter.addAction("download_devices_finish");
            // 开始快捷开锁
            ServiceFastUnlock_2_3.startFastUnlockService(this);
        }


        // Location tracking starts for every user, logged in or not, and onDestroy stops it.
        mLocation = new Location();
        mLocation.startLocation("Battery_Saving");

    }

    private IntentFilter filter;
    private IntentFilter loadFinishFilter;
    /**
     * Records whether onResume registered setDownloadDeviceReceiver, so that onPause unregisters
     * it only in that case.
     */
    private boolean mDownloadReceiverRegistered = false;

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        registerReceiver(mReceiver, filter);

        Log.d(TAG, "MainActivity, onResume");

        // setDownloadDeviceReceiver and loadFinishFilter exist only when onCreate saw a logged-in
        // user, so the receiver is registered only when it exists.
        if (GlobalParameter.UserId != null && GlobalParameter.LoginState == true) {
            updateBleScannerList();
            if (setDownloadDeviceReceiver != null) {
                registerReceiver(setDownloadDeviceReceiver, loadFinishFilter);
                mDownloadReceiverRegistered = true;
            }
        }

        // When the fast-unlock service brought the app forward, the flag is cleared first so this
        // runs once; the screen is then reset to the pass tab with fresh menu fragments and a
        // closed menu before the pass fragment is asked to open the lock.
        if (GlobalParameter.isFromFastService) {
            GlobalParameter.isFromFastService = false;

            if (mFragPass == null) {
                mFragPass = new FragmentPass();
            }
            FragmentManager fragmentManager = this.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.viewpager, mFragPass);
            transaction.addToBackStack(null);
            transaction.commit();

            if (mFragLeftSliding == null) {
                mFragLeftSliding = new FragmentLeftSliding();
            }
            getFragmentManager().beginTransaction().replace(R.id.frame_menu_left, mFragLeftSliding).commit();

            if (mFragRightSliding == null) {
                mFragRightSliding = new FragmentRightSliding();
            }
            mFragRightSliding = new FragmentRightSliding();
            getFragmentManager().beginTransaction().replace(R.id.frame_menu_right, mFragRightSliding).commit();

            if (isMenuShowing) {
                isMenuShowing = false;
                mSlidingMenu.toggle();
            }

            mRbPass.setChecked(true);
            mRbHouse.setChecked(false);
            mRbCommunity.setChecked(false);

            mFragPass.fastServiceOpenLock();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (mFragPass != null) {
            mFragPass.mainOnPause();
        }

        // Unregisters only when onResume registered the receiver, since login state may have
        // changed between onCreate and onResume.
        if (mDownloadReceiverRegistered) {
            unregisterReceiver(setDownloadDeviceReceiver);
            mDownloadReceiverRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            ServiceFastUnlock.stopFastUnlockService(getApplicationContext());

            unregisterReceiver(mReceiver);
            if (null != mLocation) {
                mLocation.destroyLocation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Handles the actions in the activity's main filter; any action other than the two
     * menu-closing ones is treated as a location update.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("CLOSE_MENU") || action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                if (isMenuShowing) {
                    isMenuShowing = false;
                    if (mSlidingMenu != null) {
                        mSlidingMenu.toggle();
                    }
                }
            } else {
                // The post goes out only after sendLocstion armed it and only for a key with a
                // community UUID; the flag is cleared before sending, so later location broadcasts
                // do not post again.
                if (Utils.LOCATION_FUNCTION_MODE_SENDLOCATION) {
                    if (keyinfo != null && keyinfo.mCommunityUUID != null) {

                        Utils.LOCATION_FUNCTION_MODE_SENDLOCATION = false;
                        try {
                            // The body carries the app credentials, the key's community as
                            // area_id, the latest coordinates held in Utils, the OS type and a
                            // wireless-type label from resources.
                            JsonObject obj = new JsonObject();
                            obj.addProperty("app_id", "YOUR_APP_ID");
                            obj.addProperty("appkey", "YOUR_APP_KEY");
                            obj.addProperty("area_id", keyinfo.mCommunityUUID);
                            obj.addProperty("longitude", Utils.longitude);
                            obj.addProperty("latitude", Utils.latitude);
                            obj.addProperty("os_type", "android");
                            obj.addProperty("wireless_type", getResources().getString(R.string.cn_location_type_web));

                            Logger.t(TAG).json(obj.toString());

                            RequestBody body = RequestBody.create(JSON, obj.toString());
                            Request request = new Request.Builder()
                                    .url(ServerParameter.HOST_GETWEATHER_SENDLOCATION_HTTPS + "push_area_geography")
                                    .post(body)
                                    .build();

                            // The call is asynchronous; both outcomes are only logged, and nothing
                            // on screen depends on the result.
                            mOkHttpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                                @Override
                                public void onFailure(Request request, IOException e) {
                                    Logger.t(TAG).d("send location failure");
                                }

                                @Override
                                public void onResponse(Response response) {
                                    try {
                                        Logger.t(TAG).json(response.body().string());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        try {
            if (isMenuShowing) {
                isMenuShowing = false;
                mSlidingMenu.toggle();
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNearbyDeviceChange(GetKeyResponse.KeyInfo nearbyKeyInfo, int rssi) {
        if (mFragPass != null) {
            mFragPass.changeNearbyDevice(nearbyKeyInfo, rssi);
            mSlidingMenu.toggle();
        } else {
            if (mFragPass == null) {
                mFragPass = new FragmentPass();
            }
            getFragmentManager().beginTransaction().replace(R.id.viewpager, mFragPass).commit();
        }
    }

    @Override
    public void onUserImgClicked() {
        mSlidingMenu.toggle();
    }

    @Override
    public void showRightMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    /**
     * Returns false without downloading when the system download provider is disabled, since
     * enabled-setting values 2, 3 and 4 are the disabled states; otherwise it registers onComplete
     * before enqueueing and keeps the download id that onComplete matches against.
     */
    private boolean downloadNewVersion(Context context, String str_url, String filename, long filesize) {
        int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        if (2 == state || 4 == state || 3 == state) {
            MsgBoxUtil.ShowAlert(context, R.string.cn_tip, R.string.cn_fm_download_disable);
            return false;
        }

        context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        mDM = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(str_url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("Downloading...").setTitle(filename);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        mDownloadRef = mDM.enqueue(request);

        MsgBoxUtil.ShowCustomToast(context, R.string.cn_fm_downloading_newversion);

        return true;
    }

    /**
     * ACTION_DOWNLOAD_COMPLETE is sent for every finished download, so only the id saved in
     * mDownloadRef is acted on; the receiver unregisters itself at that point, so it handles one
     * update download.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            long ref = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (mDownloadRef == ref) {
                ctxt.unregisterReceiver(onComplete);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(ref);

                // The download id is looked up again to get the local path of the saved APK.
                Cursor cursor = mDM.query(query);
                cursor.moveToFirst();
                final String apk_file = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                // The installer opens only if the downloaded archive passes the signature check;
                // otherwise the tap only logs an error.
                DialogInterface.OnClickListener install = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!hasSameSignatureAsApp(ctxt, apk_file)) {
                            Log.e(TAG, "downloaded package signature does not match the installed app");
                            return;
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setDataAndType(
                                Uri.parse("file://" + new File(apk_file).toString()),
                                "application/vnd.android.package-archive");
                        ctxt.startActivity(i);
                    }
                };

                cancelWaitPd();
                MsgBoxUtil.ShowConfirmDialog(ctxt, R.string.cn_fm_check_update,
                        R.string.cn_fm_download_install, install);
            }
        }
    };

    /**
     * Returns true only when the archive can be parsed, declares this app's package name, and has
     * a signature array equal element by element to the installed app's; a null path, an
     * unparsable archive or an empty signature list gives false.
     */
    private boolean hasSameSignatureAsApp(Context context, String apkPath) {
        if (apkPath == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return context.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The flag tells the pass fragment whether freshly cached ad images are ready to display.
     */
    private void notifyFragmentsDisplayNewAd(boolean displaynewAd) {
        if (mFragPass != null) {
            mFragPass.displayNewAdImage(displaynewAd);
        }
    }

    /**
     * Set when the update download is enqueued and read by onComplete to query the finished file.
     */
    private DownloadManager mDM;
    /**
     * The id of the current update download, compared with each completion broadcast.
     */
    private long mDownloadRef = 0;

    /**
     * The latest server ad list; the image-loading runnable walks it by index.
     */
    private List<GetAdByTypeResponse.Advertisement> mAdList;
    /**
     * Decides whether the cached home-screen ads match the server's. For example, with three ads
     * on the server and three cached rows, the cache is kept only if every ad's URL is found and
     * its image can still be read; any miss or a count mismatch deletes the rows and reloads all
     * images.
     */
    private void getAdImagesByType() {
        if (!NetWork.isNetworkAvailable(this)) {
            notifyFragmentsDisplayNewAd(false);
        } else {
            final String type = "主页";
            GetAdByTypeRequest request = new GetAdByTypeRequest(type);

            AsyncTaskManager.sendServerApiRequest(request,
                    new AsyncTaskCallback() {
                        @Override
                        public void onResponse(ResponseBase resp) {
                            if (resp == null) {
                                Log.e(TAG, "failed to get response");
                                notifyFragmentsDisplayNewAd(false);
                            } else {

                                GetAdByTypeResponse response = (GetAdByTypeResponse) resp;

                                if (response.getIsSuccess()) {

                                    mAdList = response.getAdvertisementList();

                                    if (mAdList == null) {
                                        notifyFragmentsDisplayNewAd(false);
                                    } else {

                                        int newadsize = mAdList.size();

                                        if (GlobalParameter.dbmgr != null) {
                                            ArrayList<STOData.AdImginSqliteInfo> mAdImgInSdCardList =
                                                    GlobalParameter.dbmgr.queryAdImgInfoByType(type);

                                            boolean needLoadAd = true;
                                            // With no ads on the server the cached rows are
                                            // deleted and the fragment is told nothing new is
                                            // available.
                                            if (newadsize == 0) {
                                                needLoadAd = false;
                                                GlobalParameter.dbmgr.deleteAdImgByType(type);

                                            } else if (newadsize == mAdImgInSdCardList.size()) {

                                                // needLoadAd ends false only when every server ad
                                                // passes hsThisAd; the first failure breaks out with
                                                // true.
                                                for (int i = 0; i < newadsize; i++) {
                                                    GetAdByTypeResponse.Advertisement newadinfo = mAdList.get(i);
                                                    if (!hsThisAd(newadinfo, mAdImgInSdCardList)) {
                                                        needLoadAd = true;
                                                        break;
                                                    } else {
                                                        needLoadAd = false;
                                                    }
                                                }

                                            } else {
                                                needLoadAd = true;
                                            }

                                            // The old rows are deleted before reloading, so the
                                            // database holds only ads whose images have been
                                            // saved.
                                            if (needLoadAd) {
                                                GlobalParameter.dbmgr.deleteAdImgByType(type);
                                                mLoadOrder = 0;
                                                mLoadAdImgHandler.post(mLoadAdImgRunnable);
                                            } else {
                                                notifyFragmentsDisplayNewAd(false);
                                            }
                                        } else {
                                            Logger.t(TAG).d("in GetAdByTypeResponse, dbmgr is null, perhaps app is closed");
                                        }
                                    }

                                } else {
                                    notifyFragmentsDisplayNewAd(false);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Index into mAdList of the ad being loaded; it is reset to 0 before each reload.
     */
    private int mLoadOrder = 0;
    private Handler mLoadAdImgHandler = new Handler();
    /**
     * Loads one ad image at a time: it saves the bitmap, records its row, then posts itself for
     * the next index, and after the last ad tells the fragment to show new ads. If a bitmap comes
     * back null, nothing further is posted and the chain ends at that ad.
     */
    private Runnable mLoadAdImgRunnable = new Runnable() {
        @Override
        public void run() {
            final GetAdByTypeResponse.Advertisement advertisement = mAdList.get(mLoadOrder);
            GetImgByUrl.getImage(advertisement.mImageUrl, new GetImgByUrlCallback() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (bitmap != null) {
                        try {
                            SaveImgToSdCardByUrl.saveImgByUrl(advertisement.mImageUrl, bitmap);

                            STOData.AdImginSqliteInfo imginfo = new STOData.AdImginSqliteInfo();
                            imginfo.type = "主页";
                            imginfo.imageid = advertisement.mId;
                            imginfo.priority = 0;
                            imginfo.imagetitle = advertisement.mTitle;
                            imginfo.imageurl = advertisement.mImageUrl;
                            imginfo.weburl = advertisement.mWebUrl;

                            if (GlobalParameter.dbmgr != null) {
                                GlobalParameter.dbmgr.addAdImgInfo(imginfo);

                                mLoadOrder++;

                                if (mLoadOrder < mAdList.size()) {
                                    mLoadAdImgHandler.post(mLoadAdImgRunnable);
                                } else if (mLoadOrder == mAdList.size()) {
                                    mLoadAdImgHandler.removeCallbacks(mLoadAdImgRunnable);
                                    notifyFragmentsDisplayNewAd(true);
                                }
                            } else {
                                Logger.t(TAG).d("in getImgByUrl, dbmgr is null, perhaps app is closed");
                                mLoadAdImgHandler.removeCallbacks(mLoadAdImgRunnable);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });
        }
    };

    /**
     * Returns true only when an existing row has the same image URL and that image can still be
     * read from the SD card, so a row whose file has gone counts as missing.
     */
    private boolean hsThisAd(GetAdByTypeResponse.Advertisement newadvinfo,
                             List<STOData.AdImginSqliteInfo> oldadImgList) {

        boolean hs = false;

        for (int j = 0, size = oldadImgList.size(); j < size; j++) {
            STOData.AdImginSqliteInfo oldadinfo = oldadImgList.get(j);
            if (newadvinfo.mImageUrl.equals(oldadinfo.imageurl)) {
                hs = true;
                break;
            } else {
                hs = false;
            }
        }

        if (hs) {
            Bitmap bitmap = GetImageFromSdCardByUrl.getImgByUrl(newadvinfo.mImageUrl);
            if (bitmap == null) {
                hs = false;
            } else {
                hs = true;
            }
        }

        return hs;
    }

    private ProgressDialog mProgressDialog;

    /**
     * Reuses one dialog, which cannot be dismissed by touching outside it, and only replaces its
     * message.
     */
    private void showWaitPd(int resId) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.dialog_whitebackgrd);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }

        mProgressDialog.setMessage(getResources().getString(resId));
        mProgressDialog.show();
    }

    private void cancelWaitPd() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Builds a two-sided menu whose left and right frames each hold a fragment; the listeners keep
     * isMenuShowing in step with the menu's real state.
     */
    private void initSlidingMenu() {
        mSlidingMenu = new SlidingMenu(this);
        mSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
        mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        // Left menu
        mSlidingMenu.setMenu(R.layout.frame_menu_left);

        if (mFragLeftSliding == null) {
            mFragLeftSliding = new FragmentLeftSliding();
        }
        FragmentTransaction transactionLeft = getFragmentManager().beginTransaction();
        transactionLeft.add(R.id.frame_menu_left, mFragLeftSliding);
        transactionLeft.addToBackStack(null);
        transactionLeft.commit();

        // When the menu has closed, a logged-in user's message badge is copied from the left menu
        // to the avatar on the pass fragment; if no pass fragment exists yet, one is shown.
        mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                isMenuShowing = false;
                if (mFragPass != null) {
                    if (GlobalParameter.UserId != null && GlobalParameter.LoginState == true) {
                        boolean isMsgBadgeShowing = mFragLeftSliding.getMsgBadgeShow();
                        mFragPass.setUserImgBadge(isMsgBadgeShowing);
                    }
                } else {
                    if (mFragPass == null) {
                        mFragPass = new FragmentPass();
                    }
                    getFragmentManager().beginTransaction().replace(R.id.viewpager, mFragPass).commit();
                }
            }
        });

        // Refreshes the left menu's badge each time the menu opens.
        mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {
                isMenuShowing = true;
                mFragLeftSliding.setMsgBadge();
            }
        });

        // Also clears the flag as a close starts, so back presses during the close animation do
        // not toggle it open again.
        mSlidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                isMenuShowing = false;
            }
        });

        // Right menu
        mSlidingMenu.setSecondaryMenu(R.layout.frame_menu_right);
        mSlidingMenu.setSecondaryShadowDrawable(R.drawable.shadow_right);

        if (mFragRightSliding == null) {
            mFragRightSliding = new FragmentRightSliding();
        }
        FragmentTransaction transactionLeft1 = getFragmentManager().beginTransaction();
        transactionLeft1.add(R.id.frame_menu_right, mFragRightSliding);
        transactionLeft1.addToBackStack(null);
        transactionLeft1.commit();

        // The listener is empty, so opening the right menu has no side effect here.
        mSlidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
            }
        });

    }

    /**
     * Fetches the user's encrypted mobile keys, decrypts each one with the stored remote-send key,
     * and reconciles it with the local lock database. Each change calls updateBleScannerList so
     * the scanner list follows the stored locks.
     */
    private void requestformKey() {

        if (!NetWork.isNetworkAvailable(this)) {
            Log.e(TAG, "network not available");
        } else {
            MKeyReceiveRequestV2 request = new MKeyReceiveRequestV2(GlobalParameter.UserId);

            AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
                @Override
                public void onResponse(ResponseBase resp) {
                    if (resp == null) {
                        Log.e(TAG, "mkey receive failed to get response");
                    } else {
                        MKeyReceiveResponseV2 response = (MKeyReceiveResponseV2) resp;

                        if (response.getIsSuccess()) {

                            List<String> encryptedmkey_list = response.getMKeyList();

                            // An empty or missing list needs no work, so nothing happens and no
                            // message is shown.
                            if (encryptedmkey_list != null && encryptedmkey_list.size() != 0) {
                                if (LSTO.GetInstance() == null) {
                                    MsgBoxUtil.ShowCustomToast(MainActivity.this, R.string.cn_fk_decrypt_mkey_failed);
                                } else {
                                    STOData.EncrptKey encryptKey = LSTO.GetInstance().getEncrptyKey(GlobalParameter.UserId);
                                    String decryptKey = encryptKey.mKeyRemoteSend;
                                    if (decryptKey == null || decryptKey.isEmpty()) {
                                        MsgBoxUtil.ShowCustomToast(MainActivity.this, R.string.cn_fk_decrypt_mkey_failed);
                                    } else {
                                        for (String encryptedmkey : encryptedmkey_list) {
                                            String decryptedmkey = SecureMessage.mKeyDecryptNew(decryptKey, encryptedmkey);

                                            // A failed decryption shows a toast for that entry
                                            // only, and the loop moves on to the next key.
                                            if (decryptedmkey == null || decryptedmkey.isEmpty()) {
                                                MsgBoxUtil.ShowCustomToast(MainActivity.this, R.string.cn_fk_decrypt_mkey_failed);
                                            } else {
                                                // Fields are separated by '^': 0 comment, 1 lock id,
                                                // 2 key as hex, 3 key id, 4 end timestamp, 5 lock
                                                // type, 6 online flag.
                                                String[] lock_info = decryptedmkey.split("\\^");

                                                String lock_comment = lock_info[0];
                                                String lock_id = lock_info[1];
                                                long decrpted_timestmp_end = Long.parseLong(lock_info[4]);
                                                int decrpted_lock_type = Integer.parseInt(lock_info[5]);
                                                int decrpted_mkey_id = Integer.parseInt(lock_info[3]);
                                                byte[] decrpted_mkey = SecureMessage.hexStringToByteArray(lock_info[2]);
                                                int decrpted_online = Integer.parseInt(lock_info[6]);

                                                // Returning here leaves the remaining entries
                                                // unprocessed.
                                                if (CBL.GetInstance() == null) {
                                                    Logger.t(TAG).d("in MKeyReceiveResponseV2, CBL.GetInstance is null, perhaps app is closed");
                                                    return;
                                                } else {
                                                    // check if already have this lock and associated user's mKey
                                                    if (CBL.GetInstance().LockExists(lock_id)) {
                                                        SLock oldmKey = CBL.GetInstance().getLock(lock_id);
                                                        // An end timestamp of -1 marks the key as revoked,
                                                        // so the local lock is deleted.
                                                        if (decrpted_timestmp_end == -1) {
                                                            CBL.GetInstance().DeleteLock(lock_id, true);
                                                            updateBleScannerList();
                                                        } else {

                                                            long oldExpireTime = CBL.GetInstance().GetMKeyExpireTime(oldmKey.mUsermKey, lock_id);

                                                            // A changed expiry replaces the lock as a whole;
                                                            // when the expiry is unchanged the lock is left as
                                                            // it is.
                                                            if (decrpted_timestmp_end != oldExpireTime) {
                                                                CBL.GetInstance().DeleteLock(lock_id, true);
                                                                CBL.GetInstance().AddNewLock(lock_id, decrpted_lock_type, decrpted_mkey_id, lock_comment, decrpted_mkey, 0, decrpted_timestmp_end, "", decrpted_online);
                                                                updateBleScannerList();
                                                            }
                                                        }
                                                    } else if (decrpted_timestmp_end != -1) {
                                                        CBL.GetInstance().AddNewLock(lock_id, decrpted_lock_type, decrpted_mkey_id, lock_comment, decrpted_mkey, 0, decrpted_timestmp_end, "", decrpted_online);
                                                        updateBleScannerList();
                                                        MsgBoxUtil.ShowCustomToast(MainActivity.this, R.string.cn_fk_receive_mkey_success);
                                                    }
                                                }
                                            }

                                        } // for (String encryptedmkey : encryptedmkey_list)
                                    }
                                }
                            }
                        } else {
                            MsgBoxUtil.ShowCustomToast(MainActivity.this, response.getResultMsg());
                        }
                    }
                }
            });

        }
    }

    /**
     * Keeps the expiry dialog to one showing until onCreate resets it, even when several keys
     * qualify.
     */
    private boolean isShowAlarm = false;
    /**
     * A sorted set, so repeated community or building ids collapse into one tag.
     */
    private Set<String> mTagsSet;

    /**
     * Checks two sources. Stored locks give an expiry in seconds, where 0 means none; a lock
     * already expired or expiring within 259200 seconds, three days, raises the tip, for example
     * now 1000000 and expiry 1200000 leaves 200000 seconds. Server keys that are not hidden, whose
     * auth status is not 1 and that have an end date raise it when the date is past or within
     * 604800000 ms, seven days.
     */
    private void checkLockNearExpirationTip() {
        /*
         * 检查SLock
         */

        if (CBL.GetInstance() != null) {
            List<SLock> slocklist = CBL.GetInstance().GetLockList();
            for (SLock slock : slocklist) {
                long expireTime = CBL.GetInstance().GetMKeyExpireTime(slock.mUsermKey, slock.mLockID);
                if (expireTime != 0) {
                    if (expireTime < System.currentTimeMillis() / 1000) {
                        showLockNearExpirationTip();
                    } else if (expireTime - System.currentTimeMillis() / 1000 > 0
                            && (((expireTime - System.currentTimeMillis() / 1000) <= 259200))) {
                        showLockNearExpirationTip();
                    }
                }
            }
            /*
             * 检查 keyinfo
             */
            if(GlobalParameter.dbmgr != null){
            List<GetKeyResponse.KeyInfo> mKeyList = new ArrayList<>();
            List<GetKeyResponse.KeyInfo> tmplist = GlobalParameter.dbmgr.
                    queryStdKeyTable(GlobalParameter.UserId);
            for (GetKeyResponse.KeyInfo keyinfo : tmplist) {
                if (LSTO.GetInstance().getUserKeysHide(keyinfo.mLockUUID) == null) {
                    mKeyList.add(keyinfo);
                }
            }

            for (GetKeyResponse.KeyInfo mKeyInfo : mKeyList) {
                if (mKeyInfo.mAuthStatus != 1 && mKeyInfo.mAuthDateEnd != null
                        && !mKeyInfo.mAuthDateEnd.isEmpty() ) {

                    try {

                        // The end date is parsed in the device's default time zone.
                        long unixtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mKeyInfo.mAuthDateEnd).getTime();
                        long currentTime = System.currentTimeMillis();

                        if (currentTime >= unixtime) {
                            showLockNearExpirationTip();
                        } else if ((unixtime - currentTime) <= 604800000) {
                            showLockNearExpirationTip();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
            }
        }
    }

    /**
     * Shows the dialog only once thanks to isShowAlarm; it cannot be cancelled and closes only
     * through its button.
     */
    private void showLockNearExpirationTip() {
        if (!isShowAlarm) {
            isShowAlarm = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
            builder.setTitle("友情提示");
            builder.setMessage("您有钥匙即将过期或已经过期，请到 " +
                    "【 钥匙管理 】 界面查看。\n" +
                    "为了避免给您带来不便，请及时联系管理员更新。");
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.confirm, null);
            builder.create().show();
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void updateBleScannerList() {

        mAllKeyInfoList.clear();

        if (GlobalParameter.dbmgr != null) {
            List<GetKeyResponse.KeyInfo> tmpkeyslist = GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId);

            for (GetKeyResponse.KeyInfo keyinfo : tmpkeyslist) {
                // Keys with auth status 1 get no expiry check here, as in
                // checkLockNearExpirationTip.
                if (keyinfo.mAuthStatus == 1) {
                    if (!allKeyInfoListHsThisKeyInfo(keyinfo)) {
                        mAllKeyInfoList.add(keyinfo);
                    }
                } else {

                    // An end date that fails to parse leaves this false, so that key is still
                    // included.
                    boolean isExpred = false;

                    try {
                        long unixExpireTime =
                                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(keyinfo.mAuthDateEnd).getTime()) / 1000;

                        if (unixExpireTime > System.currentTimeMillis() / 1000) {
                            isExpred = false;
                        } else {
                            isExpred = true;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (!isExpred) {
                        if (!allKeyInfoListHsThisKeyInfo(keyinfo)) {
                            mAllKeyInfoList.add(keyinfo);
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "in updateBleScannerList, dbmgr is null, perhaps app is colsoed");
        }

        // With stored locks the walk starts at index 0, and the handler starts the scanner after
        // each step; with no locks or no database the scanner is started directly.
        if (CBL.GetInstance() != null) {
            tmpslocklist = CBL.GetInstance().GetLockList();
            if (tmpslocklist.size() > 0) {
                checkSLockAdd2AllKeyInfoList(0);
            } else {
                if (!M2MBLEController.getController().getScanner().isScanning()) {
                    M2MBLEController.getController().getScanner().startScan();
                }
            }
        } else {
            Log.e(TAG, "in updateBleScannerList, CBL.GetInstance is null");
            if (!M2MBLEController.getController().getScanner().isScanning()) {
                M2MBLEController.getController().getScanner().startScan();
            }
        }

        checkLockNearExpirationTip();
    }

    /**
     * Compares by mLockUUID only, so a server key and a local lock for the same lock give one
     * entry, whichever was added first.
     */
    private boolean allKeyInfoListHsThisKeyInfo(GetKeyResponse.KeyInfo keyinfo) {
        boolean z;
        for (GetKeyResponse.KeyInfo tmpkeyinfo : mAllKeyInfoList) {
            if (tmpkeyinfo.mLockUUID.equals(keyinfo.mLockUUID)) {
                z = true;
                return z;
            }
        }
        z = false;
        return z;
    }

    /**
     * A snapshot of the stored locks that the handler-driven walk indexes into; each rebuild
     * replaces it.
     */
    private List<SLock> tmpslocklist = null;
    private Handler mHandler = new AddKeyInfoListHandler();

    /**
     * Each message carries in what the index just handled and starts the next one, so with three
     * locks, messages 0 and 1 check locks 1 and 2, and message 2 ends the walk; after every step
     * it also starts the scanner if it is idle.
     */
    @SuppressLint("HandlerLeak")
    private class AddKeyInfoListHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            final int number = msg.what + 1;
            if (number < tmpslocklist.size()) {
                checkSLockAdd2AllKeyInfoList(number);
            }

            if (!M2MBLEController.getController().getScanner().isScanning()) {
                M2MBLEController.getController().getScanner().startScan();
            }
        }
    }

    /**
     * Adds one stored lock to the key list if its key is still valid, then always sends a message
     * so the walk moves on. When CBL is null no message is sent, so the walk ends here.
     */
    private void checkSLockAdd2AllKeyInfoList(final int number) {
        final SLock slock = tmpslocklist.get(number);
        final GetKeyResponse.KeyInfo keyinfo = SLock2KeyInfo.slock2KeyInfo(this, slock);

        if (CBL.GetInstance() == null) {
            Log.e(TAG, "in checkSLockAdd2AllKeyInfoList, CBL.GetInstance is null");
        } else {
            final long expireTime = CBL.GetInstance().GetMKeyExpireTime(slock.mUsermKey, slock.mLockID);
            // A user-type value of 1 or an expiry of 0 needs no time check, so the key is always
            // added.
            if (slock.mUsermKey == 1 ||
                    expireTime == 0) {
                if (!allKeyInfoListHsThisKeyInfo(keyinfo)) {
                    mAllKeyInfoList.add(keyinfo);
                }

                Message msg = new Message();
                msg.what = number;
                mHandler.sendMessage(msg);
            } else {
                // Offline keys are judged against the device clock; online keys are judged against
                // network time.
                final int online = CBL.GetInstance().GetMKeyOnline(slock.mUsermKey, slock.mLockID);
                if (online == 0) {

                    if (!JudgeKeyExpire.compareWithLocalTime(expireTime)
                            && !allKeyInfoListHsThisKeyInfo(keyinfo)) {
                        mAllKeyInfoList.add(keyinfo);
                    }
                    Message msg = new Message();
                    msg.what = number;
                    mHandler.sendMessage(msg);

                } else {
                    // A network time request replies asynchronously, so the list may grow after
                    // updateBleScannerList has returned.
                    M2MTimeManager.getTimeManager().getNetworkTime(new M2MTimeManager.M2MTimeMgrCallback() {
                        @Override
                        public void onRequesting() {

                        }

                        @Override
                        public void onTimeObtained(long time_in_seconds) {
                            if (expireTime > time_in_seconds &&
                                    !allKeyInfoListHsThisKeyInfo(keyinfo)) {
                                mAllKeyInfoList.add(keyinfo);
                            }

                            Message msg = new Message();
                            msg.what = number;
                            mHandler.sendMessage(msg);
                        }

                        @Override
                        public void onRequestFailed() {
                            // If the network time cannot be fetched, the local clock is trusted
                            // only when automatic time is enabled; otherwise the key is left out.
                            if (M2MTimeManager.getTimeManager().autoTimeEnabled()) {
                                if (!JudgeKeyExpire.compareWithLocalTime(expireTime)
                                        && !allKeyInfoListHsThisKeyInfo(keyinfo)) {
                                    mAllKeyInfoList.add(keyinfo);
                                }
                            }

                            Message msg = new Message();
                            msg.what = number;
                            mHandler.sendMessage(msg);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns a new list without keys the user has hidden; it needs LSTO to be initialised.
     */
    public static List<GetKeyResponse.KeyInfo> getAllKeyUnhideList() {
        List<GetKeyResponse.KeyInfo> mAllKeyUnhideList = new ArrayList<>();
        for (GetKeyResponse.KeyInfo tmpkeyinfo : mAllKeyInfoList) {
            if (LSTO.GetInstance().getUserKeysHide(tmpkeyinfo.mLockUUID) == null) {
                mAllKeyUnhideList.add(tmpkeyinfo);
            }
        }
        return mAllKeyUnhideList;
    }

    /**
     * Keeps a visible key if it belongs to a community other than the "own_community_uuid" marker,
     * or, for keys without such a community, if the user has marked it for fast unlock.
     */
    public static List<GetKeyResponse.KeyInfo> getAllKeyFastList() {
        List<GetKeyResponse.KeyInfo> mAllKeyFastList = new ArrayList<>();
        List<GetKeyResponse.KeyInfo> tmpList = getAllKeyUnhideList();
        for (GetKeyResponse.KeyInfo tmpkeyinfo : tmpList) {
            if (tmpkeyinfo.mCommunityUUID != null && !tmpkeyinfo.mCommunityUUID.equals("own_community_uuid")) {
                mAllKeyFastList.add(tmpkeyinfo);
            } else if (LSTO.GetInstance().getUserKeyFast(tmpkeyinfo.mLockUUID) != null) {
                mAllKeyFastList.add(tmpkeyinfo);
            }
        }

        return mAllKeyFastList;
    }

    /**
     * Counts tag-setting attempts for the whole activity, so at most three are made, and timeout
     * retries count toward that limit.
     */
    private int mSetTagsTimes = 0;
    private Handler mSetTagHandler = new Handler();
    /**
     * Sends mTagsSet to JPush only while connected. Result 0 saves the accepted tags per user, a
     * timeout code retries after 5 s, and other codes are only logged.
     */
    private Runnable mSetTagCallback = new Runnable() {
        @Override
        public void run() {

            if (JPushInterface.getConnectionState(MainActivity.this)) {
                if (mSetTagsTimes < 3) {
                    mSetTagsTimes++;
                    JPushInterface.setTags(MainActivity.this, mTagsSet, new TagAliasCallback() {
                        @Override
                        public void gotResult(int responseCode, String alias, Set<String> tags) {
                            switch (responseCode) {
                                // Marks the tags as set for this user and stores the tag set JPush
                                // returned.
                                case 0: {
                                    if (LSTO.GetInstance() != null) {
                                        // 记录 tags 已设置成功
                                        STOData.JPushAliasandTagsInfo info = LSTO.GetInstance()
                                                .getTagsandAlias(GlobalParameter.UserId);
                                        info.hsTags = true;
                                        info.tags = tags;
                                        LSTO.GetInstance().setAliasandTagsInfo(
                                                GlobalParameter.UserId, info);
                                    }
                                    break;
                                }

                                case 6002:
                                    Log.e(TAG, "time out");
                                    mSetTagHandler.postDelayed(mSetTagCallback, 5000);
                                    break;
                                default:
                                    Log.e(TAG, "set tags failed, responseCode = " + responseCode);
                            }

                        }
                    });
                } else {
                    Log.e(TAG, "set tags time more than 3");

                }
            } else {
                Log.e(TAG, "JPush is disconnected");
            }


        }
    };

    /**
     * Gathers push tags from the user's keys, made of community UUIDs and building UUIDs (a
     * comma-separated value gives one tag per part), plus the user id and the push registration
     * id. It then filters them through JPush and sends them only if something is left and the
     * network is up.
     */
    private void setJPushTagsToServer() {

        if (null == GlobalParameter.dbmgr) {
            Log.e(TAG, "in setJPushTagsToServer, dbmgr is null, perhaps app closed");
            return;
        }

        List<GetKeyResponse.KeyInfo> keyinfolist = GlobalParameter.dbmgr.
                queryStdKeyTable(GlobalParameter.UserId);

        for (GetKeyResponse.KeyInfo keyinfo : keyinfolist) {
            if (!mTagsSet.contains(keyinfo.mCommunityUUID)) {
                mTagsSet.add(keyinfo.mCommunityUUID);
            }

            if (keyinfo.mBuildingUUID != null && keyinfo.mBuildingUUID.contains(",")) {
                String[] mBuildingUUID = keyinfo.mBuildingUUID.split(",");
                for (String data : mBuildingUUID) {
                    mTagsSet.add(data);
                }
            } else if (keyinfo.mBuildingUUID != null) {
                mTagsSet.add(keyinfo.mBuildingUUID);
            }
        }

        mTagsSet.add(GlobalParameter.UserId);
        String jpushid = getJPushRegId();
        mTagsSet.add(jpushid);

        // 过滤掉无效的 tag
        mTagsSet = JPushInterface.filterValidTags(mTagsSet);

        if (mTagsSet.size() > 0) {
            if (NetWork.isNetworkAvailable(this)) {
                mSetTagHandler.post(mSetTagCallback);
            }
        }
    }

    /**
     * Prefers the registration id stored in LSTO; when none is stored it asks JPush and saves any
     * non-empty answer. Without LSTO it returns its initial value.
     */
    private String getJPushRegId() {

        String jpush_regid = "";

        if (LSTO.GetInstance() != null) {

            STOData.JPushRegId regid = LSTO.GetInstance().getJPushRegId();

            jpush_regid = regid.jpush_regid;

            if (jpush_regid == null || jpush_regid.isEmpty()) {
                jpush_regid = JPushInterface.getRegistrationID(this);

                if (jpush_regid != null && !jpush_regid.isEmpty()) {
                    regid.jpush_regid = jpush_regid;
                    LSTO.GetInstance().setJPushRegId(regid);
                }
            }
        }

        return jpush_regid;
    }

    /**
     * Downloads the user's authorised keys, records the request time in seconds, replaces this
     * user's rows in the key table, and broadcasts "download_access_finish". A failed request, a
     * failed response or a missing database sends nothing.
     */
    private void downloadAccessFromServer() {

        if (!NetWork.isNetworkAvailable(this)) {
            Log.e(TAG, "network not available");
        } else {
            GetKeyRequest getkey_request = new GetKeyRequest(GlobalParameter.UserId);

            AsyncTaskManager.sendServerApiRequest(getkey_request,
                    new AsyncTaskCallback() {
                        @Override
                        public void onResponse(ResponseBase resp) {
                            if (resp != null) {

                                GetKeyResponse getkey_response = (GetKeyResponse) resp;

                                if (getkey_response.getIsSuccess()) {

                                    List<GetKeyResponse.KeyInfo> tmpkeylist = getkey_response.getKeyList();

                                    if (LSTO.GetInstance() != null) {
                                        STOData.LastServerRequest lastServerRequest = new STOData.LastServerRequest();
                                        lastServerRequest.request_for_authorized_keys = System.currentTimeMillis() / 1000;

                                        LSTO.GetInstance().setLastServerRequestTime(GlobalParameter.UserId,
                                                lastServerRequest);
                                    }


                                    if (GlobalParameter.dbmgr != null) {
                                        // 先清空数据库，然后再刷新
                                        if(GlobalParameter.dbmgr.queryStdKeyTable(GlobalParameter.UserId).size()!=0){
                                            GlobalParameter.dbmgr.deleteFromStdKeyTable(GlobalParameter.UserId);
                                        }

                                        GlobalParameter.dbmgr.refreshStdKeyTable(GlobalParameter.UserId, tmpkeylist);

                                        Intent intent = new Intent();
                                        intent.setAction("download_access_finish");
                                        sendBroadcast(intent);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Skipped offline; otherwise the download is left to the lock database object.
     */
    private void downloadDevicesFromServer() {
        if (!NetWork.isNetworkAvailable(this)) {
            Log.e(TAG, "network not available");
        } else {
            CBL.GetInstance().downloadDevicesFromServer();
        }
    }

    /**
     * Fills the global profile fields from cached user info first so they have values offline,
     * then overwrites them from the server and saves any non-null fields back. A missing phone
     * number opens BindPhoneActivity with request code 230.
     */
    private void getUserExtraInfoFromServer() {

        if (LSTO.GetInstance() != null) {
            final STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();

            if (userinfo.extrainfoEmail != null) {
                GlobalParameter.bindedEmail = userinfo.extrainfoEmail;
            }
            if (userinfo.extrainfoRealName != null &&
                    userinfo.extrainfoIdNum != null) {
                GlobalParameter.realName = userinfo.extrainfoRealName;
                GlobalParameter.idCardNum = userinfo.extrainfoIdNum;
            }
            if (userinfo.extrainfoPhone != null) {
                GlobalParameter.bindedPhone = userinfo.extrainfoPhone;
            }
        }

        if (!NetWork.isNetworkAvailable(this)) {
            Log.d(TAG, "network not available");
        } else {
            GetExtraInfoRequest extrainfo_request = new GetExtraInfoRequest(GlobalParameter.UserId);

            AsyncTaskManager.sendServerApiRequest(extrainfo_request,
                    new AsyncTaskCallback() {
                        @Override
                        public void onResponse(ResponseBase resp) {
                            if (resp == null) {
                                Log.e(TAG, "failed to get response");
                            } else {
                                GetExtraInfoResponse get_extrainfo_resp = (GetExtraInfoResponse) resp;
                                boolean isSuccess = get_extrainfo_resp.getIsSuccess();
                                if (isSuccess) {
                                    GlobalParameter.realName = get_extrainfo_resp.getRealName();
                                    GlobalParameter.idCardNum = get_extrainfo_resp.getIdCardNum();
                                    GlobalParameter.bindedEmail = get_extrainfo_resp.getBindedEmail();
                                    GlobalParameter.bindedPhone = get_extrainfo_resp.getBindedPhone();

                                    // Real name and id number are saved only together, and only
                                    // when both are present.
                                    if (GlobalParameter.realName != null &&
                                            GlobalParameter.idCardNum != null &&
                                            LSTO.GetInstance() != null) {
                                        STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                                        userinfo.extrainfoRealName = GlobalParameter.realName;
                                        userinfo.extrainfoIdNum = GlobalParameter.idCardNum;
                                        LSTO.GetInstance().setUserInfo(userinfo);
                                    }

                                    if (GlobalParameter.bindedEmail != null && LSTO.GetInstance() != null) {
                                        STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                                        userinfo.extrainfoEmail = GlobalParameter.bindedEmail;
                                        LSTO.GetInstance().setUserInfo(userinfo);
                                    }

                                    if (GlobalParameter.bindedPhone != null) {
                                        if (LSTO.GetInstance() != null) {
                                            STOData.UserInfo userinfo = LSTO.GetInstance().getUserInfo();
                                            userinfo.extrainfoPhone = GlobalParameter.bindedPhone;
                                            LSTO.GetInstance().setUserInfo(userinfo);
                                        }
                                    } else {
                                        Intent intent = new Intent(getApplicationContext(), BindPhoneActivity.class);
                                        startActivityForResult(intent, 230);
                                    }
                                } else {
                                    MsgBoxUtil.ShowCustomToast(MainActivity.this, get_extrainfo_resp.getResultMsg());
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Result 231 from the phone binding screen, started with request code 230, shows a success
     * dialog whose button only closes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 230 && resultCode == 231) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_whitebackgrd);
            builder.setTitle(R.string.cn_bind_success);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
    }

    /**
     * Created only in onCreate's logged-in block, and registered only while the activity is
     * resumed.
     */
    private DownloadDeviceReceiver setDownloadDeviceReceiver;

    /**
     * Every action rebuilds the key list; a finished key download also resends the push tags,
     * since those tags come from the key table.
     */
    private class DownloadDeviceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("download_access_finish")) {
                updateBleScannerList();
                setJPushTagsToServer();
            } else if (action.equals("download_devices_finish")) {
                updateBleScannerList();
            } else {
                updateBleScannerList();
            }
        }
    }

}
