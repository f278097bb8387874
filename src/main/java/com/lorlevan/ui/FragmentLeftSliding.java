/*
 * Drives the left sliding menu from shared static state: GlobalParameter supplies the login
 * fields, user name and message database, and Utils.city supplies the city for the weather line.
 * onCreateView inflates and wires the layout once, with a single click listener for every entry.
 * Each onResume refreshes the panels that depend on login, the account name and the message badge,
 * then listens for location broadcasts until onPause. Weather requests run in the background and
 * update the view from their callback, so nothing waits on the network.
 */
package com.lorlevan.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlevan.api.GetWeatherRequest;
import com.lorlevan.api.ResponseBase;
import com.lorlevan.app.R;
import com.lorlevan.bgtask.AsyncTaskManager;
import com.lorlevan.callback.AsyncTaskCallback;
import com.lorlevan.db.STOData;
import com.lorlevan.location.Utils;
import com.lorlevan.utils.GlobalParameter;
import com.lorlevan.utils.MsgBoxUtil;
import com.lorlevan.utils.SerializableInterface;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;
import java.util.List;

/**
 * Left menu: login and register for a logged-out user; the account, my keys, messages (with a
 * badge while unread ones wait), visitors and my devices for a logged-in one; settings; the weather
 * of the city the location found. Entries other than login and register send a logged-out user to
 * the login screen.
 */
public class FragmentLeftSliding extends Fragment {
    /**
     * The inflated layout is kept across onCreateView calls, so views are looked up and listeners
     * attached only once per fragment instance.
     */
    private View mFragView;
    private LinearLayout mNotLogged;
    private LinearLayout mHsLogged;
    private TextView mAccountId;
    private BadgeView mMsgBadge;
    /**
     * Rewritten by every setMsgBadge call and false until the first one, so it only reflects the
     * last database check.
     */
    private boolean mMsgBadgeShow = false;
    private LinearLayout mWeather;
    private TextView mWeatherCity;
    private TextView mWeatherWeather;

    /** A location fix ("com.location") names the city whose weather is shown. */
    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are ignored; getWeather reads the city from Utils.city
            // itself, so the receiver only triggers a refresh.
            getWeather();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks that arrive while the fragment is detached are dropped, because every branch
            // needs the activity to build its Intent.
            if (getActivity() == null) {
                return;
            }
            // Logged in needs both a user id and the login flag; either one alone counts as logged
            // out.
            boolean loggedIn = GlobalParameter.UserId != null && GlobalParameter.LoginState;
            // Login and register are handled first so they work without a session; every other id
            // falls through to the login check below.
            switch (v.getId()) {
                case R.id.fragmeLogin:
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                case R.id.fragmeRegister:
                    startActivity(new Intent(getActivity(), RegisterActivity.class));
                    return;
                default:
                    break;
            }
            // A logged-out tap on any other entry shows a toast and opens the login screen instead
            // of the chosen page.
            if (!loggedIn) {
                MsgBoxUtil.ShowCustomToast(getActivity(), R.string.cn_fls_please_login);
                startActivity(new Intent(getActivity(), LoginActivity.class));
                return;
            }
            switch (v.getId()) {
                case R.id.fragmeKeys:
                    startActivity(new Intent(getActivity(), KeyManageActivity.class));
                    break;
                case R.id.fragmeMessage:
                    startActivity(new Intent(getActivity(), MessageOfKeyStateActivity.class));
                    break;
                case R.id.fragmeVisitors:
                    startActivity(new Intent(getActivity(), VisitorManageActivity.class));
                    break;
                case R.id.fragmeDevices:
                    // no community extras: the list shows the user's own devices
                    startActivity(new Intent(getActivity(), CommunityKeysListActivity.class));
                    break;
                case R.id.fragmeSettings:
                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mFragView == null) {
            mFragView = inflater.inflate(R.layout.fragment_leftsliding, container, false);
            mNotLogged = (LinearLayout) mFragView.findViewById(R.id.fragmeNotLogged);
            mHsLogged = (LinearLayout) mFragView.findViewById(R.id.fragmeHsLogged);
            mAccountId = (TextView) mFragView.findViewById(R.id.fragmeAccountId);
            // Kept in a local because the badge is anchored to this view further down.
            TextView message = (TextView) mFragView.findViewById(R.id.fragmeMessage);
            mWeather = (LinearLayout) mFragView.findViewById(R.id.fragmeWeather);
            mWeatherCity = (TextView) mFragView.findViewById(R.id.fragmeWeatherCity);
            mWeatherWeather = (TextView) mFragView.findViewById(R.id.fragmeWeatherWeather);

            ((Button) mFragView.findViewById(R.id.fragmeLogin)).setOnClickListener(mOnClickListener);
            ((Button) mFragView.findViewById(R.id.fragmeRegister)).setOnClickListener(mOnClickListener);
            mFragView.findViewById(R.id.fragmeKeys).setOnClickListener(mOnClickListener);
            message.setOnClickListener(mOnClickListener);
            mFragView.findViewById(R.id.fragmeVisitors).setOnClickListener(mOnClickListener);
            mFragView.findViewById(R.id.fragmeDevices).setOnClickListener(mOnClickListener);
            mFragView.findViewById(R.id.fragmeSettings).setOnClickListener(mOnClickListener);

            // Built after the listeners are set; setMsgBadge checks it for null, so a call before
            // this point only updates the flag.
            mMsgBadge = new BadgeView(getActivity(), message);
            mMsgBadge.setBadgePosition(2);
            mMsgBadge.setHeight(20);
            mMsgBadge.setWidth(20);
        }
        return mFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so coming back from login or logout swaps the two panels
        // without rebuilding the view.
        boolean loggedIn = GlobalParameter.UserId != null && GlobalParameter.LoginState;
        mNotLogged.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        mHsLogged.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        // Until the user name is known, a placeholder string stands in for it.
        if (GlobalParameter.UserName != null) {
            mAccountId.setText(GlobalParameter.UserName);
        } else {
            mAccountId.setText(R.string.cn_fls_obtaining_userinfo);
        }
        // Recomputed on resume so messages read on another screen clear the badge on return.
        setMsgBadge();
        // Paired with unregisterReceiver in onPause; the two calls must stay balanced, and
        // location broadcasts only refresh the weather while the menu is resumed.
        getActivity().registerReceiver(mLocationReceiver, new IntentFilter("com.location"));
        // Also requested directly, so a city found before this resume is shown without waiting for
        // the next broadcast.
        getWeather();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mLocationReceiver);
    }

    private void getWeather() {
        final String city = Utils.city;
        // With no city yet, no request is sent and the weather panel keeps its current visibility.
        if (city == null || city.isEmpty()) {
            return;
        }
        // city is captured as a final local, so the name shown always belongs to the request that
        // produced the reply, even if Utils.city changes in the meantime.
        AsyncTaskManager.sendServerApiRequest(new GetWeatherRequest(city), new AsyncTaskCallback() {
            @Override
            public void onResponse(ResponseBase resp) {
                // the reply's data is the weather as text; no reply keeps the last one shown
                if (resp != null && resp.getIsSuccess() && mWeather != null) {
                    mWeatherCity.setText(city);
                    mWeatherWeather.setText(resp.getData());
                    mWeather.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /** Whether the messages badge shows; MainActivity copies it to the user image when the menu closes. */
    public boolean getMsgBadgeShow() {
        return mMsgBadgeShow;
    }

    /**
     * Shows the messages badge when the logged-in user has an unread message that counts; as on
     * the unlock page's user image, messages with notifyType "3" never count.
     */
    public void setMsgBadge() {
        // Reset before the scan, so a logout, a missing database or an empty table all leave the
        // badge hidden.
        mMsgBadgeShow = false;
        if (GlobalParameter.UserId != null && GlobalParameter.LoginState && GlobalParameter.dbmgr != null) {
            List<STOData.JPushMessageInfo> msglist = GlobalParameter.dbmgr.queryJPushMessageTable(GlobalParameter.UserId);
            for (STOData.JPushMessageInfo message : msglist) {
                boolean isNew = true;
                if (message.extra != null) {
                    // extra holds a serialized map, and only its notifyType entry is read; a
                    // message with no extra counts as new.
                    HashMap<String, String> map = SerializableInterface.deserialize(message.extra);
                    isNew = !"3".equals(map.get("notifyType"));
                }
                // Example: an unread message (haveread 0) with notifyType "3" is skipped, while
                // one with notifyType "1" or with no extra turns the badge on and ends the loop.
                if (message.haveread == 0 && isNew) {
                    mMsgBadgeShow = true;
                    break;
                }
            }
        }
        if (mMsgBadge != null) {
            if (mMsgBadgeShow) {
                mMsgBadge.show();
            } else {
                mMsgBadge.hide();
            }
        }
    }
}
