/*
 * Draws a round close button whose size is fixed in dp. The constructor sets a side length scaled
 * by screen density, onMeasure forces the view to that square, and onDraw paints a filled circle,
 * a black ring and a white cross. onTouchEvent tracks whether the finger is down inside the square
 * and redraws, so the fill lightens while the button is pressed.
 */
package cn.solrelin.checkversion.scrap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.MotionEvent;
import android.widget.Button;

public class CloseButton extends Button {
	public final static int BTN_LENGTH = 30;
	/**
	 * Static, so every instance shares it, and the last constructor call sets it. At density 2.0
	 * it is 30 * 2.0 = 60 px.
	 */
	private static int MEASURE_LENGTH;
	
	private Paint paint;
	private float fDensity;
	
	/**
	 * Pressed state; onDraw reads it to pick the fill colour.
	 */
	private boolean bClick;
	
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's specs and always requests an exact MEASURE_LENGTH square.
		super.onMeasure(MeasureSpec.makeMeasureSpec(MEASURE_LENGTH, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(MEASURE_LENGTH, MeasureSpec.EXACTLY));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(bClick){
			paint.setColor(0x40000000);
		}else{
			paint.setColor(0xb4000000);
		}
		paint.setStyle(Style.FILL);
		// Integer math: for a 60 px side the centre is (30, 30) and the radius is 60 * 2 / 5 = 24.
		canvas.drawCircle(MEASURE_LENGTH / 2, MEASURE_LENGTH / 2, MEASURE_LENGTH * 2 / 5, paint);
		
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(2 * fDensity);
		paint.setStyle(Style.STROKE);
		canvas.drawCircle(MEASURE_LENGTH / 2, MEASURE_LENGTH / 2, MEASURE_LENGTH * 2 / 5, paint);
		
		paint.setColor(0xd2ffffff);
		paint.setStrokeWidth(3 * fDensity);
		paint.setStyle(Style.FILL);
		// The cross runs between the 1/3 and 2/3 points, which are 20 and 40 px for a 60 px side.
		canvas.drawLine(MEASURE_LENGTH / 3, MEASURE_LENGTH / 3, 
				MEASURE_LENGTH * 2 / 3, MEASURE_LENGTH * 2 / 3, paint);
		canvas.drawLine(MEASURE_LENGTH / 3, MEASURE_LENGTH * 2 / 3, 
				MEASURE_LENGTH * 2 / 3, MEASURE_LENGTH / 3, paint);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			bClick = true;
		}else if(event.getAction() == MotionEvent.ACTION_UP){
			bClick = false;
		}else if(event.getAction() == MotionEvent.ACTION_MOVE){
			float x = event.getX();
			float y = event.getY();
			// A move keeps the pressed look only while the finger stays strictly inside the
			// square.
			if(x < MEASURE_LENGTH && x > 0 && y < MEASURE_LENGTH && y > 0){
				bClick = true;
			}else{
				bClick = false;
			}
		}
		
		// Redraws so the new bClick colour shows at once.
		invalidate();
		// Delegates to Button so normal click handling still happens.
		return super.onTouchEvent(event);
	}
	
	public CloseButton(Context context) {
		super(context);
		
		fDensity = context.getResources().getDisplayMetrics().density;
		MEASURE_LENGTH = (int) (BTN_LENGTH * fDensity);
		
		setBackgroundColor(Color.TRANSPARENT);
		paint = new Paint();
		
		bClick = false;
	}

}
