/*
 * Draws a circular progress indicator as a custom View, taking colours, sizes, max and style from
 * the RoundProgressBar XML attributes and scaling text to the screen. setProgress can be called
 * from any thread; it clamps the value to the capacity and posts a redraw. onDraw then paints the
 * background ring, an optional "progress/capacity" label and an arc whose shape depends on style.
 * The MINE style measures progress against capacity, and the other styles measure it against max.
 */
package com.lorlevan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorlevan.app.R;

public class RoundProgressBarBlack extends View {
	// 画筆
	private Paint paint;
	// mCapacity
	private int mCapacity = 0;
	// 圆环的颜色
	private int roundColor;
	// 圆环进度的颜色
	private int roundProgressColor;
	// 中间进度百分比的字符串的颜色
	private int textColor;
	// 中间进度百分比的字符串的字体
	private float textSize;
	// 圆环的宽度
	private float roundWidth;
	// 最大进度
	private float max;
	// 当前进度
	private float progress;
	// 是否显示中间的进度
	private boolean textIsDisplayable;
	// 进度的风格，实心或者空心
	private int style;

	/**
	 * No method here assigns it, so it stays 0 and radiusCustom in onDraw is the half height minus
	 * 15.
	 */
	private float roundWidthCustom;

	/**
	 * Values of the style attribute that choose the arc drawn in onDraw; the label is drawn only
	 * for STROKE and MINE, and MINE is the default.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;
	public static final int CUSTOM1 = 2;
	public static final int CUSTOM2 = 3;
	public static final int MINE = 4;

	public RoundProgressBarBlack(Context context) {
		this(context, null);
	}

	public RoundProgressBarBlack(Context context, AttributeSet attrs) {
		// Default capacity of 20 is passed through and stored as mCapacity by the four-argument
		// constructor; setCapacity can change it later.
		this(context, attrs, 0, 20);
	}

	public RoundProgressBarBlack(Context context, AttributeSet attrs,
			int capactiy) {
		this(context, attrs, 0, capactiy);
	}

	public RoundProgressBarBlack(Context context, AttributeSet attrs,
			int defStyle, int capacity) {
		super(context, attrs, defStyle);
		mCapacity = capacity;
		paint = new Paint();
		
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

		// 获取自定义属性和默认值
		roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, context.getResources().getColor(R.color.fontColor_lightgrey) );

		roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, context.getResources().getColor(R.color.fontColor_green));
		textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, context.getResources().getColor(R.color.fontColor_lightgrey));
		textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 24);
		roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 2);
		max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = mTypedArray.getInt(R.styleable.RoundProgressBar_style,
				MINE);

		mTypedArray.recycle();
		
		// Scales text against a 480x800 reference using the smaller ratio; e.g. a 720x1280 screen
		// gives 1.5 and 1.6, so the default 24 becomes 36.
		float ratio_w = GlobalParameter.Phone_Screen_Width/480.0f;
		float ratio_h = GlobalParameter.Phone_Screen_Height/800.0f;
		float RATIO = Math.min(ratio_w, ratio_h);
		
		textSize = Math.round(textSize * RATIO);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		/**
		 * 画最外层的大圆环
		 */
		int centre = getHeight() / 2; // 获取圆心的x坐标
		// Centre and radii come from the height alone, and half the stroke is subtracted so the
		// ring stays inside; e.g. height 200 and width 2 give centre 100, radius 99 and
		// radiusCustom 85.
		int radius = (int) (centre - roundWidth / 2); // 圆环的半径
		int radiusCustom = (int) (centre - roundWidthCustom / 2) - 15; // 圆环的半径

		paint.setColor(roundColor); // 设置圆环的颜色
		paint.setStyle(Paint.Style.STROKE); // 设置空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setAntiAlias(true); // 消除锯齿

		RectF oval = new RectF(centre - radius, centre - radius, centre + radius, centre + radius);
		canvas.drawCircle(getWidth()/2, getHeight()/2, radius, paint); // 画出圆环

		/**
		 * 画进度百分比 hysmkey/mCapacity 50/30
		 */
		paint.setStrokeWidth(0);
		paint.setColor(textColor);
		paint.setTextSize(textSize);

		// Used only to measure the width of the percent string for centring the label; e.g. max
		// 100, progress 5, capacity 20 gives 25. The arithmetic is float, so a zero capacity does
		// not throw.
		int percent = (int) (max * progress / mCapacity); // 中间的进度百分比
		float textWidth = paint.measureText(percent + "%"); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间
		
		if (textIsDisplayable && (style == STROKE || style == MINE)) {
			int mkey_num = (int)progress;
			String StrmkeyNum = Integer.toString(mkey_num);
			
			String StrcapacityNum	= Integer.toString(mCapacity);
			
			// The label is shifted left by half the measured percent width and sits a third of the
			// height below the centre.
			canvas.drawText(StrmkeyNum+"/"+StrcapacityNum, getWidth()/2 - textWidth / 2, getHeight()/2 + getHeight()/3 , paint);			
		}

		/**
		 * 画圆弧 ，画圆环的进度
		 */

		// 设置进度是实心还是空心
		paint.setStrokeWidth(roundWidth); // 设置圆环的宽度
		paint.setColor(Color.GREEN); // 设置进度的颜色

		// 与最外层大圆环同圆心
		RectF oval1 = new RectF(getWidth()/2 - radiusCustom, centre - radiusCustom, getWidth()/2 + radiusCustom, centre + radiusCustom); // 用于定义的圆弧的形状和大小的界限
		switch (style) {
		case STROKE: {
			paint.setStyle(Paint.Style.STROKE);
			// Half-circle gauge: the arc starts at the left (180 degrees) and sweeps clockwise,
			// reaching the right side when progress equals max.
			canvas.drawArc(oval1, 180, 180 * progress / max, false, paint); // 根据进度画圆弧

			// Needle angle in radians is progress/max of pi; in the else branch, progress max/2
			// gives pi/2 and the point (centre, 0) straight up, and progress 0 gives (0, centre)
			// at the left.
			double tempDegree = progress * Math.PI / max;
			if (90.0f * progress / max > 90.0f){
				canvas.drawLine(
					centre, centre, 
					(float)(centre + (double)centre*Math.cos((double)(tempDegree))), 
					(float)(centre - (double)centre*Math.sin((double)(tempDegree))), 
					paint);
			}
			else{
				canvas.drawLine(
					centre, centre, 
					(float)(centre - (double)centre*Math.cos((double)(tempDegree))), 
					(float)(centre - (double)centre*Math.sin((double)(tempDegree))), 
					paint);
			}
			break;
		}
		case FILL: {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// Skips the wedge at zero progress; useCenter true turns the arc into a pie slice
			// starting at 3 o'clock.
			if (progress != 0)
				canvas.drawArc(oval, 0, 360 * progress / max, true, paint); // 根据进度画圆弧
			break;
		}
		case CUSTOM1: {
			paint.setStyle(Paint.Style.FILL);
			if (progress != 0)
				canvas.drawArc(oval, 0, 360 * progress / max, true, paint); // 根据进度画圆弧
			break;
		}
		case CUSTOM2: {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval1, 0, 360 * progress / max, false, paint); // 根据进度画圆弧
			break;
		}
		case MINE: {
			paint.setStyle(Paint.Style.STROKE);
			// Sweep is measured against capacity rather than max, so 5 of 20 gives 90 degrees and
			// a full ring at capacity.
			canvas.drawArc(oval1, 0, 360 * progress / mCapacity, false, paint); // 根据进度画圆弧
			break;
		}
		default:
			break;
		}
	}

	public synchronized float getMax() {
		return max;
	}

	/**
	 * Rejects negative values but does not invalidate, so a new max appears only on the next
	 * redraw.
	 */
	public synchronized void setMax(int max) {
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized float getProgress() {
		return progress;
	}

	/**
	 * Negative values throw, and values above capacity are clamped to it (capacity 20,
	 * setProgress(25) stores 20). postInvalidate lets callers off the UI thread trigger the
	 * redraw.
	 */
	public synchronized void setProgress(float progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		if (progress > mCapacity) {
			progress = mCapacity;
		}
		if (progress <= mCapacity) {
			this.progress = progress;
			postInvalidate();
		}

	}

	/**
	 * Neither clamps the current progress nor redraws; the new capacity applies from the next
	 * setProgress or draw.
	 */
	public synchronized void setCapacity(int capacity) {
		this.mCapacity = capacity;
	}

	public int getCricleColor() {
		return roundColor;
	}

	public void setCricleColor(int cricleColor) {
		this.roundColor = cricleColor;
	}

	public int getCricleProgressColor() {
		return roundProgressColor;
	}

	public void setCricleProgressColor(int cricleProgressColor) {
		this.roundProgressColor = cricleProgressColor;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	public float getRoundWidth() {
		return roundWidth;
	}

	public void setRoundWidth(float roundWidth) {
		this.roundWidth = roundWidth;
	}
}
