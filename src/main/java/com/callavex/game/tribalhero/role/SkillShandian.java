/*
 * Models a placeable skill effect with two phases. While the player positions it, drawChoosed
 * draws one of two range bitmaps centred on (x, y) and records in bCanPutDown whether the spot is
 * far enough right of Tools.iEndX. Once bOccured is set, drawOccured loops an eight-frame
 * animation and counts frames until iStillTime is reached, then clears bOccured itself. Both
 * counters advance only while Tools.bPaused is false, so a paused game freezes the effect and its
 * duration.
 */
package com.callavex.game.tribalhero.role;

import android.graphics.Canvas;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.utils.Tools;

public class SkillShandian {
		public float x;
		public float y;
		public int r = 130;
		private int iCurStill = 0;
		private int iStillTime;
		public boolean bChoosed = false;
		//是否落下闪电
		public boolean bOccured = false;
		private int iFrameCount,iBmpIndex;
		private GameActivity act;
		
		/**
		 * 
		 * @param context
		 * @param iStillSec 持续帧数为 iStillSec*20
		 */
		public SkillShandian(GameActivity context,int iStillSec){
			act=context;
			// Duration is stored in frames, so iStillSec 3 gives 60 frames.
			iStillTime = iStillSec*20;
			iFrameCount=0;
			iBmpIndex = 0;
			bCanPutDown = false;
		}
		
		private void setOccuredState(){
			if (bOccured) {
				iCurStill ++;
				// Resetting the counter here lets the next time bOccured is set run for the full
				// duration again.
				if (iCurStill>=iStillTime) {
					iCurStill = 0;
					bOccured = false;
				}
			}
		}
		
		public  boolean bCanPutDown;
		public void drawChoosed(Canvas canvas){
			
			// The boundary is Tools.iEndX plus half the range bitmap width, so the bitmap's left
			// edge must clear iEndX before placement is allowed.
			if (x<=(Tools.iEndX+act.bmpRange.getWidth()/2)) {
				bCanPutDown = false;
				canvas.drawBitmap(act.bmpUnRange, x-act.bmpRange.getWidth()/2, y-act.bmpRange.getHeight()/2, null);
			}else {
				bCanPutDown = true;
				canvas.drawBitmap(act.bmpRange, x-act.bmpRange.getWidth()/2, y-act.bmpRange.getHeight()/2, null);
			}
		}

		public void drawOccured(Canvas canvas){
			
			if (!Tools.bPaused) {
				setOccuredState();
			}
			Tools.mPaint.setAlpha(255);
			
			// The offset of four fifths of the height puts (x, y) near the bottom of the bitmap
			// rather than at its centre.
			canvas.drawBitmap(act.bmpLuoshi[iBmpIndex], x-act.bmpLuoshi[0].getWidth()/2, y-4*act.bmpLuoshi[0].getHeight()/5, null);
			
			if (!Tools.bPaused) {
				iFrameCount++;
				// The frame index advances every second unpaused call, so the eight frames of
				// bmpLuoshi loop once every 16 calls.
				if (iFrameCount==2) {
					iFrameCount=0;
					iBmpIndex++;
					if (iBmpIndex>=8) {
						iBmpIndex = 0;
					}
				}				
			}
		}

	}
