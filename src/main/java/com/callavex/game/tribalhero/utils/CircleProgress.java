/*
 * Custom view that paints a pie wedge or ring over its background, sweeping clockwise from the top
 * in proportion to progress over max. Paint style, stroke width, inset and colour are read from
 * XML attributes once, at construction. setMainProgress clamps the value and asks for a redraw.
 */
package com.callavex.game.tribalhero.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.callavex.game.tribalhero.R;

/**
 * 技能冷却圆形进度: 在背景(技能图标)上画扇形或圆环
 */
public class CircleProgress extends View {
	private int iMax;
	private int iProgress;
	private boolean bFill;
	private float fPaintWidth;
	private float fInterval;
	private Paint paint;
	private RectF oval = new RectF();

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
		iMax = a.getInt(R.styleable.CircleProgressBar_max, 100);
		bFill = a.getBoolean(R.styleable.CircleProgressBar_fill, true);
		fPaintWidth = a.getDimension(R.styleable.CircleProgressBar_Paint_Width, 10);
		fInterval = a.getDimension(R.styleable.CircleProgressBar_Inside_Interval, 0);
		int iColor = a.getColor(R.styleable.CircleProgressBar_Paint_Color, 0x99000000);
		a.recycle();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(iColor);
		if (bFill) {
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(fPaintWidth);
		}
	}

	/**
	 * 设置进度(0 不画)
	 */
	public void setMainProgress(int progress) {
		// With max 100, 150 becomes 100 and -5 becomes 0.
		iProgress = Math.max(0, Math.min(progress, iMax));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draws nothing at zero progress, and a max of zero never reaches the division below.
		if (iProgress <= 0 || iMax <= 0) {
			return;
		}
		// 圆环时向内缩进半个线宽
		float inset = bFill ? fInterval : fInterval + fPaintWidth / 2;
		// For example, a 100x100 view with stroke 10 and interval 0 gives inset 5, so the ring's
		// outer edge meets the view bounds.
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		// -90 degrees is the top; progress 40 of 100 sweeps 144 degrees. useCenter follows bFill,
		// so fill mode draws a wedge to the centre.
		canvas.drawArc(oval, -90, 360f * iProgress / iMax, bFill, paint);
	}
}
