/*
 * Draws a 3x3 grid of cells that the user joins by dragging, and records the touched cells as an
 * ordered list of indices 0 to 8. Touch events move the view from idle to drawing on a press near
 * a cell, add each newly reached cell while moving, and enter a finishing state on release. During
 * finishing, cells are drawn as right or wrong by comparing the list with an optional expected
 * pattern. A background thread then waits mHoverTime seconds, returns the view to idle, and posts
 * the callback with the pattern to the UI thread. The callback must be set before any pattern is
 * finished.
 */
package com.lorlevan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorlevan.app.R;

import java.util.ArrayList;
import java.util.List;

public class LockPatternView extends View {
    private Bitmap mDeselectedHolo;
    private Bitmap mSelectedHolo;
    private Bitmap mRightHolo;
    private Bitmap mWrongHolo;
    /**
     * Cell indices in the order they were caught; a cell is never added twice, and each new press
     * starts a fresh list.
     */
    private List<Integer> mPattern;

    /**
     * Expected pattern used only for colouring; while it is null, every finished pattern is drawn
     * as right.
     */
    private List<Integer> mRightPattern;

    private int mState = STATE_IDLE;

    private PatternCallback mPatternCallback;
    /**
     * Latest touch coordinates, the free end of the line drawn while still dragging.
     */
    private float mTouchingX, mTouchingY;

    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAWING = 1;
    private static final int STATE_FINISHING = 2;

    private static int mStroke = 3;

    /**
     * Catch radii are fractions of half a cell width: with a 300px-wide view a cell is 100px, so a
     * press must land within 50px of a centre, and a move within 25px.
     */
    private static double mFirstCatchRadius = 1.0;
    private static double mCatchRadius = 0.5;
    /**
     * Delay in seconds between release and reset, so 0.05 gives a 50 ms sleep.
     */
    private static double mHoverTime = 0.05;

    public LockPatternView(Context context) {
        super(context);
        init();
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LockPatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called by every constructor; it creates the empty pattern list and decodes the four cell
     * bitmaps once.
     */
    public void init() {
        mPattern = new ArrayList<Integer>();
        mDeselectedHolo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_lockpattern_deselected);
        mSelectedHolo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_lockpattern_selected);
        mRightHolo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_lockpattern_right);
        mWrongHolo = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_lockpattern_wrong);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // ping xian
        if (mState != STATE_IDLE && mPattern != null && !mPattern.isEmpty()) {
            Paint linePaint = new Paint();
            linePaint.setColor(getResources().getColor(R.color.lineColor_blue));
            linePaint.setStrokeWidth(mStroke);
            // Joins consecutive cells in order; cell i sits in column i % 3 and row i / 3, so cell
            // 5 is centred at 2.5 and 1.5 cell widths.
            for (int i = 1; i < mPattern.size(); i++) {
                drawLine(canvas, mPattern.get(i - 1), mPattern.get(i), linePaint);
            }
            // While the finger is still down, an extra line runs from the last caught cell to the
            // current touch point.
            if (mState == STATE_DRAWING) {
                int idx = mPattern.get(mPattern.size() - 1);
                canvas.drawLine((float) ((idx % 3 + 0.5) * (getWidth() / 3)),
                                (float) ((idx / 3 + 0.5) * (getWidth() / 3)),
                                mTouchingX,
                                mTouchingY,
                                linePaint);
            }
        }
        // pan quan
        for (int i = 0 ; i < 9 ; i++) {
            // Conditions are tested in order: the wrong bitmap is reached only when a right
            // pattern is set and differs from mPattern, because the previous branch takes the null
            // and equal cases.
            if (mState == STATE_IDLE || !mPattern.contains(i)) {
                drawCell(canvas, i, mDeselectedHolo);
            } else if (mState == STATE_DRAWING && mPattern.contains(i)) {
                drawCell(canvas, i, mSelectedHolo);
            } else if (mState == STATE_FINISHING && mPattern.contains(i)
                    && (mRightPattern == null || mPattern.equals(mRightPattern))) {
                drawCell(canvas, i, mRightHolo);
            } else if (mState == STATE_FINISHING && mPattern.contains(i)
                    && (mRightPattern != null || mPattern.equals(mRightPattern))) {
                drawCell(canvas, i, mWrongHolo);
            }
        }
    }

    private void drawCell(Canvas canvas, int cell, Bitmap holo) {
        // source padded by 20px, destination inset by 20px within the cell
        Rect src = new Rect(-20,
                            -20,
                            holo.getWidth() + 20,
                            holo.getHeight() + 20);
        // The int arithmetic runs left to right, so cell % 3 * getWidth() is multiplied before
        // dividing by 3 and the cell edges stay exact.
        RectF des = new RectF(cell % 3 * getWidth() / 3 + 20,
                              cell / 3 * getHeight() / 3 + 20,
                              (cell % 3 + 1) * getWidth() / 3 - 20,
                              (cell / 3 + 1) * getHeight() / 3 - 20);
        canvas.drawBitmap(holo, src, des, null);
    }

    private void drawLine(Canvas canvas, int a, int b, Paint linePaint) {
        canvas.drawLine((float) ((a % 3 + 0.5) * (getWidth() / 3)),
                        (float) ((a / 3 + 0.5) * (getWidth() / 3)),
                        (float) ((b % 3 + 0.5) * (getWidth() / 3)),
                        (float) ((b / 3 + 0.5) * (getWidth() / 3)),
                        linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mTouchingX = event.getX();
        mTouchingY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press that misses every cell leaves the state idle, so the moves and release
                // that follow are ignored.
                if (mState == STATE_IDLE) {
                    int hovered = catchPoint(event.getX(), event.getY(), mFirstCatchRadius);
                    if (hovered != -1) {
                        mPattern = new ArrayList<Integer>();
                        mPattern.add(hovered);
                        mState = STATE_DRAWING;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mState == STATE_DRAWING) {
                    onPatternFinish();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_DRAWING) {
                    int hovered = catchPoint(event.getX(), event.getY(), mCatchRadius);
                    // Only cells not yet in the list are appended, which keeps each index unique
                    // and keeps the first-visit order.
                    if (hovered != -1 && !mPattern.contains(hovered)) {
                        mPattern.add(hovered);
                    }
                }
                break;
        }
        // Every event triggers a redraw and is consumed, so the view receives the whole gesture,
        // including the moves and the release.
        invalidate();
        return true;
    }

    private int catchPoint(float x, float y, double catchRadius) {
        int hovered = -1;
        for (int i = 0 ; i < 9 ; i++) {
            // (catch_point_x - stop_x)^2 + (catch_point_y - stop_y)^2 = R^2
            double distance = Math.sqrt(
                    Math.pow((i % 3 + 0.5) * (getWidth() / 3) - x, 2) +
                    Math.pow((i / 3 + 0.5) * (getHeight() / 3) - y, 2));
            // The loop stops at the first cell within range, so the lowest index wins if two cells
            // qualify.
            if (distance <= getWidth() * catchRadius / 6) {
                hovered = i;
                break;
            }
        }
        return hovered;
    }

    private void onPatternFinish() {
        mState = STATE_FINISHING;
        // The state becomes finishing at once, so the right or wrong colours show during the
        // sleep; an interrupt only prints the trace, and the reset still happens.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep((int) (mHoverTime * 1000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mState = STATE_IDLE;
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread through post; it passes the live list, which the
                        // next press replaces rather than changes, and the redraw then shows every
                        // cell deselected.
                        mPatternCallback.onPatternFinished(mPattern, mRightPattern);
                        invalidate();
                    }
                });
            }
        }.start();
    }
    
    /**
     * Compared with List.equals, so order matters: [0, 1, 2] is drawn as wrong against an expected
     * [2, 1, 0].
     */
    public void setRightPattern(List<Integer> rightPattern) {
        mRightPattern = rightPattern;
    }

    public void setPatternCallback(PatternCallback patternCallback) {
        mPatternCallback = patternCallback;
    }

    @SuppressWarnings("UnusedDeclaration")
    public abstract static class PatternCallback {
        public abstract void onPatternFinished(List<Integer> pattern, List<Integer> rightPattern);
    }
}
