// Stand-in for the Yoosee P2P camera SDK's com.p2p.core.BaseMonitorActivity (not to be had here):
// the activity base a live-view page extends. It links the page to P2PHandler, wires the view's
// tap and tells the page when it goes to the back or the front.
package com.p2p.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class BaseMonitorActivity extends Activity {
    protected String contactId;
    protected P2PView pView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        P2PHandler.getInstance().attach(getApplicationContext());
    }

    /** Binds pView (set by the page first) to the call; type is the SDK's picture layout. */
    protected void initP2PView(int type) {
        if (pView != null) {
            P2PHandler.getInstance().setView(pView);
            pView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onP2PViewSingleTap();
                }
            });
        }
    }

    protected void setMute(boolean mute) {
        P2PHandler.getInstance().setMute(mute);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onGoFront();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onGoBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        onExit();
    }

    protected abstract void onP2PViewSingleTap();

    protected abstract void onCaptureScreenResult(boolean isSuccess, int prePoint);

    protected abstract void onGoBack();

    protected abstract void onGoFront();

    protected abstract void onExit();

    public abstract int getActivityInfo_2();
}
