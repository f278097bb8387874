/*
 * Account sync settings screen that shows the bound phone number and lets the user open the
 * rebind-phone and change-password screens, start a sync spin animation and flip a Wi-Fi-only
 * switch. One shared click listener dispatches by view id. The rebind screen's reply comes back
 * through onActivityResult, which updates the shown number. The switch state lives only in a field
 * and is mirrored by the switch icon.
 */
package com.lorlevan.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlevan.app.R;
import com.lorlevan.utils.MsgBoxUtil;

public class AccountSyncActivity extends Activity {
	private RelativeLayout mModifyPhoneRl;
	private RelativeLayout mModifyPwdRl;
	private ImageView mSyncImmediateImg;
	private ImageView mSyncOnlyWifiSwither;
	private Animation mAnim;
	private ImageView mBack;
	private TextView mPhoneNum;
	private String strPhonenum;
	/**
	 * True means the switch shows ic_on; onCreate sets it and each switch tap inverts it, with the
	 * icon changed in the same branch so the two stay in step.
	 */
	private boolean synconlywify = false;
	
	/**
	 * Must run after setContentView, since findViewById searches the inflated layout; the five
	 * clickable views all share mOnClickListener.
	 */
	private void widgetInit(){
		mBack = (ImageView)findViewById(R.id.syncBack);
		mModifyPhoneRl = (RelativeLayout)findViewById(R.id.syncModifyPhone);
		mModifyPwdRl = (RelativeLayout)findViewById(R.id.syncModifyPwd);
		mSyncImmediateImg = (ImageView)findViewById(R.id.syncImmediatelyImg);
		mSyncOnlyWifiSwither = (ImageView)findViewById(R.id.syncOnlyWifiSwitcher);
		mPhoneNum = (TextView)findViewById(R.id.syncModifyPhoneNum);
		
		mBack.setOnClickListener(mOnClickListener);
		mModifyPhoneRl.setOnClickListener(mOnClickListener);
		mModifyPwdRl.setOnClickListener(mOnClickListener);
		mSyncImmediateImg.setOnClickListener(mOnClickListener);
		mSyncOnlyWifiSwither.setOnClickListener(mOnClickListener);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountsync);
		widgetInit();
		// The state and number are set here before the view is drawn, so the first frame already
		// shows the number and the matching switch icon.
		synconlywify = true;
		strPhonenum = "13800000000";
		if(strPhonenum != null)
			mPhoneNum.setText(strPhonenum);
		if(synconlywify){
			mSyncOnlyWifiSwither.setImageResource(R.drawable.ic_on);
		}
		else{
			mSyncOnlyWifiSwither.setImageResource(R.drawable.ic_off);
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.syncBack:
				onBackPressed();
				break;
			case R.id.syncModifyPhone:
				Intent intent = new Intent(AccountSyncActivity.this,RebindPhoneActivity.class);
				// Request code 70 is the value onActivityResult checks to recognise the rebind
				// reply.
				AccountSyncActivity.this.startActivityForResult(intent, 70);
				break;
			case R.id.syncModifyPwd:
				startActivity(new Intent(AccountSyncActivity.this,ModifyAccountPwdActivity.class));
				break;
			case R.id.syncImmediatelyImg:
				startAnimation();
				MsgBoxUtil.ShowCustomToast(AccountSyncActivity.this, "立即同步。。。");
				break;
			case R.id.syncOnlyWifiSwitcher:
				// Each tap inverts the flag, e.g. true becomes false and the icon becomes ic_off.
				if(synconlywify){
					synconlywify = false;
					mSyncOnlyWifiSwither.setImageResource(R.drawable.ic_off);
				}
				else{
					synconlywify = true;
					mSyncOnlyWifiSwither.setImageResource(R.drawable.ic_on);
				}
				
				break;
				default:
					break;				
			}
		}
	};
	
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 70: rebind phone request, 71: new phone number returned
		if (requestCode == 70){
			if(resultCode == 71){
              Bundle bun = data.getExtras();
              String strNewPhone_bind = bun.getString("rebind_new_phonenum");
              if( !strNewPhone_bind.isEmpty()){
            	  strPhonenum = strNewPhone_bind;
  				  mPhoneNum.setText(strNewPhone_bind);
              }
			}
		}
	} 
	
	private void initAnimation(){
		mAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
		LinearInterpolator lin = new LinearInterpolator();
        mAnim.setInterpolator(lin);
	}
	
	/**
	 * The animation is loaded on the first tap and reused for later taps; the linear interpolator
	 * keeps the spin at a constant speed.
	 */
	private void startAnimation(){
		if(mAnim == null)
			initAnimation();
		mSyncImmediateImg.startAnimation(mAnim);
	}
	
}
