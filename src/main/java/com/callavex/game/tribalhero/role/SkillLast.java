/*
 * Tracks the final skill. drawChoosed shows the range marker and sets bCanPutDown. Once bOccured
 * is set, drawOccured loops a three-frame effect centred on (x, y) and clears bOccured after
 * iStillSec*20 unpaused draws.
 */
package com.callavex.game.tribalhero.role;

import android.graphics.Canvas;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.utils.Tools;

/**
 * 最终技能
 */
public class SkillLast {
    public float x;
    public float y;
    public int r = 130;
    /**
     * Public elapsed-duration counter; setOccuredState resets it to 0 when the effect ends.
     */
    public int iCurStill = 0;
    public boolean bChoosed = false;
    public boolean bOccured = false;
    public boolean bCanPutDown;
    private GameActivity act;
    private int iStillTime;
    private int iFrameCount;
    private int iBmpIndex;

    public SkillLast(GameActivity act, int iStillSec) {
        this.act = act;
        // Converts seconds to ticks; for example, 5 seconds gives 100.
        iStillTime = iStillSec * 20;
        iFrameCount = 0;
        iBmpIndex = 0;
        bCanPutDown = false;
    }

    /**
     * 设置是否处于技能释放状态
     */
    private void setOccuredState() {
        if (bOccured) {
            iCurStill++;
            if (iCurStill >= iStillTime) {
                iCurStill = 0;
                bOccured = false;
            }
        }
    }

    /**
     * 技能选择后画出技能的范围
     *
     * @param canvas
     */
    public void drawChoosed(Canvas canvas) {
        // x must be more than half the range bitmap's width beyond Tools.iEndX; both markers are
        // positioned with bmpRange's size.
        if (x <= Tools.iEndX + act.bmpRange.getWidth() / 2) {
            bCanPutDown = false;
            canvas.drawBitmap(act.bmpUnRange, x - act.bmpRange.getWidth() / 2, y - act.bmpRange.getHeight() / 2, null);
        } else {
            bCanPutDown = true;
            canvas.drawBitmap(act.bmpRange, x - act.bmpRange.getWidth() / 2, y - act.bmpRange.getHeight() / 2, null);
        }
    }

    /**
     * 技能释放后画出技能效果图
     *
     * @param canvas
     */
    public void drawOccured(Canvas canvas) {
        // Like the other skills, the duration counts only while the game is not paused.
        if (!Tools.bPaused) {
            setOccuredState();
        }
        // Centred on (x, y) using the first frame's size.
        canvas.drawBitmap(act.arrBmpSkillLast[iBmpIndex], x - act.arrBmpSkillLast[0].getWidth() / 2, y - act.arrBmpSkillLast[0].getHeight() / 2, null);

        if (!Tools.bPaused) {
            iFrameCount++;
            // Three frames, each held for four unpaused draws, so a full loop takes 12.
            if (iFrameCount == 4) {
                iFrameCount = 0;
                iBmpIndex++;
                if (iBmpIndex >= 3) {
                    iBmpIndex = 0;
                }
            }
        }
    }
}
