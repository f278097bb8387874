// Stand-in for the Yoosee P2P camera SDK's com.p2p.core.P2PView (not to be had here): the view the
// live picture is drawn in. There is no picture here; it shows a dark panel while a call is up.
package com.p2p.core;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class P2PView extends View {
    public P2PView(Context context) {
        super(context);
    }

    public P2PView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setPlaying(boolean playing) {
        setBackgroundColor(playing ? Color.DKGRAY : Color.BLACK);
    }
}
