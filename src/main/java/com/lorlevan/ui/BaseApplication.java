/*
 * Sets up process-wide services: onCreate picks the API base by the debug flag and starts logging
 * and analytics, while init, which callers invoke separately, opens the database, utility
 * singletons, push, SSL mode, a BLE scanner and the WeChat API. Unlock events go through
 * recordLog, which stores each entry in the local log table for the current user and, when online,
 * sends every stored entry for that user. On a successful upload only the entries that were sent
 * are cleared, so entries written during the request survive for the next attempt.
 */
package com.lorlevan.ui;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.garsator.logger.LogLevel;
import com.garsator.logger.Logger;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.ReportUsageRequest;
import com.lorlevan.api.ReportUsageResponse;
import com.lorlevan.api.RequestBase;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.DBManager;
import com.lorlevan.db.LSTO;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.LockDescription;
import com.lorlevan.utils.M2MTimeManager;
import com.lorlevan.utils.NetWork;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEScanner;
import com.norrira.utils.BluetoothUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends Application
{
	private static final String TAG = "BaseApplication";
	/**
	 * Static handle to the running Application, set in onCreate.
	 */
	public static Application app = null;

	private IWXAPI mWxApi = null;
	/**
	 * Used both to create the WeChat API object and to register the app in init.
	 */
	private String mWxAppId = "YOUR_WX_APP_ID";
	private String mWbAppKey = "YOUR_WB_APP_KEY";

	public String getWbAppKey()
	{
		return mWbAppKey;
	}

	public IWXAPI getWxApi()
	{
		return mWxApi;
	}

	public String getWxAppId()
	{
		return mWxAppId;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		Logger.init("appcore").logLevel(LogLevel.FULL);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

		//友盟debug标识
		MobclickAgent.setDebugMode(false);

		app = this;

		if (GlobalParameter.IS_DEBUG_MODE)
		{
			ServerParameter.API_BASE = ServerParameter.API_BASE_INTERNAL;
		} else
		{
			ServerParameter.API_BASE = ServerParameter.API_BASE_RELEASE;
		}

		Logger.t(TAG).d(ServerParameter.API_BASE);
	}

	public void init()
	{
		// Opens the database and creates the ad image table before the context and other
		// singletons that depend on the app context are initialised.
		GlobalParameter.dbmgr = new DBManager(getApplicationContext());
		GlobalParameter.dbmgr.createAdImgInfoTable();
		GlobalParameter.App_Context = getApplicationContext();
		LSTO.Init(GlobalParameter.App_Context);
		CBL.Init(GlobalParameter.App_Context);
		LockDescription.Init(GlobalParameter.App_Context);
		M2MTimeManager.init(this);
		M2MTimeManager.getTimeManager().startTimeCheck();

		JPushInterface.setDebugMode(GlobalParameter.IS_DEBUG_MODE); 	//设置开启日志,发布时请关闭日志
		JPushInterface.init(getApplicationContext());
		JPushInterface.resumePush(this);

		if (GlobalParameter.IS_DEBUG_MODE)
		{
			// Debug mode talks to the internal API base chosen in onCreate with SSL off; release
			// keeps SSL on.
			RequestBase.enableSSL(false); // 打开调试接口后，关闭SSL
		} else
		{
			RequestBase.enableSSL(true);  // 没有打开调试接口，开启SSL
		}

		M2MBLEController.initSingletonInstance(this);

		//this is a default scanner
		M2MBLEScanner.DeviceDiscoveredThreshold = 10000;
		M2MBLEScanner ble_scanner = new M2MBLEScanner(BluetoothUtil.getAdapter(this));
		ble_scanner.startScan();
		M2MBLEController.getController().setScanner(ble_scanner);
		//this is a default scanner  -- end

		mWxApi = WXAPIFactory.createWXAPI(this, mWxAppId, true);
		// Registration uses the same app id the API object was created with.
		mWxApi.registerApp(mWxAppId);
	}

	public void exitApp()
	{
		if (M2MBLEController.getController() != null)
		{
			M2MBLEController.getController().getScanner().stopScan();
		}
	}

	/**
	 * 记录开锁使用日志
	 *
	 */
	public void recordLog(GetKeyResponse.KeyInfo keyinfo, Context context)
	{
		if (keyinfo != null)
		{
			try
			{
				// Any failure here or below, such as the device id call or database access, is
				// caught and logged so recording never throws to the caller.
				String imei = ((TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE)).getDeviceId();
				// Time is passed in whole seconds to CBL's formatter.
				long time = System.currentTimeMillis() / 1000;
				ReportUsageRequest.UsageInfo usageinfo = new ReportUsageRequest.UsageInfo();
				usageinfo.mUserID = keyinfo.mUserID;
				usageinfo.mLockID = keyinfo.mLockUUID;
				usageinfo.mPhoneIMEI = imei;
				usageinfo.mOpenTime = CBL.GetFormatDateStringBySecond(time);

				// Without a logged-in user nothing is stored or sent; the database manager is
				// created lazily if init was not called.
				if (GlobalParameter.UserId != null)
				{
					if (GlobalParameter.dbmgr == null)
					{
						GlobalParameter.dbmgr = new DBManager(getApplicationContext());
					}

					GlobalParameter.dbmgr.addLogList(GlobalParameter.UserId, usageinfo);
					// Re-reads all stored entries for the user, so earlier unsent logs are retried
					// along with the new one.
					List<ReportUsageRequest.UsageInfo> tmploglist = GlobalParameter.dbmgr.queryLogList(GlobalParameter.UserId);

					if (tmploglist.size() > 0 && NetWork.isNetworkAvailable(context))
					{
						uploadRecordToServer(tmploglist);
					}
				}
			} catch (Exception e)
			{
				Logger.t(TAG).e(e, "error recordLog");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 上传开锁日志
	 */
	private void uploadRecordToServer(List<ReportUsageRequest.UsageInfo> loglist)
	{
		ReportUsageRequest request = new ReportUsageRequest(loglist);
		final String userId = GlobalParameter.UserId;
		// Snapshot of the sent entries and the user id, taken now because both may change before
		// the callback runs.
		final List<ReportUsageRequest.UsageInfo> uploaded = new ArrayList<ReportUsageRequest.UsageInfo>(loglist);

		AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback()
		{
			@Override
			public void onResponse(ResponseBase resp)
			{
				// A null or failed response leaves the table untouched, so the entries are resent
				// on the next recordLog.
				if (resp != null)
				{
					ReportUsageResponse report_usageinfo_response = (ReportUsageResponse) resp;
					if (report_usageinfo_response.getIsSuccess())
					{

						if (GlobalParameter.dbmgr != null && userId != null)
						{
							// After a successful report, the reported logs are cleared for the user
							// they were sent for; entries added while the request was in flight stay.
							List<ReportUsageRequest.UsageInfo> pending = GlobalParameter.dbmgr.queryLogList(userId);
							// Clears the user's table, then re-adds each pending entry that has no
							// match left in the snapshot; e.g. sent [A,B] with pending [A,B,C]
							// keeps only C.
							GlobalParameter.dbmgr.deleteFromLogListTable(userId);
							for (ReportUsageRequest.UsageInfo info : pending)
							{
								if (!removeSameLog(uploaded, info))
								{
									GlobalParameter.dbmgr.addLogList(userId, info);
								}
							}
						} else
						{
							Logger.t(TAG).d("GlobalParameter.dbmgr == null || GlobalParameter.UserId == null");
						}
					}
				}
			}
		});
	}

	/**
	 * Matches on all four fields with null-safe equality and removes the first match from list, so
	 * duplicate entries are paired one to one: two stored copies of A against one sent A keep one.
	 */
	private static boolean removeSameLog(List<ReportUsageRequest.UsageInfo> list, ReportUsageRequest.UsageInfo info)
	{
		for (int i = 0; i < list.size(); i++)
		{
			ReportUsageRequest.UsageInfo u = list.get(i);
			if (TextUtils.equals(u.mUserID, info.mUserID) && TextUtils.equals(u.mLockID, info.mLockID)
					&& TextUtils.equals(u.mPhoneIMEI, info.mPhoneIMEI) && TextUtils.equals(u.mOpenTime, info.mOpenTime))
			{
				list.remove(i);
				return true;
			}
		}
		return false;
	}

}
