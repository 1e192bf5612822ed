/*
 * Horizontal pager: every child is measured to the full width and laid side by side, and the view
 * scrolls in whole widths. Drags move the scroll position directly. On release, snapToDestination
 * picks the nearest page and the Scroller animates there, with computeScroll applying each step.
 * iCurScreen is the page the layout returns to whenever its size changes.
 */
package com.callavex.game.tribalhero.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.callavex.game.tribalhero.R;

/**
 * 横向分屏滑动布局: 每个子视图占一屏
 */
public class ScrollLayout extends ViewGroup {
	private Scroller mScroller;
	private int iCurScreen;
	private int iTouchSlop;
	private float fLastX;
	private float fDownX;
	private boolean bDragging;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Workspace);
		iCurScreen = a.getInt(R.styleable.Workspace_defaultScreen, 0);
		a.recycle();
		iTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Children get exactly this width but the parent's height spec; the view takes the tallest
		// child's height within that spec.
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int iMaxH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			iMaxH = Math.max(iMaxH, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(iMaxH, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no slot, so page n is the nth visible child.
			if (child.getVisibility() != View.GONE) {
				child.layout(childLeft, 0, childLeft + width, child.getMeasuredHeight());
				childLeft += width;
			}
		}
		// 尺寸变化(含首次布局)时停在当前屏
		if (changed) {
			mScroller.abortAnimation();
			// No animation here; for example, page 2 at width 480 jumps to x 960.
			scrollTo(iCurScreen * width, 0);
		}
	}

	/**
	 * 滑到指定屏
	 */
	public void scrollToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// Duration in ms is twice the distance, so moving 480 px takes 960 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// Set at the start, so a relayout during the animation jumps straight to the target page.
		iCurScreen = whichScreen;
		invalidate();
	}

	// 松手后滑到最近的一屏
	private void snapToDestination() {
		int width = getWidth();
		if (width > 0) {
			// Adding half a width rounds to the nearest page: at width 480, scrollX 700 gives
			// 940/480 = 1 and scrollX 730 gives 970/480 = 2.
			scrollToScreen((getScrollX() + width / 2) / width);
		}
	}

	@Override
	public void computeScroll() {
		// While an animation runs, each draw pass moves the view one step and requests another
		// frame.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fDownX = fLastX = ev.getX();
			// A touch during an animation is taken over at once, so the user can catch the moving
			// page.
			bDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only horizontal travel past the touch slop, measured from the down point, starts a
			// drag.
			if (Math.abs(ev.getX() - fDownX) > iTouchSlop) {
				bDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bDragging = false;
			break;
		}
		return bDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			fLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger right gives a negative dx and scrolls left; the clamp keeps
			// scrollX between 0 and (children-1)*width.
			int dx = (int) (fLastX - x);
			int iMaxX = (getChildCount() - 1) * getWidth();
			dx = Math.max(-getScrollX(), Math.min(dx, iMaxX - getScrollX()));
			scrollBy(dx, 0);
			fLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			bDragging = false;
			snapToDestination();
			break;
		}
		// Returning true for every action keeps the later moves and the up coming here.
		return true;
	}
}
