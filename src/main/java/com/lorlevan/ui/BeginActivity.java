/*
 * Shows an animated splash image, then either a two-page guide (when the stored guide flag for the
 * current version code is false) or the login check. onCreate also publishes the screen size,
 * initializes the application, forces the resource locale, starts an asynchronous new-version
 * request and keeps the notification extras if the launch came from the push receiver. loginCheck
 * copies stored user info into GlobalParameter statics, prepares the per-user tables and database,
 * and routes to MainActivity, to MainActivity's other-device login flow, or to
 * LockPatternActivity. The routing helpers start their target as the root of a new task and finish
 * this activity.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.lorlevan.api.GetNewVersionRequest;
import com.lorlevan.api.GetNewVersionResponse;
import com.lorlevan.api.RequestBase;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.api.UserOnlineRequestV2;
import com.lorlevan.api.UserOnlineResponseV2;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.APPVersion;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.JPushUtil;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.SecureMessage;
import com.lorlevan.utils.SerializableInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BeginActivity extends Activity {
	
	private static final String TAG = "BeginActivity";
	private ImageView mBeginView;
	private Animation mAnimation;
	private ArrayList<View> views;
	private ArrayList<String> titles;
	private ViewPager mViewPager;
	private ImageView mPage0, mPage1;
	/**
	 * Extras of the launching intent when it came from the push receiver. saveMessage stores them
	 * and the field is then set back to null; toLoginActivity forwards them instead.
	 */
	private Bundle mUnSavedMsgBundle = null;
	/**
	 * Guide page selected last (0 or 1). onPageSelected compares it with the new position to tell
	 * which way the user moved.
	 */
	private int currIndex = 0; // index of current page
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_begin);
		
		mBeginView = (ImageView) findViewById(R.id.beginView);

		// init animation
		mAnimation = AnimationUtils.loadAnimation(this, R.anim.begin_animation);
		mBeginView.startAnimation(mAnimation);
		mAnimation.setAnimationListener(new MyAnimationListener());
		
		// get screen information
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Pixel size of the default display, published as globals for other screens to read.
		GlobalParameter.Phone_Screen_Width = dm.widthPixels;
		GlobalParameter.Phone_Screen_Height = dm.heightPixels;
		
		// init app
		((BaseApplication) getApplicationContext()).init();
		
		// init locale
		String curLang = Locale.getDefault().getLanguage();
		Locale locale = new Locale(curLang);
		Locale.setDefault(locale);
		
		Configuration config = new Configuration();
	    // Only "zh" and "en" are recognized; any other device language, for example "fr", falls
	    // back to simplified Chinese. The updated configuration makes later resource lookups on
	    // the base context use that locale.
	    if (curLang.equals("zh")) {
	    	config.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (curLang.equals("en")) {
			config.locale = Locale.ENGLISH;
		} else {
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}
	    getBaseContext().getResources().updateConfiguration(config, null);
	    
	    // check whether a new app version is available
	    checkNewVersion();
	    
	    // check whether it's opened from notification
	    if (getIntent() != null) {
	    	// The extra defaults to false, so a normal launcher start leaves mUnSavedMsgBundle
	    	// null.
	    	boolean isFromJPushReceiver = getIntent().getBooleanExtra("From_JPushReceiver", false);
	    	if (isFromJPushReceiver) {
	    		mUnSavedMsgBundle = getIntent().getExtras();
	    	}
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so a push registration id that only becomes available later still
		// gets stored. It follows the same steps as getJPushRegId but discards the value.
		if (LSTO.GetInstance() != null) {
			STOData.JPushRegId regid = LSTO.GetInstance().getJPushRegId();
			String jpush_regid = regid.jpush_regid;
			if (jpush_regid == null || jpush_regid.isEmpty()) {
				jpush_regid = JPushInterface.getRegistrationID(this);
				if (jpush_regid != null && !jpush_regid.isEmpty()) {
					regid.jpush_regid = jpush_regid;
					LSTO.GetInstance().setJPushRegId(regid);
				}
			}
		}
	}
	
	private class MyAnimationListener implements Animation.AnimationListener {
		
		@Override
		public void onAnimationStart(Animation animation) {
			// do nothing
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			// do nothing
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// Runs once the splash animation ends. hasShowGuide returns true when the store is
			// unavailable, so in that case the guide is skipped and the login check runs directly.
			if (!hasShowGuide(BeginActivity.this)) {
				ShowUserGuide();
			} else {
				loginCheck();
			}
		}
		
	}
	
	private void loginCheck() {
		LSTO sto = LSTO.GetInstance();
		STOData.UserInfo userSto = null;
		boolean login_state = false;
		boolean loginOtherDevice = false;
		if (sto != null) {
			userSto = sto.getUserInfo();
			GlobalParameter.UserId = userSto.UserId;
			GlobalParameter.UserName = userSto.UserName;
			login_state = userSto.userLoginState;
			loginOtherDevice = userSto.loginOtherDevice;
			GlobalParameter.LoginState = login_state;
			GlobalParameter.UserType = userSto.mUserType;
			// With the default login mode "off", this launch is treated as logged out and the ad
			// image table is dropped and recreated. The stored userLoginState itself is not
			// rewritten here.
			if (sto.getDefaultLoginMode().equals("off")) {
				login_state = false;
				GlobalParameter.LoginState = false;
				GlobalParameter.dbmgr.deleteAdImgInfoTable();
				GlobalParameter.dbmgr.createAdImgInfoTable();
			}
		}
		
		// With a known user id, the per-user key, city list and log tables are created, and the
		// user database is set up. Its name is built from the hex string of the id and it is
		// opened with the global user token.
		if (GlobalParameter.UserId != null) {
			Log.d(TAG, GlobalParameter.UserId);
			GlobalParameter.dbmgr.createStdKeyTable(GlobalParameter.UserId);
    		GlobalParameter.dbmgr.createCityListTable(GlobalParameter.UserId);
    		GlobalParameter.dbmgr.createLogTable(GlobalParameter.UserId);
    		CBL.GetInstance().SetupDatabase(CBL.getUserDBName(SecureMessage.string2HexString(GlobalParameter.UserId)), GlobalParameter.UserToken);
		} else {
			toMainActivity();
		}
		
		if (login_state) {
			if (GlobalParameter.UserId == null) { // user login info is wrong
				toMainActivity();
				finish();
			} else if (loginOtherDevice) {
				// The other-device flag and the login state are both cleared and saved, so the
				// next launch does not show this toast again. The user name is then passed on to
				// the login flow.
				MsgBoxUtil.ShowCustomToast(this, R.string.cn_la_login_otherdevice);
				// clear login_otherdevice flag
				userSto.loginOtherDevice = false;
				userSto.userLoginState = false;
				sto.setUserInfo(userSto);
				
				// go to login page
				toLoginActivity(GlobalParameter.UserName);
				finish();
			} else {
				LSTO lsto = LSTO.GetInstance();
				if (lsto != null) {
					STOData.LockPatternInfo patternInfo = lsto.getLockPatternInfo(GlobalParameter.UserId);
					// start and enable in settings
					if (patternInfo.enablePattern) {
						// A pattern shorter than 4 characters is treated as invalid. For example,
						// a stored pattern "123" has length 3, so the saved login state is cleared
						// and the user lands on MainActivity logged out.
						if (patternInfo.lockPattern.length() >= 4) {
							// The online check is only sent here; its callback runs later and can
							// still open LoginActivity after this activity has moved on.
							checkUserOnline();
							// The pending notification is stored under the current user id before
							// leaving. The field is nulled so the message is not stored twice.
							if (mUnSavedMsgBundle != null) {
								saveMessage(mUnSavedMsgBundle);
								mUnSavedMsgBundle = null;
							}
							toLockPatternActivity("mode_verify");
						} else { // incorrect pattern length, just for safety
							userSto.userLoginState = false;
							sto.setUserInfo(userSto);
							GlobalParameter.LoginState = false;
							toMainActivity();
						}
					} else { // start with disabled in settings
						checkUserOnline();
						if (mUnSavedMsgBundle != null) {
							saveMessage(mUnSavedMsgBundle);
							mUnSavedMsgBundle = null;
						}
						toMainActivity();
					}
				}
			}
		} else { // login_state=false
			toMainActivity();
		}
	}
	
	/**
	 * Targets MainActivity with the action "login_on_other_device" and the last user name. Any
	 * pending notification bundle travels along under "unsavedmsg" so it is not lost.
	 */
	private void toLoginActivity(String lastLoginUserName) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setAction("login_on_other_device");
		intent.putExtra("last_login_username", lastLoginUserName);
		if (mUnSavedMsgBundle != null) {
			intent.putExtra("unsavedmsg", mUnSavedMsgBundle);
		}
		// NEW_TASK combined with CLEAR_TASK makes the target the root of a fresh task, removing
		// this activity and anything below it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	private void toMainActivity() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
	
	private void toLockPatternActivity(String patternModeType) {
		Intent intent = new Intent();
		intent.setClass(this, LockPatternActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Tells LockPatternActivity which mode to run in; this class only ever passes
		// "mode_verify".
		intent.putExtra("intent_mode", patternModeType);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Returns the per-version-code guide flag, or true when the store is missing. A true result
	 * means the guide is skipped.
	 */
	public static boolean hasShowGuide(Context ctx) {
		boolean hsShowGuide = true;
		if (LSTO.GetInstance() != null) {
			int vcode = APPVersion.getCurrentVersion(ctx);
			STOData.GuideMaskInfo guidemaskinfo = LSTO.GetInstance().getGuideMaskInfo(vcode);
			hsShowGuide = guidemaskinfo.hsShowGuide;
		}
		
		return hsShowGuide;
	}
	
	/**
	 * Marks the guide as shown for the current version code and saves that to the store.
	 */
	public static void setShowGuide(Context ctx) {
		if (LSTO.GetInstance() != null) {
			int vcode = APPVersion.getCurrentVersion(ctx);
			STOData.GuideMaskInfo guidemaskinfo = LSTO.GetInstance().getGuideMaskInfo(vcode);
			guidemaskinfo.hsShowGuide = true;
			LSTO.GetInstance().setGuideMaskInfo(vcode, guidemaskinfo);
		}
	}
	
	/**
	 * Replaces the splash layout with the pager layout, starting with the page 0 indicator
	 * focused. The button on the second page runs loginCheck, which always navigates away from
	 * this activity.
	 */
	private void ShowUserGuide() {
		setContentView(R.layout.viewpagers);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPage0 = (ImageView) findViewById(R.id.guideTipPoint0);
		mPage1 = (ImageView) findViewById(R.id.guideTipPoint1);
		mPage0.setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_focused));
		mPage1.setImageDrawable(getResources().getDrawable(R.drawable.page_indicator_unfocused));

		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.viewpager1, null);
		View view2 = mLi.inflate(R.layout.viewpager2, null);
		Button button = (Button) view2.findViewById(R.id.beginButton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// check login state
				loginCheck();
			}
		});

		views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);

		// Only positions 0 and 1 occur, matching the two views. Each selection swaps the focused
		// and unfocused indicator drawables.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Animation animation = null;
				switch (position) {
				case 0:
					mPage0.setImageDrawable(getResources().getDrawable(
							R.drawable.page_indicator_focused));
					mPage1.setImageDrawable(getResources().getDrawable(
							R.drawable.page_indicator_unfocused));
					if (currIndex == position + 1) {
						animation = new TranslateAnimation(position + 1,
								position, 0f, 0f);
					}
					break;
				case 1:
					mPage1.setImageDrawable(getResources().getDrawable(
							R.drawable.page_indicator_focused));
					mPage0.setImageDrawable(getResources().getDrawable(
							R.drawable.page_indicator_unfocused));
					if (currIndex == position - 1) {
						animation = new TranslateAnimation(position - 1,
								position, 0f, 0f);
					}
					break;
				}
				// Updated only after the comparisons above, so those comparisons see the
				// previously selected page.
				currIndex = position;
				animation.setFillAfter(true);
				animation.setDuration(300);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

		});
		mViewPager.setAdapter(new NavigationPageAdapter());
	}
	
	/**
	 * Serves the two pre-inflated guide views. instantiateItem adds the view at the given position
	 * and returns that view as its key, isViewFromObject matches keys by identity, and destroyItem
	 * removes the view again. It uses the older overloads that take a View container.
	 */
	class NavigationPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}
	}
	
	/**
	 * Reads this package's version code, version name and package name into globals. If the
	 * package name is still null or the version code is 0, it logs an error and sends nothing.
	 * Otherwise, when a network is available, it asks the server for the latest version.
	 */
	private void checkNewVersion() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			GlobalParameter.Appinfo_Current_VCode = pi.versionCode;
			GlobalParameter.Appinfo_Current_Version = pi.versionName;
			GlobalParameter.Appinfo_Package_Name = pi.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the globals keep their previous values; the null/0 check below catches
			// the case where they were never set.
			e.printStackTrace();
		}
		
		if (GlobalParameter.Appinfo_Package_Name == null 
				|| GlobalParameter.Appinfo_Current_VCode == 0) {
			Log.e(TAG, "not get current app info");
		} else {
			if (NetWork.isNetworkAvailable(this)) {
				if (GlobalParameter.IS_DEBUG_MODE) {
					RequestBase.enableSSL(false);
				} else {
					RequestBase.enableSSL(true);
				}
				GetNewVersionRequest request = new GetNewVersionRequest(
						GlobalParameter.Appinfo_Package_Name);
				AsyncTaskManager.sendServerApiRequest(request,
						new AsyncTaskCallback() {
					@Override
					public void onResponse(ResponseBase resp) {
						// The SSL mode is set from the debug flag again when the response arrives,
						// using the same rule as before the request.
						if (GlobalParameter.IS_DEBUG_MODE) {
							RequestBase.enableSSL(false);
						} else {
							RequestBase.enableSSL(true);
						}
						if (resp == null) {
							Log.e(TAG, "failed to get response");
						} else {
							// The cast relies on AsyncTaskManager returning the response type that
							// matches the request sent.
							GetNewVersionResponse response = (GetNewVersionResponse) resp;
							if (response.getIsSuccess()) {
								GetNewVersionResponse.AppInfo mAppInfo = response.getAppInfo();
								// The latest-version globals are filled only when version code and
								// file size are non-zero and version name and link are non-null.
								// The description may be missing.
								if (mAppInfo.mVersionCode == 0 
										|| mAppInfo.mVersionName == null
										|| mAppInfo.mFileSize == 0
										|| mAppInfo.mLink == null) {
									Log.e(TAG, "Something of the Version info is empty");
								} else {
									GlobalParameter.Appinfo_Latest_VCode = mAppInfo.mVersionCode;
									GlobalParameter.Appinfo_Latest_VName = mAppInfo.mVersionName;
									GlobalParameter.Appinfo_Latest_Size = mAppInfo.mFileSize;
									GlobalParameter.Appinfo_Latest_Link = mAppInfo.mLink;
									GlobalParameter.Appinfo_Latest_Desc = mAppInfo.desc;
								}
							} else {
								Log.e(TAG, "get failed");
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Returns the stored registration id, or fetches one from JPushInterface and saves it when it
	 * is non-empty. The result is "" when the store is missing, and may be null or empty when
	 * neither source has an id.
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
	 * Builds an unread record (haveread 0, msgtype 0) from the notification extras. From the JSON
	 * extra only "summary", "messageId" and "createTime" are kept. For example,
	 * {"summary":"Hi","url":"x"} gives the map {summary=Hi}. Malformed JSON is ignored, leaving
	 * the map empty, and the map is serialized either way.
	 */
	private void saveMessage(Bundle bundle) {
		if (bundle != null) {
			STOData.JPushMessageInfo msginfo = new STOData.JPushMessageInfo();
			msginfo.haveread = 0;
			msginfo.msgtype = 0;
			msginfo.title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
			msginfo.messagealert = bundle.getString(JPushInterface.EXTRA_ALERT);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			HashMap<String, String> map = new HashMap<String, String>();
			if (!JPushUtil.isEmpty(extras)) {
				try {
					JSONObject extraJson = new JSONObject(extras);
					if (null != extraJson && extraJson.length() > 0) {
						if (extraJson.has("summary")) {
							String summary = extraJson.getString("summary");
							map.put("summary", summary);
						}
						if (extraJson.has("messageId")) {
							String messageId = extraJson.getString("messageId");
							map.put("messageId", messageId);
						}
						if (extraJson.has("createTime")) {
							String createTime = extraJson.getString("createTime");
							map.put("createTime", createTime);
						}
					}
				} catch (JSONException e) {}
			}
			byte[] extraBytes = SerializableInterface.serialize(map);
			msginfo.extra = extraBytes;
			msginfo.contenttype = bundle.getString(JPushInterface.EXTRA_CONTENT_TYPE);
			msginfo.richpushpath = bundle.getString(JPushInterface.EXTRA_RICHPUSH_HTML_PATH);
			msginfo.msgid = bundle.getString(JPushInterface.EXTRA_MSG_ID);
			msginfo.richpushres = bundle.getString(JPushInterface.EXTRA_RICHPUSH_HTML_RES);
			// Bundle.getInt returns 0 when the notification id is absent.
			msginfo.notificationid = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			GlobalParameter.dbmgr.addJPushMsg(GlobalParameter.UserId, msginfo);
		}
	}
	
	/**
	 * Only runs with a network available, and sends the user id together with the push
	 * registration id. A successful response whose data is "0" means the server sees the user as
	 * offline, so LoginActivity opens in a cleared task. Any other data value does nothing, and a
	 * failed result is only logged.
	 */
	private void checkUserOnline() {
		if (NetWork.isNetworkAvailable(this)) {
			String strMobileId = getJPushRegId();
			UserOnlineRequestV2 request = new UserOnlineRequestV2(this, GlobalParameter.UserId, strMobileId);
	        AsyncTaskManager.sendServerApiRequest(request, new AsyncTaskCallback() {
	            @Override
	            public void onResponse(ResponseBase resp) {
	                if (resp != null) {
	                    UserOnlineResponseV2 response = (UserOnlineResponseV2) resp;
	                    if (response.getIsSuccess()) {
	            		    String data = response.getData();
	            		    if (data.equals("0")) {
	            		    	// user is offline, login again
	            		    	Intent intent = new Intent(GlobalParameter.App_Context, LoginActivity.class);
		            		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		            		    intent.setAction("login_on_other_device");
		            		    intent.putExtra("logout_username", GlobalParameter.UserName);
		            		    startActivity(intent);
		            		    BeginActivity.this.finish();
	            		    }
	                    } else {
	                    	Log.e(TAG, "check user online failed for: " + response.getResultMsg());
	                    }
	                }
	            }
	        });
		}
	}
	
}
