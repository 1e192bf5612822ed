/*
 * Holds the fire-rain skill's position, placement check and timed animation. While the skill is
 * chosen, drawChoosed marks whether (x, y) may be used. Once bOccured is set, drawOccured both
 * animates the effect and counts down its duration, clearing bOccured when it ends.
 */
package com.callavex.game.tribalhero.role;

import android.graphics.Canvas;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.utils.Tools;

/**
 * 火雨技能
 */
public class SkillHuoyu {
    public float x;
    public float y;
    public int r = 130;
    private int iCurStill = 0;
    public boolean bChoosed = false;;
    public boolean bOccured = false;
    public boolean bCanPutDown;
    private GameActivity act;
    private int iStillTime;
    private int iFrameCount;
    private int iBmpIndex;
    public SkillHuoyu(GameActivity act, int iStillSec){
        this.act = act;
        // Duration in ticks, counted by drawOccured only while unpaused; for example, 3 seconds
        // gives 60.
        iStillTime = iStillSec * 20;
        iFrameCount = 0;
        iBmpIndex = 0;
        bCanPutDown = false;
    }

    /**
     *  设置是否处于技能释放状态
     */
    private void setOccuredState(){
        if(bOccured){
            iCurStill++;
            if(iCurStill >= iStillTime){
                iCurStill = 0;
                bOccured = false;
            }
        }
    }

    /**
     *  处于被选中是的状态，效果图画出
     * @param canvas
     */
    public void drawChoosed(Canvas canvas){
        // Placement is allowed only when x is more than half the range bitmap's width to the right
        // of Tools.iEndX; the result is kept in bCanPutDown.
        if(x <= Tools.iEndX + act.bmpRange.getWidth() / 2){
            bCanPutDown = false;
            canvas.drawBitmap(act.bmpUnRange, x - act.bmpRange.getWidth() / 2, y - act.bmpRange.getHeight() / 2, null);
        }else {
            bCanPutDown = true;
            canvas.drawBitmap(act.bmpRange, x - act.bmpRange.getWidth() / 2, y - act.bmpRange.getHeight() / 2, null);
        }

    }

    /**
     *  技能释放后，效果图画出
     * @param canvas
     */
    public void drawOccured(Canvas canvas){
        if(!Tools.bPaused){
            setOccuredState();
        }

        Tools.mPaint.setAlpha(255);

        // The effect is anchored so that (x, y) lies two thirds across and four fifths down the
        // first frame.
        canvas.drawBitmap(act.bmpHuoyu[iBmpIndex], x - act.bmpHuoyu[0].getWidth() * 2 / 3, y - act.bmpHuoyu[0].getHeight() * 4 / 5, null);

        if(!Tools.bPaused){
            iFrameCount ++;
            // Seven frames, each held for two unpaused draws.
            if(iFrameCount == 2){
                iFrameCount = 0;
                iBmpIndex ++;
                if(iBmpIndex >= 7){
                    iBmpIndex = 0;
                }
            }
        }
    }
}
