/*
 * Drives the lock-opening home screen. It takes scan results from the shared M2MBLEController
 * scanner, picks the nearest discovered device whose address matches one of the user's unhidden
 * keys, and shows that key's name, signal strength and expiry. The lock button, the fast-service
 * entry point and changeNearbyDevice all follow the same decision path into openLockTest, which
 * runs LockUtils.unLock, animates the button and schedules a timed reset. The flags
 * isOpenningLock, isFastOpenningLock and mNeedRefresh, together with mNearestKeyInfo and lockSize,
 * are shared between the click handler, the scan refresh, the refresh handler and the unlock
 * callbacks. The screen also rotates advertisement slides, keeps an unread-message badge on the
 * user image, and opens an add/manage popup menu. The host activity must implement Callback, and
 * the scan listener is attached in onResume and removed in onPause.
 */
package com.lorlevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevan.adapter.GuideViewPagerAdapter;
import com.lorlevan.api.CilckAdRequest;
import com.lorlevan.api.CilckAdResponse;
import com.lorlevan.api.GetKeyResponse;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.CBL;
import com.lorlevan.db.LSTO;
import com.lorlevan.db.STOData;
import com.lorlevan.utils.GetImageFromSdCardByUrl;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.LockUtils;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.NetWork;
import com.lorlevan.utils.RoundProgressBarBlack;
import com.lorlevan.utils.SLock;
import com.lorlevan.utils.SerializableInterface;
import com.norrira.stcontrol.M2MBLEController;
import com.norrira.stcontrol.M2MBLEDevice;
import com.norrira.stcontrol.M2MBLEScanner;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BleFragment. Views are inflated once and cached in mFragView, so all view fields stay
 * valid across repeated onCreateView calls.
 */
public class FragmentPass extends BleFragment 
{
	private final static String TAG = "FragmentPass";
	/**
	 * Registered together with the push-message action in onCreate, but onReceive only acts on the
	 * push action.
	 */
	private static final String ACT_FAST_SERVICE = "com.lorlevan.ServiceFastUnlock.show";
	/* UI elements */
    private BadgeView mUserImgBadge;
	private Button passViewPagerButton;
	private ImageButton mUserImg;
	private ImageButton passAddImg;
	private ViewPager mViewPager;
	private ArrayList<View> mImageViewList;
	private GuideViewPagerAdapter mViewPagerAdapter;
	private LinearLayout mDotLayout;
	private List<View> mDotViewList;
	private TextView mAdTitle;
	private RelativeLayout mImgArea;
	private TextView mFindDeviceTip;
	private ImageView mFindDeviceRssi;
	private TextView mExpireTime;
	private ImageButton mImgButton;
	private TextView mNotFindTip;
	private Button mCancelButton;	
	private ImageButton mCancelImgButton;
	private RelativeLayout passTitleBar;
	private View mFragView;
    private RoundProgressBarBlack mRoundProgressBar;
	
	/* interface to activity */
	private Callback mCallback;
	/* event callback when user image / action menu icon has been clicked */
    public static interface Callback
    {
        /**
         * Invoked for the user image, when the user has no keys at all, and when a fast-service
         * open starts while logged out.
         */
        void onUserImgClicked();
    	/**
    	 * Invoked when more than one lock matching the user's keys is in range, so the user picks
    	 * one instead of the app guessing.
    	 */
    	void showRightMenu();
    };

    /**
     * Taken from the system BluetoothManager in onCreate. A null adapter means the device has no
     * Bluetooth, and the host activity is finished.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
	
	/** listener of button clicks */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
	    public void onClick(View v)
	    {
			// Clicks can arrive after the fragment is detached, and every branch below needs the
			// activity for toasts, intents or network checks.
			if (getActivity() == null)
			{
				return;
			}
			
	        switch(v.getId())
	        {
            /* passUserImg click handler */
	        case R.id.passUserImg:
	        	mCallback.onUserImgClicked();
	            break;
	        
            case R.id.passAddImg:
            	// Logged in here means UserId is non-null and LoginState is true. The same test
            	// guards the lock button, the fast-service path, the badge and ad reporting.
            	if(GlobalParameter.UserId==null || GlobalParameter.LoginState != true)
	            {
	            	MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fls_please_login);  		          
	    			getActivity().startActivity(new Intent(getActivity(), LoginActivity.class ));
	            	return;
	            }
            	
            	// The same button toggles the popup: a second tap closes it instead of stacking
            	// another window.
            	if (isPopWindowShowing()) {
            		dismissPopWindow();
                } else { 
                	showPopWindow();
                }
	            break;
	            
            /* advertisement button */
	        case R.id.passViewPagerButton:
	        	// Opening the ad URL and reporting the click both need the network, so without it
	        	// only a toast is shown.
	        	if(NetWork.isNetworkAvailable(getActivity()) != true)
	        	{
	        		MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_network_open);
	        		break;
	        	}
	        	
	        	try
	        	{
	        		// The pager position indexes mAdList directly. This works because
	        		// initAdvertiseImage builds one image view per list entry in the same order.
	        		STOData.AdImginSqliteInfo adInfo = mAdList.get(mViewPager.getCurrentItem());
	        		
	        		if(adInfo!=null && adInfo.weburl!=null)
	        		{
		        		Uri uri = Uri.parse(adInfo.weburl);
		        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			            startActivity(intent);
	        		}
	        		
		            // The click is reported whether or not the ad has a web URL to open.
		            sendClickAd(adInfo.imageid);
	        	}
	        	catch(Exception e)
	        	{
	        		e.printStackTrace();
	        		Log.e(TAG, "error when click passViewPagerButton");
	        	}
	            break;
            
            /* little circle has one outer circle area, which can be clicked directly, without press the 
             * small lock button in the center. */
	        case R.id.passImgArea:
	        	// The outer ring is enabled only after a successful unlock (see onOpened), so a
	        	// tap here returns the screen to its idle state.
	        	cancelOperation();
	            break;
	            
            /* small lock button has been clicked */
	        case R.id.passImgButton:
	        	// Logged-out users are sent to login without a toast, unlike the add button.
	        	if(GlobalParameter.UserId==null || GlobalParameter.LoginState != true)
	        	{
	        		getActivity().startActivity(new Intent(getActivity(), LoginActivity.class ));
	        		break;
	        	}
	        	
	        	/* user not signed into any community, cannot open any device */
	        	if(MainActivity.getAllKeyUnhideList().size() == 0)
	        	{
	        		// Having no unhidden keys means no lock can match, so the user is routed to
	        		// the user screen.
	        		mCallback.onUserImgClicked();
	        		break;
	        	}
	        	
	        	/* no nearby device get */
	        	if(mNearestKeyInfo == null)
	    		{
	        		// mNearestKeyInfo is set only by refreshNearestDevice or changeNearbyDevice,
	        		// and is cleared on each resume.
	        		MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fp_not_scaned_nearby_device);
	        		break;
	    		}
	        		             
	        	/* disconnect first, and then try to connect when need */
	        	if (M2MBLEController.getController().isLockConnected()) 
	        	{
	        		// Drops any connection left from an earlier attempt before a new unlock
	        		// starts.
	        		M2MBLEController.getController().lockDisconnect();
	        	}
	        	
	        	// lockSize is recounted on every scan refresh. With two or more matching locks in
	        	// range, the right menu lets the user choose. changeNearbyDevice then handles that
	        	// choice.
	        	if(lockSize>1){
	        		mCallback.showRightMenu();
					return;
	        	}
	        	// Any community other than the literal "own_community_uuid" skips the local lock
	        	// list and unlocks at once. This branch assumes mCommunityUUID is non-null.
	        	if(!mNearestKeyInfo.mCommunityUUID.equals("own_community_uuid")){ //非自有社区门锁
	        		openLockTest(mNearestKeyInfo);
	        		break;
	        	}
	        	/* start the connect procedure */
	        	List<SLock> slocklist = CBL.GetInstance().GetLockList();

        		// When the lock list is null, the click ends here with no toast and no unlock.
        		if(slocklist!=null)
        		{
		        	mNearestSLock = null;
		        	for(SLock slock: slocklist)
		    		{
		    			// Local locks are matched by mLockID against the key's mLockUUID, which is
		    			// the same value compared with BLE device addresses during scanning.
		    			if (slock.mLockID.equals(mNearestKeyInfo.mLockUUID)) 
		    			{
		    				mNearestSLock = slock;
		    				break;
		    			}
		    		}
		    		if(mNearestSLock != null)
		    		{
		    			// not mkey, open directly
		    			if(mNearestSLock.mUsermKey == 1)
		    			{          
		    				openLockTest(mNearestKeyInfo);
		    				break;
		    			}
		    			
		    			// A key type of 1 needs network access before the unlock is attempted.
		    			// Every other type unlocks offline.
		    			int mkey_type = CBL.GetInstance().GetMKeyOnline(mNearestSLock.mUsermKey, mNearestSLock.mLockID);
		    			
		    			if(mkey_type == 1)
		    			{
		    				if(NetWork.isNetworkAvailable(getActivity()) == true)
		    				{
		    					openLockTest(mNearestKeyInfo);
		    				}
		    				else
		    				{
		    					MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fp_mkey_request_network);
		    				}
		    			}
		    			else
		    			{          
		    				openLockTest(mNearestKeyInfo);
		    			}
		    		}
		    		else
		    		{
		    			Log.d(TAG, "not get this slock!");
		    	        MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fp_no_this_mkey);
		    		}
        		}
	    		
	        	break;
	        
	        case R.id.cancelImgButton:
	        	cancelOperation();
	            break;
                        
            /* cancel button clicked during operation */    
            case R.id.passCancelButton:
            	cancelOperation();
                break;
                
            case R.id.pass_add_lock:
            	dismissPopWindow();
            	startActivity(new Intent(getActivity(), DeviceScanActivityNew.class));
            	break;
            	
            case R.id.pass_add_access:
            	dismissPopWindow();
            	startActivity(new Intent(getActivity(), BindCommunityActivity.class));
            	break;
            	
            case R.id.pass_key_manage:
            	dismissPopWindow();
            	startActivity(new Intent(getActivity(), KeyManageActivity.class));
            	break;
            	
            case R.id.pass_visitor_manage:
            	dismissPopWindow();
            	startActivity(new Intent(getActivity(), AddVisitorActivity.class));
            	break;

	        default:
	        	break;
	        }
		}	
	};
	
	/**
	 * Aborts an unlock in progress and returns the lock area to idle. Called by the cancel
	 * controls, the outer ring, onPause, mainOnPause and the fast-service timer.
	 */
	private void cancelOperation()
	{
		if (M2MBLEController.getController().isLockConnected()) 
    	{
    		M2MBLEController.getController().lockDisconnect();
    	}
		// The handlers stay null if onCreate ran while logged out and no unlock has happened
		// since, because openLockTest creates them lazily.
		if(mUnlockFailedHandler!=null)
			mUnlockFailedHandler.removeCallbacks(mFailedRunnable);
		if(mUnlockSuccessHandler!=null)
    		mUnlockSuccessHandler.removeCallbacks(mSuccessRunnable);
        
        // after cancel, we immediately refresh the devices
        mNeedRefresh = true;

        // Clearing this flag lets RefreshHandler and changeNearbyDevice update the display again.
        isOpenningLock = false;
        mImgButton.setEnabled(true);
        mImgButton.setImageResource(R.drawable.ic_open_lock);
        mImgCircle.clearAnimation();                    		    			
		mImgCircle.setVisibility(View.INVISIBLE); 
		mCancelImgButton.setVisibility(View.GONE);
		mNotFindTip.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.GONE);
		// The outer ring is clickable only while the success state is showing.
		mImgArea.setEnabled(false);
	}

    /* ad image list getten from sqllite database */
    private ArrayList<STOData.AdImginSqliteInfo> mAdList; 
    
    /* device scan related vars */
    private M2MBLEScanner.M2MBLEScanListener mScanListener = new M2MBLEScanner.M2MBLEScanListener()
    {
		@Override
		public void onDeviceDiscovered(final List<M2MBLEDevice> devices) 
		{
			// Scan callbacks can outlive the fragment's attachment, and runOnUiThread needs the
			// activity.
			if (getActivity() == null)
			{
				return;
			}
			getActivity().runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					// Refreshing runs on the UI thread, so the fields read by the click handler
					// are written from a single thread.
					refreshNearestDevice();
				}
			});			
		}
    };
    /**
     * The key for the nearest matching lock, or null when none is in range.
     */
    private GetKeyResponse.KeyInfo mNearestKeyInfo = null;
    /**
     * The value -200 marks the case where no matching device was found.
     */
    private int mNearestDeviceRssi = -200;
    /**
     * The local lock record matched to mNearestKeyInfo during the last own-community unlock
     * decision.
     */
    private SLock mNearestSLock = null;
    
	private ImageView mImgCircle;
	/**
	 * A rotation loaded in onCreateView with a linear interpolator so the spin speed stays even.
	 */
	private Animation mCircleRotateAnim;
	
	/*app to get end variables*/
	private BaseApplication app;

    
    /**
     * Set in onResume and never cleared. displayNewAdImage(false) only displays right away after
     * the first resume.
     */
    private boolean mHsResumed = false;
	/**
	 * False means an ad refresh was requested before the first resume. onResume then performs it
	 * if no ads have been shown yet.
	 */
	private boolean mDisplayNewAd = true;
	/**
	 * Tracks whether mFlippRunnable is currently posted, so onResume can restart rotation after
	 * onPause stopped it.
	 */
	private boolean mAdFlipping = true;
	/**
	 * Set by displayAdImage. Prevents onResume from rebuilding ads that are already shown.
	 */
	private boolean mAdHsShowed = false;
    
	/**
	 * Created anew on each showPopWindow. It is null until the first open.
	 */
	private PopupWindow popupWindow;
	
    /* init advertisement image slides */
	private void initAdvertiseImage()
	{	
		// may called from another thread and cause exception...
		if (getActivity() == null) 
		{
			return;
		}
		
		try
		{
			// Views and dots are cleared before rebuilding, so repeated calls do not duplicate
			// slides.
			mViewPager.removeAllViews();
			mImageViewList.clear();
			mDotLayout.removeAllViews();
			mDotViewList.clear();
			
			if(GlobalParameter.dbmgr != null)
			{
				// When dbmgr is null, the previously loaded mAdList is reused.
				mAdList = GlobalParameter.dbmgr.queryAdImgInfoByType("主页");
			}
			
			// Any exception in the loop is caught below, which can leave the image and dot lists
			// partly built.
			int adsize = mAdList.size();
			for(int i=0; i<adsize; i++)
			{
				STOData.AdImginSqliteInfo adimginfo = mAdList.get(i);
				
				ImageView imageView = new ImageView(getActivity());
				
				imageView.setTag(adimginfo.imagetitle);
				imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				// Loads a bitmap stored locally for the ad's image URL. A null result falls back
				// to the default advertisement drawable.
				Bitmap bitmap = GetImageFromSdCardByUrl.getImgByUrl(adimginfo.imageurl);
				
				if(bitmap != null)
					imageView.setImageBitmap(bitmap);
				else
					imageView.setImageResource(R.drawable.ic_backgrd_advertisement);
						                	
				// The image and dot lists grow together, one entry per ad, so setAdTitleAndPoint
				// can index the dots with the same position.
				mImageViewList.add(imageView);
		        // 添加滑动的白点
				ImageView dotView = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 5;
				params.rightMargin = 5;
				imageView.setTag(adimginfo.imagetitle);
				// default dot not available
				dotView.setImageResource(R.drawable.dot_white_halfalpha);
				//用于控制平移之后的page小点指定
				mDotLayout.addView(dotView, params);
				// save for majoring later....
				mDotViewList.add(dotView);    
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Called on every onCreateView. The adapter wraps the shared mImageViewList, so later rebuilds
	 * only need notifyDataSetChanged.
	 */
	private void initViewPager()
	{
		// Wraps the shared image list directly, so later changes to the list show up after
		// notifyDataSetChanged.
		mViewPagerAdapter = new GuideViewPagerAdapter(mImageViewList);
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnClickListener(new View.OnClickListener()
		{
			@Override
		    public void onClick(View v)
			{
			}
		});
		
	}
    
	/**
	 * Restarts rotation from the first slide. The first run of mFlippRunnable is posted with no
	 * delay, and each run reposts itself every 5000 ms.
	 */
	private void startPagerScroll()
	{
		try {
			if(mAdList.size()!=0)
			{
				mCurrentItem = 0;
				mAdFlipping = true;
				setAdTitleAndPoint(0);
				// A new Handler is created on each call and stored, so onPause and onResume act on
				// the latest one.
				mFlippHandler = new Handler();
				mFlippHandler.post(mFlippRunnable);				
			}
			else
				Log.e(TAG, "mAdList.size = " + mAdList.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	if(getActivity() != null)
    	{
	    	// Kept for openLockTest's onCmdSent, which records an unlock log through it.
	    	app =(BaseApplication)getActivity().getApplication();
	    	
	        /* init image slides views */
	        mImageViewList = new ArrayList<View>();
	        
	        /* ini the view group to display red dots */
			mDotViewList = new ArrayList<View>();

			// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
			// BluetoothAdapter through BluetoothManager.
			final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(
					Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null)
			{
				// Without a Bluetooth adapter the whole screen is unusable, so the host activity
				// is closed.
				MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_bt_not_support_adapter);
				getActivity().finish();
				return;
			}

			// ask the user to enable Bluetooth
			if (!mBluetoothAdapter.isEnabled())
			{
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			    // Asks the system to turn Bluetooth on, using request code 80.
			    startActivityForResult(enableBtIntent, 80);				
			}
			
			// When no user is logged in, the push receiver is never created and the unlock
			// handlers are only created later by openLockTest. onDestroy and cancelOperation
			// check for this.
			if((GlobalParameter.UserId==null || GlobalParameter.LoginState != true))
            {
				return;
            }

			// Created here only for logged-in users. openLockTest creates them if they are still
			// null.
			mUnlockFailedHandler = new Handler();
	    	mUnlockSuccessHandler = new Handler();
	        mNeedRefresh = true;
	        
	        /* jpush message receiver */
        	jpushMsgReceiver = new MessageReceiver();
			jpushMsgFilter = new IntentFilter();  
			jpushMsgFilter.addAction("jpush_message_received_action");
			jpushMsgFilter.addAction(ACT_FAST_SERVICE);  
			// Registered only when logged in, which is why onDestroy checks the receiver for null
			// before unregistering it.
			getActivity().registerReceiver(jpushMsgReceiver, jpushMsgFilter);
    	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Inflation and listener wiring happen only the first time. Later calls reuse the cached
    	// view.
    	if(mFragView == null)
    	{    	
    		mFragView = inflater.inflate(R.layout.fragment_pass, container, false);
	        
	        // init views
            passViewPagerButton = (Button) mFragView.findViewById(R.id.passViewPagerButton);
            mUserImg = (ImageButton) mFragView.findViewById(R.id.passUserImg);
            passAddImg = (ImageButton) mFragView.findViewById(R.id.passAddImg);
	        mViewPager = (ViewPager) mFragView.findViewById(R.id.passViewPager);	          
	        mDotLayout = (LinearLayout) mFragView.findViewById(R.id.passDotLayout);
			// Dots are added by initAdvertiseImage, so any layout children are removed first.
			mDotLayout.removeAllViews();
			mAdTitle = (TextView) mFragView.findViewById(R.id.passAdTitle);        
	        mImgArea = (RelativeLayout) mFragView.findViewById(R.id.passImgArea); 
	        passTitleBar = (RelativeLayout) mFragView.findViewById(R.id.passTitleBar); 
	        // Stays disabled until an unlock succeeds.
	        mImgArea.setEnabled(false);
	        mFindDeviceTip = (TextView) mFragView.findViewById(R.id.passFindDeviceTip);
	    	mFindDeviceTip.setText("");
	        mFindDeviceRssi = (ImageView) mFragView.findViewById(R.id.passFindDeviceRssi);            
	        mExpireTime = (TextView) mFragView.findViewById(R.id.passFindDeviceExpireTime);            
	        mImgButton = (ImageButton) mFragView.findViewById(R.id.passImgButton);
	        mImgCircle = (ImageView) mFragView.findViewById(R.id.passImgCircle);
	        mImgCircle.setVisibility(View.INVISIBLE);
	        mNotFindTip = (TextView) mFragView.findViewById(R.id.passNotFindDeviceTip);
	        mCancelButton = (Button) mFragView.findViewById(R.id.passCancelButton);	 
	        mCancelImgButton = (ImageButton) mFragView.findViewById(R.id.cancelImgButton);
	        mRoundProgressBar = (RoundProgressBarBlack)mFragView.findViewById(R.id.round_circle1);

	        /* add onclick listener to control keys */
			passViewPagerButton.setOnClickListener(mOnClickListener);	 
			mUserImg.setOnClickListener(mOnClickListener);
	        passAddImg.setOnClickListener(mOnClickListener);
	        mImgArea.setOnClickListener(mOnClickListener);	        
	        mImgButton.setOnClickListener(mOnClickListener);
	        mCancelButton.setOnClickListener(mOnClickListener);	   
	        mCancelImgButton.setOnClickListener(mOnClickListener);
	        
	        // load animation of connection procedure
	        mCircleRotateAnim = AnimationUtils.loadAnimation(getActivity(),
	        		R.anim.anim_middlecircle_rotate);
	        LinearInterpolator lin = new LinearInterpolator();
	        mCircleRotateAnim.setInterpolator(lin); 
	        
	        //----------消息计数控件--------------
	        mUserImgBadge = new BadgeView(getActivity(), mUserImg);
	        // The badge is attached to the user image button and sized to 20 by 20.
	        mUserImgBadge.setBadgePosition(2);
	        mUserImgBadge.setHeight(20);
	        mUserImgBadge.setWidth(20);
	        mUserImgBadge.show();
	        // The badge is shown above, then corrected right away from the stored unread messages.
	        setUserImgBadge();
    	}
    	
    	// init view pager of advertisement image slides
    	initViewPager();
		
		// Returns the cached view, which may already be attached from an earlier call.
		return mFragView;
    }
    
    @Override
    public void onResume()
    {
      super.onResume();      
      Log.d(TAG, "FragmentPass, onResume");    	
      
      mHsResumed = true;
      
      // Performs an ad refresh that displayNewAdImage(false) deferred because the fragment had not
      // been resumed yet.
      if(mDisplayNewAd == false && mAdHsShowed == false)
      {
      	mDisplayNewAd = true;
    	  displayAdImage();
      }
      
      // if ad not flipping (most probably because when onPause the ad is not flipping), run flipping
      if(mFlippHandler!=null && mAdFlipping == false)
      {
	      // Resumes with a 5000 ms delay instead of flipping at once, after onPause removed the
	      // pending run.
	      mAdFlipping = true;
	      mFlippHandler.postDelayed(mFlippRunnable, 5000);
      }
      
      /* scan for device */
      mNeedRefresh = true;
      // Clears the old nearest key so a stale lock cannot be opened before fresh scan results
      // arrive.
      mNearestKeyInfo = null;
      
      // Scan results now flow to mScanListener, which triggers refreshNearestDevice on the UI
      // thread.
      M2MBLEController.getController().getScanner().setScanListener(mScanListener);

      M2MBLEController.getController().getScanner().enableFakeCallback(true);
    }
        
    @Override
    public void onPause()
    {
    	super.onPause();

        if(mFlippHandler!=null)
        {
        	// Stops the self-reposting flip loop while the fragment is not visible.
        	mFlippHandler.removeCallbacks(mFlippRunnable);
        	mAdFlipping = false;
        }
        
    	try
    	{
    		/* stop scan */
    		Log.d(TAG, "FragmentPass onPause()");    		
    		// Detaching the listener stops refreshNearestDevice from being triggered while paused.
    		M2MBLEController.getController().getScanner().removeScanListener(mScanListener);

    		// An unlock left running while paused is aborted, so the UI and the BLE connection
    		// return to idle.
    		if(isOpenningLock) {
	    		cancelOperation();
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    @Override
    public void onDestroy()
    {
		// The receiver exists only if onCreate ran while logged in.
		super.onDestroy();
		// 注销推送消息接收器
		if(jpushMsgReceiver!=null)
		getActivity().unregisterReceiver(jpushMsgReceiver);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement Callback. Otherwise attaching fails with a
            // descriptive ClassCastException.
            mCallback = (Callback) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement Callback");
        }
    }

    
    /**
     * Posts mFlippRunnable. It is replaced on each startPagerScroll call.
     */
    private Handler mFlippHandler;
    /**
     * The next slide index to show. It wraps to 0 after the last ad.
     */
    private int mCurrentItem = 0;
	
	/* use handler runnable to do delayed ad images flipping each 5000ms */
	private Runnable mFlippRunnable = new Runnable()
	{ 
		public void run() 
		{ 
			// may called from another thread and cause exception...
			if (getActivity() == null) 
			{
				return;
			}
			if(FragmentPass.this == null)
			{
				return;
			}
			/* new code to change page */
			mViewPager.setCurrentItem(mCurrentItem, false);
			// Shows the current slide, then advances. With three ads the index runs 0, 1, 2, 0,
			// and so on.
			setAdTitleAndPoint(mCurrentItem);
			if( mCurrentItem<mAdList.size()-1)
			{
				mCurrentItem ++;
			}
			else if(mCurrentItem == mAdList.size()-1)
			{
				mCurrentItem = 0;
			}
			
			// Reposts itself, so rotation continues until removeCallbacks in onPause.
			mFlippHandler.postDelayed(mFlippRunnable, 5000);
		} 
	};
	
	/**
	 * Sets the title and highlights the dot for the given slide. An empty ad list does nothing,
	 * and an out-of-range index is logged and ignored.
	 */
	private void setAdTitleAndPoint(int item)
	{
		if(mAdList.size() != 0){
			if(item <0 || (mAdList.size()!=0 && item >= mAdList.size()))
			{
				Log.e(TAG, "error !! mCurrentItem = "+item);
				return;
			}
			
			STOData.AdImginSqliteInfo adinfo = mAdList.get(item);		
			String adtitle = adinfo.imagetitle;
			
			mAdTitle.setText(adtitle);
			
			int size = mDotViewList.size();
			for(int i=0; i<size; i++)
			{
				// Only the selected dot gets the opaque background. The others get the half-alpha
				// one.
				if(i == item)
					mDotViewList.get(i).setBackgroundResource(R.drawable.dot_white);
				else
					mDotViewList.get(i).setBackgroundResource(R.drawable.dot_white_halfalpha);			
			}
		}
	}
	
	/**
	 * Public entry to reload ads. Passing true rebuilds at once. Passing false rebuilds only if
	 * the fragment has already resumed, otherwise onResume does it.
	 */
	public void displayNewAdImage(boolean displaynewAd)
    {
    	// init view pager of advertisement image slides
    	if(displaynewAd == true)
    	{
    		mDisplayNewAd = true;
    		displayAdImage();
    	}
    	else
    	{
    		mDisplayNewAd = false;
    		if(mHsResumed == true)
    		{
    			displayAdImage();
    		}
    	}
    }
	
	private void displayAdImage()
	{
		// Reloads the ad list and views, then either refreshes the existing adapter or creates
		// one, and restarts rotation from slide 0.
		initAdvertiseImage();
		if (mViewPagerAdapter != null)
		{
			mViewPagerAdapter.notifyDataSetChanged(); 
		}
		else
		{
			initViewPager();
		}
		
		startPagerScroll();
		// Marks ads as shown so onResume does not rebuild them again.
		mAdHsShowed = true;
	}
	
	// posted on mUnlockFailedHandler, resets the lock button after a failed unlock
	private Runnable mFailedRunnable = new Runnable()
	{ 
		// Runs 2000 ms after onFailed. It re-enables the button and allows scan refreshes to
		// update the nearest lock again.
		public void run() 
		{ 
			// may called from another thread and cause exception...
			if (getActivity() == null) 
			{
				return;
			}
			if(FragmentPass.this == null)
			{
				return;
			}
			
			// Unlike cancelOperation, this does not disconnect, because onFailed has already done
			// so.
			isOpenningLock = false;
			mNeedRefresh = true;
            mImgButton.setImageResource(R.drawable.ic_open_lock);
            mImgCircle.setVisibility(View.INVISIBLE);
            mNotFindTip.setVisibility(View.GONE);
            mCancelImgButton.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE); 
            mImgButton.setEnabled(true);
            mImgArea.setEnabled(false);
		} 
	};
	
	/**
	 * Created in onCreate or lazily in openLockTest. Carries mFailedRunnable.
	 */
	private Handler mUnlockFailedHandler;
	/**
	 * Progress value for the round bar. It is written by the fill thread started in onOpened and
	 * by mSuccessRunnable on the UI thread.
	 */
	private int progress = 0;
	// mUnlockSuccessHandler
	// after 6 seconds, auto change back to 'lock status'
	private Runnable mSuccessRunnable = new Runnable()
	{ 
		// First runs 6000 ms after a successful unlock. After the fill thread ends, progress is
		// 110, and each run subtracts 10 and reposts after 100 ms: 110, 100, down to 0. That is 11
		// steps, about 1.1 s, before the reset below runs.
		public void run() 
		{ 
			// may called from another thread and cause exception...
			if (getActivity() == null) 
			{
				return;
			}
			if(FragmentPass.this == null)
			{
				return;
			}	
			
			if (progress >= 10) {
				progress -= 10;
				mRoundProgressBar.setProgress(progress);
				mUnlockSuccessHandler.postDelayed(this, 100);
				return;
			}
			
            // Disconnects only after the countdown, in case the connection was still open.
            if (M2MBLEController.getController().isLockConnected()) 
        	{
        		M2MBLEController.getController().lockDisconnect();
        	}
            
            // Re-enables scan refresh so the display tracks the nearest lock again. isOpenningLock
            // was already cleared in onOpened.
            mNeedRefresh = true;
            mImgButton.setImageResource(R.drawable.ic_open_lock);
            mImgCircle.setVisibility(View.INVISIBLE);
            mNotFindTip.setVisibility(View.GONE);
            mCancelButton.setVisibility(View.GONE); 
            mImgButton.setEnabled(true);
            mImgArea.setEnabled(false);
		} 
	};
	/**
	 * Created in onCreate or lazily in openLockTest. Carries mSuccessRunnable.
	 */
	private Handler mUnlockSuccessHandler;
	
	/**
	 * When false, scan results are ignored. openLockTest sets it false so the nearest lock cannot
	 * change mid-unlock.
	 */
	private boolean mNeedRefresh = true;
	/**
	 * True from openLockTest until success, failure reset or cancel. It blocks changeNearbyDevice
	 * and keeps the button disabled in RefreshHandler.
	 */
	private boolean isOpenningLock = false;
	/**
	 * True while the fast-service timer is waiting for a lock. It stops RefreshHandler from
	 * showing the not-found state during that wait.
	 */
	private boolean isFastOpenningLock = false;
	/**
	 * Recomputes the nearest matching lock and the number of matching locks in range, then asks
	 * RefreshHandler to redraw. It only runs while mNeedRefresh is true.
	 */
	private void refreshNearestDevice()
	{
		// process
		if(mNeedRefresh)
		{
			// Reset before recounting, so the count reflects only this scan pass.
			lockSize=0;
			/* get current scaned devices */
			List<M2MBLEDevice> serach_device = null;
			
			// get possible device list
			List<GetKeyResponse.KeyInfo> tmpAllKeyInfoList = MainActivity.getAllKeyUnhideList();
	    	// The key list gives the set of addresses; the scanner then picks the nearest device
	    	// within that set.
	    	List<String> deviceaddr_set = getDeviceAddrSet(tmpAllKeyInfoList);	
	        M2MBLEDevice nearest_device = M2MBLEController.getController().getScanner().getNearestDeviceInSet(deviceaddr_set);
	        // The full discovered list is used below only to count matches for lockSize.
	        serach_device = M2MBLEController.getController().getScanner().getDiscoveredDevices();
			
	        // found one, we post directly
	        if(nearest_device != null)
        	{
	        	for(GetKeyResponse.KeyInfo keyinfo: tmpAllKeyInfoList)
				{		    			
					// The device address is compared with the key's mLockUUID. The first matching
					// key wins when several keys share one lock.
					if (nearest_device.getAddress().equals(keyinfo.mLockUUID)) 
					{		    				
						mNearestKeyInfo = keyinfo;
						mNearestDeviceRssi = nearest_device.getRssi();
						
						// RefreshHandler reads the fields set just above, so they must be assigned
						// before the message is sent.
						mRefreshHandler.sendEmptyMessage(0);						
						break;
					}			
				}
        	}
	        
	        // -200 indicates that no device get
        	if(nearest_device == null || mNearestKeyInfo == null)
        	{
        		// Clears the key and uses -200 so RefreshHandler shows the not-found or idle
        		// state.
        		mNearestKeyInfo = null;
        		mNearestDeviceRssi = -200;
				mRefreshHandler.sendEmptyMessage(0);
        	}
        	
        	if(serach_device!=null)
			{
				for(GetKeyResponse.KeyInfo keyinfo: tmpAllKeyInfoList)
				{		    			
					for(M2MBLEDevice device: serach_device){
						if (device.getAddress().equals(keyinfo.mLockUUID)) 
						{
							// Counts each pair of matching key and device. Two keys for the same
							// discovered lock count twice. Two different discovered locks each
							// with one key give 2, which makes the lock button open the right
							// menu.
							lockSize++;
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Handles message 0 from refreshNearestDevice and redraws the nearby-device area.
	 */
	private Handler mRefreshHandler = new RefreshHandler(this);

	/**
	 * Static, holding the fragment only through a WeakReference, so queued messages do not keep
	 * the fragment alive.
	 */
	private static class RefreshHandler extends Handler
    {
    	WeakReference<FragmentPass> mControlActivityRef;
        
        RefreshHandler(FragmentPass activity)
        {
        	 mControlActivityRef = new WeakReference<FragmentPass>(activity);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            
            int deviceRssi;
            // The fragment whose fields and views are redrawn.
            FragmentPass mRef = mControlActivityRef.get();

            if(mRef.mNearestKeyInfo != null)
            {
                /* display nearby device scanned */
				mRef.mFindDeviceTip.setVisibility(View.VISIBLE);
				mRef.mFindDeviceTip.setText(mRef.getResources().getString(R.string.cn_fp_find_valid_device) + mRef.mNearestKeyInfo.mKeyTitle);
				// consider sign to positive numebr
				mRef.mFindDeviceRssi.setVisibility(View.VISIBLE);
				
				// Shifts RSSI by 100 to get a level. For example, -65 gives 35, which shows three
				// bars; -80 gives 20, two bars; -90 gives 10, one bar. The same mapping is in
				// updateRssiWidget.
				deviceRssi = mRef.mNearestDeviceRssi + 100;
				
				if(deviceRssi >= 30 && deviceRssi <= 110)
				{
					mRef.mFindDeviceRssi.setImageResource(R.drawable.ic_signal_3);
				}
				else if(deviceRssi >= 15 && deviceRssi < 30)
				{
					mRef.mFindDeviceRssi.setImageResource(R.drawable.ic_signal_2);
				}
				else
				{
					mRef.mFindDeviceRssi.setImageResource(R.drawable.ic_signal_1);
				}					

				mRef.mExpireTime.setVisibility(View.VISIBLE);
				// Status 1 means permanent validity. Status 2 shows the first 10 characters of the
				// end date, so that date string must have at least 10 characters. Other statuses
				// leave the previous text.
				if (mRef.mNearestKeyInfo.mAuthStatus == 1) 
				{
					mRef.mExpireTime.setText(R.string.cn_cka_permanent_valid);
				}
				else if (mRef.mNearestKeyInfo.mAuthStatus == 2) 
				{
					mRef.mExpireTime.setText(mRef.mNearestKeyInfo.mAuthDateEnd.substring(0, 10));
				}

                // While unlocking, the button stays disabled so a second unlock cannot start.
                if (mRef.isOpenningLock) 
				{
					mRef.mImgButton.setEnabled(false);
					mRef.mCancelButton.setVisibility(View.INVISIBLE);
				} 
				else 
				{
					mRef.mImgButton.setEnabled(true);
					mRef.mImgCircle.setVisibility(View.INVISIBLE);
					mRef.mCancelButton.setVisibility(View.GONE); 
				}					
				mRef.mNotFindTip.setVisibility(View.GONE);
            }
            else    // not found any nearby device/key given current circumstance
            {
            	// check for whether user signed into at least one community
            	if(MainActivity.getAllKeyUnhideList().size() == 0)
            	{
            		// A user with no keys gets an enabled button, which leads to the user screen
            		// through the click handler.
            		mRef.mFindDeviceTip.setVisibility(View.GONE);
	            	mRef.mFindDeviceRssi.setVisibility(View.GONE);
	            	mRef.mExpireTime.setVisibility(View.GONE);
					mRef.mImgButton.setEnabled(true);
	                mRef.mImgButton.setImageResource(R.drawable.ic_open_lock);
	                mRef.mImgCircle.setVisibility(View.INVISIBLE);
	                mRef.mNotFindTip.setVisibility(View.GONE);
	                mRef.mCancelButton.setVisibility(View.GONE);
            	}
            	else if(mRef.isOpenningLock || mRef.isFastOpenningLock)
            	{
            		/*do nothing here else*/
            	}
                else
                {
					// The user has keys but none are in range, so the button is disabled and the
					// not-found tip is shown.
					mRef.mFindDeviceTip.setVisibility(View.GONE);
	            	mRef.mFindDeviceRssi.setVisibility(View.GONE);
	            	mRef.mExpireTime.setVisibility(View.GONE);
					mRef.mImgButton.setEnabled(false);
	                mRef.mImgButton.setImageResource(R.drawable.ic_open_lock);
	                mRef.mImgCircle.setVisibility(View.INVISIBLE);
	                mRef.mNotFindTip.setVisibility(View.VISIBLE);
	                mRef.mNotFindTip.setText(R.string.cn_fp_notfind_valid_device);
	                mRef.mCancelButton.setVisibility(View.GONE);
                }
            }
        }
    };
    
    /**
     * Entry point for the fast-unlock service. It shows the connecting animation, then polls for a
     * nearby lock every 2000 ms and opens it, offers the right menu, or gives up.
     */
    public void fastServiceOpenLock()
    {
    	// Set before the UI work, so RefreshHandler leaves the waiting display alone from this
    	// point on.
    	isFastOpenningLock = true;
    	if(getActivity() != null && FragmentPass.this != null)
    	{
			getActivity().runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try 
							{
								if(GlobalParameter.UserId==null || GlobalParameter.LoginState != true)
					            {
									// A logged-out user is sent to the user screen. No timer is
									// started, and isFastOpenningLock stays set.
									mCallback.onUserImgClicked();
					            }
								else
								{
							    	mImgButton.setImageResource(R.drawable.ic_open_lock);
						            mImgButton.setEnabled(false);
						            
						    		// start the animation
						    		mImgCircle.setVisibility(View.VISIBLE);
						    		mImgCircle.startAnimation(mCircleRotateAnim);
						    		mNotFindTip.setVisibility(View.VISIBLE);
						            mCancelButton.setVisibility(View.INVISIBLE);	                
						            mCancelButton.setText(R.string.cn_cancel);
						    		mCancelButton.setBackgroundResource(R.drawable.shap_backgrd_button_red);	
						    		
						    		// The tick counter and timer are reset on every call. Each
						    		// call replaces the timer field.
						    		timeNum = 0;
						    		timer = new Timer();  
						                // Timer ticks at 0, 2000, 4000 ms and so on run on a timer
						                // thread. Each tick hops to the UI thread, because it
						                // touches views and fragment state.
						                timer.schedule(new TimerTask() {  
						                	
						            @Override  
						            public void run() {  
						            	try {
						            		if(getActivity() != null){
								            	getActivity().runOnUiThread(new Runnable() {														
													@Override
													public void run() {
														try 
														{
															// The first tick makes the count 1, so the count
															// reaches 5 at the tick 8 s after start, which gives
															// up.
															timeNum++;
															Log.d(TAG, "timer.schedule");
															// give up after more than 4 ticks
															if(timeNum>4){
																// Giving up cancels the timer and resets the UI
																// through cancelOperation.
																timer.cancel();
																cancelOperation();
																isFastOpenningLock = false;
															}else if(lockSize>1){
																mNotFindTip.setVisibility(View.GONE);
																// Several matching locks are in range, so the user
																// chooses. lockSize is cleared so the next poll
																// starts from a fresh count.
																mCallback.showRightMenu();
																timer.cancel();
																cancelOperation();
																isFastOpenningLock = false;
																lockSize=0;
															}else{
																// With no nearest lock yet, the timer keeps polling
																// on the next tick.
																if (mNearestKeyInfo != null) 
																{
																	mNotFindTip.setVisibility(View.GONE);
								                                	isFastOpenningLock = false;
																	// The flag is cleared before opening, so
																	// RefreshHandler treats the state as a normal
																	// unlock.
																	openLockTest(mNearestKeyInfo);
																	timer.cancel();													
																}
															}
														} 
														catch (Exception e) {
															e.printStackTrace();
														}
																												
													}
												});
						            		}
										} catch (Exception e) {
											e.printStackTrace();
										}  
						            }  						   
						        }, 0, 2000);		
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
		});
    		
    	}
	}
    
    //测试添加 开锁方法
	private void openLockTest(final GetKeyResponse.KeyInfo keyinfo){
		// Created here when onCreate skipped them because the user was logged out at that time.
		if(mUnlockFailedHandler == null) mUnlockFailedHandler = new Handler();
		if(mUnlockSuccessHandler == null) mUnlockSuccessHandler = new Handler();
	
		// Locks outside the own community set the current community and report the location before
		// unlocking.
		if(keyinfo.mCommunityUUID != null && !keyinfo.mCommunityUUID.equals("own_community_uuid")){
		LSTO.GetInstance().setCurrrntCommunityUUID(keyinfo.mCommunityUUID);
		MainActivity.sendLocstion(keyinfo);
		}
		
		// Stops scan refreshes, so the nearest lock and the display cannot change until success,
		// failure or cancel.
		isOpenningLock = true;
        mNeedRefresh = false;
        mImgButton.setImageResource(R.drawable.ic_open_lock);
        mImgButton.setEnabled(false);
        
		// start the animation
		mImgCircle.setVisibility(View.VISIBLE);
		mImgCircle.startAnimation(mCircleRotateAnim);
		mNotFindTip.setVisibility(View.GONE);
        mCancelButton.setVisibility(View.INVISIBLE);	                
        mCancelButton.setText(R.string.cn_cancel);
        mCancelImgButton.setVisibility(View.VISIBLE);
		mCancelButton.setBackgroundResource(R.drawable.shap_backgrd_button_red);
		
		// LockUtils performs the unlock and reports progress through these callbacks. Each of them
		// updates this fragment's views.
		LockUtils.unLock(keyinfo, new LockUtils.UnlockCallback() {
			
			@Override
			public void onFinished() {
				// Called when the unlock finishes. It only drops the connection if one is still
				// open.
				if (M2MBLEController.getController().isLockConnected()) 
				{
					M2MBLEController.getController().lockDisconnect();
				}
			}
			
			@Override
			public void onOpened() {
				mCancelImgButton.setVisibility(View.GONE);
				mImgButton.setImageResource(R.drawable.ic_open_success);
				mImgCircle.clearAnimation();                    		    			
				
				// Starts the fill from 0. The thread adds 10 every 100 ms while progress is at
				// most 100, so it stops at 110 after about 1.1 s. mSuccessRunnable later counts
				// down from there.
				progress = 0;
				mRoundProgressBar.setProgress(progress);
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						 while (progress <= 100) {
		          	        	progress = progress + 10;
		          	        	if(mRoundProgressBar != null)
		          	        	{
			          	        	mRoundProgressBar.setProgress(progress);
		          	        	}
					                
					            try
					            {
					                // enable this thread to sleep 100 milliseconds  
					                Thread.sleep(100);  
					            }
					            catch(InterruptedException e)
					            {
					                e.printStackTrace();  
					            }	  			                 
					            
					        }
					}
				}).start();
				
				// The spinner is hidden and the cancel button is relabelled as back, in green,
				// while it stays invisible.
				mImgCircle.setVisibility(View.GONE);
				mNotFindTip.setVisibility(View.GONE);
			    mCancelButton.setVisibility(View.INVISIBLE);
				mCancelButton.setText(R.string.cn_back);
				mCancelButton.setBackgroundResource(R.drawable.shap_backgrd_button_green); 
				mImgButton.setEnabled(false);
				// Enables the outer ring so a tap can leave the success state early through
				// cancelOperation.
				mImgArea.setEnabled(true);
				isOpenningLock = false;
				
				// Schedules the countdown and reset. cancelOperation removes it if the user leaves
				// early.
				mUnlockSuccessHandler.postDelayed(mSuccessRunnable, 6000);
				
				if (M2MBLEController.getController().isLockConnected()) 
				{
					M2MBLEController.getController().lockDisconnect();
				}	        			        

			}
			
			@Override
			public void onFailed() {
				// disconnect in any case
				if (M2MBLEController.getController().isLockConnected()) 
				{
					M2MBLEController.getController().lockDisconnect();
				}
				// Shows the failure icon and message. mFailedRunnable re-enables the button 2000
				// ms later.
				mImgButton.setEnabled(false);
				mImgButton.setImageResource(R.drawable.ic_open_failed);
	            mImgCircle.clearAnimation();                    		    			
	    		mImgCircle.setVisibility(View.GONE);   
	    		mCancelImgButton.setVisibility(View.GONE);
	    		mNotFindTip.setVisibility(View.VISIBLE);
	    		mNotFindTip.setText(R.string.cn_fp_unlock_failed);
	            mCancelButton.setVisibility(View.GONE);	

	            /* refresh can have failed 2 seconds later */
				mUnlockFailedHandler.postDelayed(mFailedRunnable, 2000);
			}
			
			@Override
			public void onCmdSent() {
				// Keeps the cancel button invisible and disables the lock button once the command
				// has been sent.
				mCancelButton.setVisibility(View.INVISIBLE);
				mCancelButton.setText(R.string.cn_cancel);	                
				mCancelButton.setBackgroundResource(R.drawable.shap_backgrd_button_red);
				mImgButton.setEnabled(false);


	        	// Only locks outside the own community are recorded in the unlock log.
	        	if(!keyinfo.mCommunityUUID.equals("own_community_uuid")){
	        		app.recordLog(mNearestKeyInfo, getActivity());
	        	}
			}
			
			@Override
			public void onBluetoothRequest() {
			}
		});
				
	}
	
    
    /* mechansim to give signal to refresh action */
    // cannot refresh in any other threads except UI thread
	public void changeNearbyDevice(GetKeyResponse.KeyInfo nearbyDevice, int nearbyDeviceRssi)
    {  	
		// Public entry for a lock chosen outside the scan, such as from the right menu. It is
		// refused while an unlock is running.
		if(isOpenningLock)
		{
			MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_ula_unlocking);
			return;
		}
		
		// Sets the chosen key directly. Unlike the button path, there is no login check and no
		// lockSize check.
		mNearestKeyInfo = nearbyDevice;
		

    	mFindDeviceTip.setVisibility(View.VISIBLE);
		mFindDeviceTip.setText(getResources().getString(R.string.cn_fp_find_valid_device) + nearbyDevice.mKeyTitle);
		// consider sign to positive numebr
		mFindDeviceRssi.setVisibility(View.VISIBLE);
		// Converts the given RSSI to a signal icon with the same thresholds as RefreshHandler.
		updateRssiWidget(nearbyDeviceRssi);					

		mExpireTime.setVisibility(View.VISIBLE);
		if(nearbyDevice.mAuthStatus == 1)
		{
			mExpireTime.setText(R.string.cn_cka_permanent_valid);
		}
		else if(nearbyDevice.mAuthStatus == 2)
		{	                	
			mExpireTime.setText(nearbyDevice.mAuthDateEnd.substring(0, 10));
		}
		
		// Clears any fill left on the round bar from a previous success.
		mRoundProgressBar.setProgress(0);
		mImgButton.setImageResource(R.drawable.ic_open_lock);

		mImgCircle.setVisibility(View.INVISIBLE);    
		mNotFindTip.setVisibility(View.GONE);
		mCancelButton.setVisibility(View.GONE);
		
		// The same community rule as the lock button: anything other than "own_community_uuid"
		// unlocks without the local lock lookup.
		if(!mNearestKeyInfo.mCommunityUUID.equals("own_community_uuid")){//非自有社区门锁
			openLockTest(mNearestKeyInfo);
			return;
		}
		
		/* start the connect procedure */
		List<SLock> slocklist = CBL.GetInstance().GetLockList();
		mNearestSLock = null;
		// A null lock list leaves mNearestSLock null and ends in the not-found toast below. The
		// button path shows no toast in that case.
		if(slocklist != null)
		for(SLock slock: slocklist)
		{
			if (slock.mLockID.equals(mNearestKeyInfo.mLockUUID)) 
			{
				mNearestSLock = slock;
				break;
			}
		}
		// The same key-type rules as the button: mUsermKey 1 opens directly, key type 1 needs
		// network, and any other type opens.
		if(mNearestSLock != null)
		{
			// not mkey, open directly
			if(mNearestSLock.mUsermKey == 1)
			{          
				openLockTest(mNearestKeyInfo);
				return;
			}
			
			int mkey_type = CBL.GetInstance().GetMKeyOnline(mNearestSLock.mUsermKey, mNearestSLock.mLockID);
			
			if(mkey_type == 1)
			{
				if(NetWork.isNetworkAvailable(getActivity()) == true)
				{
					openLockTest(mNearestKeyInfo);
				}
				else
				{
					MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fp_mkey_request_network);
				}
			}
			else
			{          
				openLockTest(mNearestKeyInfo);
			}
		}
		else
		{
			Log.d(TAG, "not get this slock!");
	        MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fp_no_this_mkey);
		}
    }
	
    /**
     * Maps RSSI plus 100 to three levels: 30 to 110 gives three bars, 15 to 29 gives two, and
     * anything else gives one. For example, -75 gives 25, which shows two bars.
     */
    private void updateRssiWidget(int devicerssi)
    {
    	int deviceRssi = devicerssi + 100;
		if(deviceRssi >= 30 && deviceRssi <= 110)
		{
			mFindDeviceRssi.setImageResource(R.drawable.ic_signal_3);
		}
		else if(deviceRssi >= 15 && deviceRssi < 30)
		{
			mFindDeviceRssi.setImageResource(R.drawable.ic_signal_2);
		}
		else
		{
			mFindDeviceRssi.setImageResource(R.drawable.ic_signal_1);
		}
    }
 
    /**
     * Collects each key's mLockUUID in list order. Duplicates are kept, and the scanner uses the
     * list as its address filter.
     */
    private List<String> getDeviceAddrSet(List<GetKeyResponse.KeyInfo> allKeyInfoList)
	{
    	List<String> deviceaddr_set = new ArrayList<String>();
    	
    	for(GetKeyResponse.KeyInfo keyinfo: allKeyInfoList)
    	{
    		deviceaddr_set.add(keyinfo.mLockUUID);
    	}
    	
    	return deviceaddr_set;
	}
	
    /**
     * Lets callers show or hide the badge directly. A logged-out user always has it hidden.
     */
    public void setUserImgBadge(boolean isShowing)
    {
    	if(GlobalParameter.UserId==null || GlobalParameter.LoginState != true)
        {
        	mUserImgBadge.hide();
        }
    	else{
    		if(isShowing==true)
        		mUserImgBadge.show();
        	else
        		mUserImgBadge.hide();
    	}
    }
    
    /**
     * Shows the badge when the current user has at least one unread stored push message that does
     * not carry notifyType "3". It needs GlobalParameter.dbmgr to be set.
     */
    public void setUserImgBadge()
    {
    	if(GlobalParameter.UserId==null || GlobalParameter.LoginState != true)
        {
        	mUserImgBadge.hide();
        }
    	else
    	{
    		boolean showBadge = false;
    		List<STOData.JPushMessageInfo> msglist = GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId);
    		for(STOData.JPushMessageInfo message:msglist)
    		{
    			// messages with notifyType "3" never show the badge
    			boolean isNew = true;
    			if(message.extra != null)
    			{
    				// The extra field holds a serialized map. Only its notifyType entry is
    				// checked.
    				HashMap<String, String> map  = SerializableInterface.deserialize(message.extra);
    				if(map.containsKey("notifyType"))
    				{
    					if(map.get("notifyType").equals("3"))
    					{
    						isNew = false;
    					}
    				}
    			}
    			
    			// For example, an unread message with notifyType "3" is skipped, and the next
    			// unread message without it shows the badge. The loop stops at the first such
    			// message.
    			if(message.haveread == 0 && isNew){
    	    		showBadge = true;
    	    		break;
    	    	}
    		}
    		
    		if(showBadge){
              mUserImgBadge.show();
    		}
    		else
    		{
    			mUserImgBadge.hide();
    		}
    	}
    }
   
    /**
     * Lets the host activity abort an unlock in progress when it pauses.
     */
    public void mainOnPause() {
    	if(isOpenningLock) {
    		cancelOperation();
    	}
    	
    }
    
    /* report an advertisement click to the server */
    private void sendClickAd(String ad_id)
    {
    	// Reports an ad click to the server only when the network is available, the user is logged
    	// in and the ad id is non-null. Otherwise it logs or returns silently.
    	if(NetWork.isNetworkAvailable(getActivity()) != true)
    	{
    		Log.e(TAG, "sendClickAd failed because Network not available!");
    		return;
    	}
    	
    	if(GlobalParameter.UserId==null || GlobalParameter.LoginState != true)
    	{
    		return;
    	}
    	
    	if(ad_id == null)
    	{
    		Log.e(TAG, "sendClickAd failed because ad_id is null");
    		return;
    	}
    	
    	// The request carries the user id and ad id. The result is only logged and never shown to
    	// the user.
    	CilckAdRequest mCilckAdRequest = new CilckAdRequest(GlobalParameter.UserId, ad_id);
    	AsyncTaskManager.sendServerApiRequest(mCilckAdRequest, new AsyncTaskCallback()
    	{
			@Override
			public void onResponse(ResponseBase resp)
			{
				// A null response means no response arrived. It is logged and dropped.
				if(resp == null)
				{
					Log.e(TAG, "sendClickAd failed to get response");
					return;
				}
				
				CilckAdResponse response = (CilckAdResponse) resp;
				if(response.getIsSuccess())
				{
					Log.d(TAG, "sendClickAd success to get response");
				}
			}
    	});
    }
    
    
    /*******************************************************************
     * jpush message receiver
     ******************************************************************/
    private MessageReceiver jpushMsgReceiver;
	/**
	 * Filter holding the push-message action and ACT_FAST_SERVICE, built in onCreate.
	 */
	private IntentFilter jpushMsgFilter;  
	
    /**
     * Tick counter for the fast-service timer. It is touched only on the UI thread.
     */
    private int timeNum;
    private class MessageReceiver extends BroadcastReceiver
	{
    	public MessageReceiver() 
		{
			super();
		}
    	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// may called from another thread and cause exception...
			if (getActivity() == null) 
			{
				return;
			}
			
			if(FragmentPass.this == null)
			{
				return;
			}
			
			try 
			{  
				// Any new push message shows the badge. setUserImgBadge() recomputes it from
				// stored messages later.
				if("jpush_message_received_action".equals(intent.getAction()))
	    		{
		    		mUserImgBadge.show();
	    		}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
    /**
     * The timer from the latest fastServiceOpenLock call. Its ticks cancel it once they finish.
     */
    private Timer timer;
    /**
     * The number of matching key and device pairs in range from the last refresh. A value above 1
     * sends the user to the right menu.
     */
    private int lockSize;
    
    /**
     * Builds and shows the add/manage menu. Its four buttons share mOnClickListener, which closes
     * the popup and starts the chosen activity.
     */
    @SuppressLint({ "InflateParams", "RtlHardcoded" })
	private void showPopWindow() {  
		//设置contentView  
		LayoutInflater layoutInflater   
			= (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        // Inflated with a null parent, since the popup window provides its own container.
        View contentview = layoutInflater.inflate(R.layout.pop_pass_add, null); 
        // 激活点击事件
        contentview.setFocusable(true); // 这个很重要
        contentview.setFocusableInTouchMode(true);
        
        Button addLock = (Button) contentview.findViewById(R.id.pass_add_lock);
        Button addAccess = (Button) contentview.findViewById(R.id.pass_add_access);
        Button keyManage = (Button) contentview.findViewById(R.id.pass_key_manage);
        Button visitorManage = (Button) contentview.findViewById(R.id.pass_visitor_manage);
        
        addLock.setOnClickListener(mOnClickListener);
        addAccess.setOnClickListener(mOnClickListener);
        keyManage.setOnClickListener(mOnClickListener);
        visitorManage.setOnClickListener(mOnClickListener);
        
        // The popup is focusable so the content view receives the back key handled below.
        popupWindow = new PopupWindow(contentview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        popupWindow.setFocusable(true);  
        popupWindow.setOutsideTouchable(true);
        // A transparent background together with outside touchability lets a tap outside the popup
        // close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        
		// The back key closes the popup and consumes the event. Other keys pass through.
		contentview.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				//按返回键PopupWindow消失
				boolean flag = false;
				
				// 按下返回键 同时popupWindow是打开的
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					flag = true;
				}
				return flag;
			}
		});
        
		// Anchored to the top right of the title bar. The offsets of 20 dp and 70 dp are converted
		// to pixels for the current screen density.
		popupWindow.showAtLocation(passTitleBar, Gravity.RIGHT | Gravity.TOP, dip2px(getActivity().getApplicationContext(), 20f),
				 dip2px(getActivity().getApplicationContext(), 70f));
	}  
    
	/**
	 * Safe to call before the popup was ever created, or after it has closed.
	 */
	private void dismissPopWindow() {
		if(popupWindow!=null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * False when the popup was never created or is already closed.
	 */
	private boolean isPopWindowShowing() {
		boolean flag = false;
		
		if(popupWindow!=null && popupWindow.isShowing()) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Converts dp to pixels, rounding to the nearest pixel. For example, at density 2.0, 20 dp
	 * gives 40.5, truncated to 40; at density 1.5, 70 dp gives 105.5, truncated to 105.
	 */
	private int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
