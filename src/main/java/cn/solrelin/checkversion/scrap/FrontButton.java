/*
 * A transparent view that shows a translucent yellow background while a finger is pressed on it.
 * It clears the highlight on release, or when the finger moves outside its bounds. The size cached
 * in onLayout gives the bounds for that move check.
 */
package cn.solrelin.checkversion.scrap;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

public class FrontButton extends View{
	private int MEASURE_WIDTH;
	private int MEASURE_HEIGHT;
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The size is cached on every layout so the move check in onTouchEvent compares against
		// the current width and height.
		MEASURE_HEIGHT = getHeight();
		MEASURE_WIDTH = getWidth();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			setBackgroundColor(0x60fcde7e);
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			setBackgroundColor(Color.TRANSPARENT);
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			float x = event.getX();
			float y = event.getY();
			// The bounds are strict, so a touch on the very edge (x == 0) counts as outside.
			if(x < MEASURE_WIDTH && x > 0 && y < MEASURE_HEIGHT && y > 0){
				setBackgroundColor(0x60fcde7e);
			}else{
				setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		// The result from View keeps normal click handling and event consumption.
		return super.onTouchEvent(event);
	}
	
	public FrontButton(Context context) {
		super(context);
		
		setBackgroundColor(0x00ffffff);
	}

}
