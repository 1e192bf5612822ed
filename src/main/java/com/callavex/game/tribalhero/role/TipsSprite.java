/*
 * Shows a short floating tip, either the critical-hit or the knock-back bitmap, at a given point.
 * Each doDraw call moves it up 1 pixel and lowers its alpha by 5. When the alpha reaches zero it
 * removes itself from the canvas's arrTips.
 */
package com.callavex.game.tribalhero.role;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.view.GameViewCanvas;

public class TipsSprite {
		private GameViewCanvas gameCanvas;
		// 暴击	50000
		// 击退	50001
		public final static int TAG_BMP_BAOJI = 50000;
		public final static int TAG_BMP_JITUI = 50001;
		public float fX;
		public float fY;
		private Bitmap tempBmp;
		private Paint paint;
		private int iAlpha ;
		
		public TipsSprite(GameActivity context,GameViewCanvas gameCanvas,int iBmpTag,float fX,float fY){
			this.gameCanvas = gameCanvas;
			this.fX = fX;
			this.fY = fY;
			paint = new Paint();
			iAlpha = 255;
			// Any other tag leaves tempBmp null, so the sprite fades out without drawing anything.
			if (iBmpTag == TAG_BMP_BAOJI) {
				tempBmp = context.bmpBaoji;
			}else if (iBmpTag == TAG_BMP_JITUI) {
				tempBmp = context.bmpJitui;
			}
		}
		
		public void doDraw(Canvas canvas){
			fY -= 1;
			iAlpha -= 5;
			// Starting from 255, the alpha reaches 0 on the 51st call, and that last frame is
			// still drawn at alpha 0.
			if (iAlpha <= 0) {
				gameCanvas.arrTips.remove(this);
			}
			paint.setAlpha(iAlpha);
			if(tempBmp != null){
				canvas.drawBitmap(tempBmp, fX, fY, paint);
			}
		}
	}
