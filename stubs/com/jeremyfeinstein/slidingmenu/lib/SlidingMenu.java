// Stand-in for the SlidingMenu library's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (not to
// be had here). A small working sliding menu: it holds the activity's content above a left menu
// and a secondary (right) menu. Opening a menu moves the content aside, leaving the behind offset
// of it in view; a horizontal swipe opens or closes a menu when the touch mode allows it, and a
// tap on the moved content closes the menu. The moves are not animated, so the open/close and
// opened/closed listeners fire one after the other.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private int mBehindOffset;
    private int mShowing = SHOWING_CONTENT;
    private Drawable mSecondaryShadow;

    private OnOpenListener mOpenListener;
    private OnOpenListener mSecondaryOpenListener;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;
    private OnClosedListener mClosedListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        addView(mMenu);
        addView(mSecondaryMenu);
        addView(mContent);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        updateVisibility();
    }

    public void setMode(int mode) {
        // Any value is stored without a check, unlike the library, which throws
        // IllegalStateException for a mode other than LEFT, RIGHT or LEFT_RIGHT. Here an unknown
        // mode only leaves the secondary menu out of reach, since showSecondaryMenu and swipe open
        // it just for LEFT_RIGHT or RIGHT.
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        // Any value is stored without a check, unlike the library, which throws
        // IllegalStateException for a mode other than TOUCHMODE_FULLSCREEN, TOUCHMODE_MARGIN or
        // TOUCHMODE_NONE. In this stub every value but TOUCHMODE_NONE acts as full screen.
        mTouchModeAbove = touchMode;
    }

    /** The part of the content left in view while a menu is open. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** Moves the activity's content into this menu and puts the menu in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, and the content view's children are always moved as for
        // SLIDING_CONTENT. The library moves the window's decor view instead for SLIDING_WINDOW.
        // The library also throws IllegalStateException when the menu already has a parent, a
        // check this stub lacks.
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        while (contentParent.getChildCount() > 0) {
            View child = contentParent.getChildAt(0);
            contentParent.removeViewAt(0);
            mContent.addView(child);
        }
        contentParent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mMenu, true);
    }

    public void setSecondaryMenu(int layoutRes) {
        mSecondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mSecondaryMenu, true);
    }

    public void setSecondaryShadowDrawable(int resId) {
        mSecondaryShadow = getResources().getDrawable(resId, getContext().getTheme());
        invalidate();
    }

    /** Opens the left menu when the content shows, else shows the content. */
    public void toggle() {
        if (mShowing == SHOWING_CONTENT) {
            show(SHOWING_MENU);
        } else {
            show(SHOWING_CONTENT);
        }
    }

    public void showSecondaryMenu() {
        if (mMode == LEFT_RIGHT || mMode == RIGHT) {
            show(SHOWING_SECONDARY);
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        mSecondaryOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    private void show(int which) {
        if (which == mShowing) {
            return;
        }
        if (mShowing != SHOWING_CONTENT) {
            if (mCloseListener != null) mCloseListener.onClose();
            mShowing = SHOWING_CONTENT;
            updateVisibility();
            if (mClosedListener != null) mClosedListener.onClosed();
        }
        if (which != SHOWING_CONTENT) {
            OnOpenListener open = which == SHOWING_MENU ? mOpenListener : mSecondaryOpenListener;
            if (open != null) open.onOpen();
            mShowing = which;
            updateVisibility();
            if (mOpenedListener != null) mOpenedListener.onOpened();
        }
    }

    private void updateVisibility() {
        mMenu.setVisibility(mShowing == SHOWING_MENU ? VISIBLE : INVISIBLE);
        mSecondaryMenu.setVisibility(mShowing == SHOWING_SECONDARY ? VISIBLE : INVISIBLE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int menuWidth = Math.max(0, width - mBehindOffset);
        int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
        mSecondaryMenu.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
        mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = mMenu.getMeasuredWidth();
        mMenu.layout(0, 0, menuWidth, height);
        mSecondaryMenu.layout(width - menuWidth, 0, width, height);
        int shift = mShowing == SHOWING_MENU ? menuWidth : mShowing == SHOWING_SECONDARY ? -menuWidth : 0;
        mContent.layout(shift, 0, shift + width, height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mShowing == SHOWING_SECONDARY && mSecondaryShadow != null
                && mSecondaryShadow.getIntrinsicWidth() > 0) {
            int left = mSecondaryMenu.getLeft();
            mSecondaryShadow.setBounds(left - mSecondaryShadow.getIntrinsicWidth(), 0, left, getHeight());
            mSecondaryShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                // A touch on the moved content closes the open menu.
                return mShowing != SHOWING_CONTENT && onContent(ev.getX());
            case MotionEvent.ACTION_MOVE:
                if (mTouchModeAbove != TOUCHMODE_NONE || mShowing != SHOWING_CONTENT) {
                    float dx = Math.abs(ev.getX() - mDownX);
                    float dy = Math.abs(ev.getY() - mDownY);
                    mDragging = dx > mTouchSlop && dx > dy;
                }
                return mDragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && (mTouchModeAbove != TOUCHMODE_NONE || mShowing != SHOWING_CONTENT)) {
                    mDragging = Math.abs(ev.getX() - mDownX) > mTouchSlop;
                }
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - mDownX;
                if (mDragging) {
                    swipe(dx);
                } else if (mShowing != SHOWING_CONTENT) {
                    show(SHOWING_CONTENT);
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    /** A swipe to the right opens the left menu or closes the secondary one; to the left the opposite. */
    private void swipe(float dx) {
        if (dx > 0) {
            show(mShowing == SHOWING_SECONDARY ? SHOWING_CONTENT : SHOWING_MENU);
        } else if (mShowing == SHOWING_MENU) {
            show(SHOWING_CONTENT);
        } else if (mMode == LEFT_RIGHT || mMode == RIGHT) {
            show(SHOWING_SECONDARY);
        }
    }

    private boolean onContent(float x) {
        return x >= mContent.getLeft() && x < mContent.getRight();
    }
}
