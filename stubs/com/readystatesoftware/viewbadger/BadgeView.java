// Stand-in for the android-viewbadger library's com.readystatesoftware.viewbadger.BadgeView (not
// to be had here): a small red TextView shown over a corner of a target view. The target is put
// in a FrameLayout that takes its place (same index and layout parameters) in its parent; the
// badge lies in that frame above it. Positions: 1 top left, 2 top right, 3 bottom left,
// 4 bottom right, 5 centre.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
    private final View mTarget;
    private FrameLayout mFrame;
    private int mPosition = 2;

    public BadgeView(Context context, View target) {
        super(context);
        mTarget = target;
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // The badge here is a plain red oval with no padding or margin, unlike the library, whose
        // default badge is a rounded rectangle set a few pixels in from the target's edge.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        setBackground(dot);
        setVisibility(GONE);
        wrapTarget(context);
    }

    public void setBadgePosition(int position) {
        mPosition = position;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp != null) {
            lp.gravity = gravity();
            setLayoutParams(lp);
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void wrapTarget(Context context) {
        if (mTarget == null || !(mTarget.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) mTarget.getParent();
        int index = parent.indexOfChild(mTarget);
        ViewGroup.LayoutParams targetParams = mTarget.getLayoutParams();
        parent.removeView(mTarget);
        mFrame = new FrameLayout(context);
        parent.addView(mFrame, index, targetParams);
        mFrame.addView(mTarget, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFrame.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity()));
    }

    private int gravity() {
        switch (mPosition) {
            case 1: return Gravity.TOP | Gravity.LEFT;
            case 3: return Gravity.BOTTOM | Gravity.LEFT;
            case 4: return Gravity.BOTTOM | Gravity.RIGHT;
            case 5: return Gravity.CENTER;
            default: return Gravity.TOP | Gravity.RIGHT;
        }
    }
}
