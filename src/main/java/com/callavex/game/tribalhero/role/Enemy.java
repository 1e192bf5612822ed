/*
 * Models one monster on the battlefield. It spawns at the right screen edge at a random height and
 * walks left each tick until it reaches Tools.iEndX, where it plays its attack animation and
 * builds up attack timing. logic() advances frames and movement once per unpaused tick, and draw()
 * renders the sprite plus the hit flash, slow and stun overlays. The owning view resolves combat
 * through isBeAttacked, beAttacked, beAttackedBySkill and getAttackValue. Within this class each
 * change of iState is followed by changeState, so the frame count matches the new animation, and a
 * finished dead animation removes the enemy from viewCanvas.arrEnemys.
 */
package com.callavex.game.tribalhero.role;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.entity.EnemyInfoEntity;
import com.callavex.game.tribalhero.entity.SpritePosInfo;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.Const;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;
import com.callavex.game.tribalhero.view.GameViewCanvas;

/**
 * 怪物类
 */
public class Enemy implements Comparable {
    /**
     * Animation states; each one selects its own frame-count table in changeState.
     */
    public static final int STATE_ENEMY_RUN = 0;
    public static final int STATE_ENEMY_ATTACT = 1;
    public static final int STATE_ENEMY_DEAD = 2;
    public EnemyInfoEntity enemyInfo;

    public float fX;
    public float fY;
    public int iState;
    public boolean bAttackable = false;
    public boolean bStunned = false;
    public boolean bRepulsed = false;
    /**
     * Current and scaled maximum hit points; their ratio is passed to drawMonster, and beAttacked
     * clamps the current value at 0.
     */
    private float iCurrblood;
    private int iBlood;
    /**
     * Zero-based monster type: the constructor subtracts 1 from its argument, and the value
     * indexes the Const frame tables and forms the sprite key.
     */
    private int iStyel;
    private int iBmpIndex = 0;
    private int iMaxPicIndex;
    private int iWidth, iHeight;
    /**
     * Offset and size of the visible frame inside the sprite bitmap, read from the type's first
     * run frame; hit tests and overlays use this rectangle rather than fX/fY alone.
     */
    private int sprX, sprY;
    /**
     * Tick counter shared with move(): picLogic cycles it through 0 and 1, so each frame lasts two
     * ticks.
     */
    private int iCount;
    private float fSpeed;
    /**
     * Ticks needed between attacks, and the counter that move() raises while the enemy stands at
     * the end line.
     */
    private int iAttactSpeed;
    private int iAttSpdCount;
    private boolean bDecelerated = false;
    /**
     * Ticks of slowdown left; doDecSpeed sets it and move() counts it down.
     */
    private int iFlag_Decelereate = 0;
    private int iAttactedType;//当前被哪种箭攻击了
    private float fAttackPoint_x, fAttackPoint_y; //攻击点的中心
    private GameActivity act;
    private GameViewCanvas viewCanvas;
    private int iLightIndex;

    private boolean bDecelanim = false;
    private int iAnimIndex;

    private int iYunIndex;
    /**
     * Id taken from the application at construction and passed to weapon.addEnemyId when a type-2
     * weapon hits.
     */
    private int iCurrId;

    public Enemy(Context context, GameViewCanvas viewCanvas, int iStyel) {
        act = (GameActivity) context;
        this.viewCanvas = viewCanvas;
        this.iCurrId = ((AppGame) act.getApplication()).getDiguaiID();
        this.iStyel = iStyel - 1;

        enemyInfo = new EnemyInfoEntity();
        enemyInfo.setEnemyInfoEntity(this.iStyel);

        iBmpIndex = 0;
        this.iState = STATE_ENEMY_RUN;
        // Sets the run animation's frame count before any frame is drawn.
        changeState();
        //获取图片宽高以及起始位置
        String sKey = String.format("m_%d_0_0", this.iStyel);
        SpritePosInfo info = act.monsterPosInfo.get(sKey);
        if (act.monsterPosInfo.get(sKey) == null) {
            Log.v("qq", "null--- " + sKey);
        }
        this.iWidth = info.frameW;
        this.iHeight = info.frameH;
        this.sprX = info.sprX;
        this.sprY = info.sprY;

        // Spawns at the right edge of the screen; move() walks it left.
        this.fX = Tools.iScreen_Width;
        this.iBlood = getBloodUp(enemyInfo.iHp);
        iCurrblood = iBlood;
        fSpeed = enemyInfo.iMoveSpeed;
        iAttactSpeed = enemyInfo.iAttactSpeed;
        iAttSpdCount = 0;
        // Random height: the nextInt bound is the screen height minus 50dp and picH, then 20dp is
        // added, so fY lies between 20dp and the screen height minus 30dp minus picH; the bound
        // must be positive.
        fY = Const.RANDOM.nextInt((int) (Tools.iScreen_Height - 50 * Tools.DENSITY_LOCAL) - info.picH) + 20 * Tools.DENSITY_LOCAL;
        iAttactedType = 0;
        iLightIndex = 0;
        iAnimIndex = 0;
        iYunIndex = 0;
    }

    private void changeState() {
        switch (iState) {
            case STATE_ENEMY_RUN:
                iMaxPicIndex = Const.MONSTER_PICMAX_RUN[iStyel];
                iBmpIndex = 0;
                break;
            case STATE_ENEMY_ATTACT:
                iMaxPicIndex = Const.MONSTER_PICMAX_ATTACT[iStyel];
                iBmpIndex = 0;
                break;
            case STATE_ENEMY_DEAD:
                iMaxPicIndex = Const.MONSTER_PICMAX_DEAD[iStyel];
                iBmpIndex = 0;
                break;
        }
    }

    /**
     * Scales base damage by 7% per step, where steps are iCurScene*10 + iCurLevel. Example: base
     * 20 at scene 1, level 3 gives 13 steps, 20*1.91 = 38.2, truncated to 38.
     */
    private int getAttactUp(int iBaseAttack) {
        int iBase = ((AppGame) act.getApplication()).iCurScene * 10;
        return (int) (iBaseAttack * (1f + (float) (iBase + ((AppGame) act.getApplication()).iCurLevel) * 0.07f));
    }

    /**
     * Same scaling at 20% per step: base 100 at scene 1, level 3 becomes 100*3.6 = 360.
     */
    private int getBloodUp(int iBaseBlood) {
        int iBase = ((AppGame) act.getApplication()).iCurScene * 10;
        return (int) (iBaseBlood * (1f + (float) (iBase + ((AppGame) act.getApplication()).iCurLevel) * 0.2f));
    }

    /**
     * 怪物移动的逻辑
     */
    private void move() {
        // A stunned enemy neither moves, recovers from slowdown, nor builds up attack time.
        if (!bStunned) {
            if (bDecelerated) {
                iFlag_Decelereate--;

                // When the slowdown runs out, speed returns to the base value and the slow overlay
                // stops.
                if (iFlag_Decelereate <= 0) {
                    bDecelerated = false;
                    bDecelanim = false;
                    iAnimIndex = 0;
                    fSpeed = enemyInfo.iMoveSpeed;
                }
            }

            // Knockback applies only to a living enemy: it is pushed 70dp to the right and returns
            // to running, restarting its run frames even if it was attacking.
            if (bRepulsed) {
                if (iCurrblood > 0) {
                    fX += 70 * Tools.DENSITY_LOCAL;
                    bRepulsed = false;
                    iState = STATE_ENEMY_RUN;
                    changeState();
                }
            }
            // Only a running enemy walks; an attacking or dying one stays where it is.
            if (fX > Tools.iEndX) {
                if (iState == STATE_ENEMY_RUN)
                    fX -= fSpeed;
            } else {
                // At or past the end line a running enemy switches to attack, and every such tick
                // counts toward the next attack in getAttackValue.
                if (iState == STATE_ENEMY_RUN) {
                    iState = STATE_ENEMY_ATTACT;
                    changeState();
                }
                iAttSpdCount++;
                // Raised on the first of the two ticks spent on the last attack frame, once per
                // attack loop; nothing in this class clears it.
                if (iBmpIndex == iMaxPicIndex - 1 && iState != STATE_ENEMY_DEAD && iCount == 1) {
                    bAttackable = true;
                }
            }
        }
    }

    /**
     * 怪物帧索引变换
     */
    private void picLogic() {
        // Each frame is shown for two ticks; for example, a 6-frame animation loops every 12
        // ticks.
        iCount++;
        if (iCount >= 2) {
            iCount = 0;
            iBmpIndex++;
            if (iBmpIndex >= iMaxPicIndex) {
                iBmpIndex = 0;
                // When the dead animation completes, the enemy removes itself from
                // viewCanvas.arrEnemys.
                if (iState == STATE_ENEMY_DEAD) {
                    viewCanvas.arrEnemys.remove(this);
                }
            }
        }
    }

    /**
     * 攻击怪物
     */
    public void beAttacked(int iDamage, int iAttackedType) {
        SoundManager.getInstance().playGameSound(11);
        this.iCurrblood -= iDamage;
        this.iAttactedType = iAttackedType;
        // Restarts the three-draw hit flash, whose overlay is chosen by iAttackedType.
        iLightIndex = 0;
        //记录怪物死亡状态
        if (iCurrblood <= 0) {
            iCurrblood = 0;
            iState = STATE_ENEMY_DEAD;
            changeState();
            //玩家增加经验及金币
            viewCanvas.heroSprite.killEnemy(enemyInfo.exp, enemyInfo.gold);
            bStunned = false;
        }
    }

    /**
     * True when the centre of the frame rectangle lies within distance r of (x, y); for example,
     * centre (300,200) against (330,240) gives 50, a hit for r = 130.
     */
    public boolean beAttackedBySkill(float x, float y, float r) {
        float dix = this.fX + this.sprX + (this.iWidth / 2);
        float diy = this.fY + this.sprY + (this.iHeight / 2);
        return Math.sqrt(Math.pow(dix - x, 2) + Math.pow(diy - y, 2)) <= r;
    }

    @Override
    public int compareTo(Object o) {
        Enemy e = (Enemy) o;
        return (this.fY + this.sprY + this.iHeight) - ((e.fY + e.sprY + e.iHeight)) > 0 ? 1 : ((this.fY + this.sprY + this.iHeight) - ((e.fY + e.sprY + e.iHeight)) == 0 ? 0 : -1);
    }

    /**
     * Slows the enemy to 40% of base speed for 120 ticks; calling it again restarts the full
     * duration rather than stacking.
     */
    public void doDecSpeed() {
        bDecelerated = true;
        iFlag_Decelereate = 6 * 20;
        fSpeed = enemyInfo.iMoveSpeed * 0.4f;
    }

    /**
     * 画怪物
     */
    public void draw(Canvas canvas) {
        // The health fraction iCurrblood / iBlood, from 1 down to 0, goes to drawMonster along
        // with the current frame.
        act.drawMonster(canvas, iStyel, iState, iBmpIndex, fX, fY, iCurrblood / this.iBlood, iAttactedType);

        // The hit flash plays for three draw calls, centred on the frame rectangle: type 0 or -1
        // uses bmpArrowLight, 1 uses bmpArrowLight2 and 2 uses bmpArrowLight1.
        if (iLightIndex >= 0) {
            if (iAttactedType == 0 || iAttactedType == -1) {
                canvas.drawBitmap(act.bmpArrowLight[iLightIndex], fX + this.sprX + this.iWidth / 2 - act.bmpArrowLight[iLightIndex].getWidth() / 2,
                        fY + this.sprY + this.iHeight / 2 - act.bmpArrowLight[iLightIndex].getHeight() / 2, null);
            } else if (iAttactedType == 1) {
                canvas.drawBitmap(act.bmpArrowLight2[iLightIndex], fX + this.sprX + this.iWidth / 2 - act.bmpArrowLight2[iLightIndex].getWidth() / 2,
                        fY + this.sprY + this.iHeight / 2 - act.bmpArrowLight2[iLightIndex].getHeight() / 2, null);
            } else if (iAttactedType == 2) {
                canvas.drawBitmap(act.bmpArrowLight1[iLightIndex], fX + this.sprX + this.iWidth / 2 - act.bmpArrowLight1[iLightIndex].getWidth() / 2,
                        fY + this.sprY + this.iHeight / 2 - act.bmpArrowLight1[iLightIndex].getHeight() / 2, null);
            }

            this.iLightIndex++;
            // After the flash, an index of -1 turns it off; if the enemy is slowed, the looping
            // slow overlay starts, and move() stops it when the slowdown ends.
            if (iLightIndex >= 3) {
                iLightIndex = -1;
                iAttactedType = -1;

                if (bDecelerated) {
                    bDecelanim = true;
                }
            }
        }

        // The slow overlay loops through five frames, one per draw.
        if (bDecelanim) {
            canvas.drawBitmap(act.bmpArrowanim2[iAnimIndex], fX + this.sprX + this.iWidth / 2 - act.bmpArrowanim2[iAnimIndex].getWidth() / 2,
                    fY + this.sprY + this.iHeight / 2 - act.bmpArrowanim2[iAnimIndex].getHeight() / 2, null);
            iAnimIndex++;
            if (iAnimIndex >= 5) {
                iAnimIndex = 0;
            }
        }

        // The stun icon loops through three frames, centred on the top edge of the frame
        // rectangle.
        if (bStunned) {
            canvas.drawBitmap(act.bmpYun[iYunIndex], fX + this.sprX + this.iWidth / 2 - act.bmpYun[iYunIndex].getWidth() / 2,
                    fY + this.sprY - act.bmpYun[iYunIndex].getHeight() / 2, null);
            iYunIndex++;
            if (iYunIndex >= 3) {
                iYunIndex = 0;
            }
        }

    }

    /**
     * 获取怪物攻击值
     */
    public int getAttackValue() {
        // Returns 0 until iAttSpdCount reaches iAttactSpeed, then resets the counter and rolls
        // damage in [iLowDem, iHighDem) scaled by getAttactUp; iHighDem must exceed iLowDem for
        // nextInt.
        int iValue = 0;

        if (iAttSpdCount >= iAttactSpeed) {
            iAttSpdCount = 0;
            iValue = getAttactUp(Const.RANDOM.nextInt(enemyInfo.iHighDem - enemyInfo.iLowDem) + enemyInfo.iLowDem);
        }

        return iValue;
    }

    /**
     * 判断是否被武器打中
     */
    public boolean isBeAttacked(Weapon weapon) {
        // Tests three points on the weapon's axis against the frame rectangle: half the weapon
        // bitmap's width ahead of weapon.fX/fY along fThta, the point itself, and half a width
        // behind. Any point inside counts as a hit, but for a type-2 weapon the result is whatever
        // weapon.addEnemyId returns for this enemy's id.
        boolean bBe = true;
//判断箭的前端位置是否被怪兽的范围包含
        fAttackPoint_x = (float) (weapon.fX * 2 + act.bmpWeapon[0].getWidth() * Math.cos(weapon.fThta)) / 2f;
        fAttackPoint_y = (float) (weapon.fY * 2 + act.bmpWeapon[0].getWidth() * Math.sin(weapon.fThta)) / 2f;
        if (fAttackPoint_x >= fX + sprX && fAttackPoint_x <= fX + sprX + iWidth
                && fAttackPoint_y >= fY + sprY && fAttackPoint_y <= fY + sprY + iHeight) {
            if (weapon.iCurrType == 2) {
                bBe = weapon.addEnemyId(iCurrId);
            }
        } else {
            //判断箭头的部位
            fAttackPoint_x = weapon.fX;
            fAttackPoint_y = weapon.fY;
            if (fAttackPoint_x >= fX + sprX && fAttackPoint_x <= fX + sprX + iWidth
                    && fAttackPoint_y >= fY + sprY && fAttackPoint_y <= fY + sprY + iHeight) {
                if (weapon.iCurrType == 2) {
                    bBe = weapon.addEnemyId(iCurrId);
                }
            } else {
                fAttackPoint_x = (float) (weapon.fX * 2 - act.bmpWeapon[0].getWidth() * Math.cos(weapon.fThta)) / 2f;
                fAttackPoint_y = (float) (weapon.fY * 2 - act.bmpWeapon[0].getWidth() * Math.sin(weapon.fThta)) / 2f;
                if (fAttackPoint_x >= fX + sprX && fAttackPoint_x <= fX + sprX + iWidth
                        && fAttackPoint_y >= fY + sprY && fAttackPoint_y <= fY + sprY + iHeight) {
                    if (weapon.iCurrType == 2) {
                        bBe = weapon.addEnemyId(iCurrId);
                    }
                } else {
                    bBe = false;
                }
            }
        }

        return bBe;
    }

    /**
     * 怪物主要逻辑处理
     */
    public void logic() {
        // Paused ticks change nothing; a stunned enemy advances frames only once it is dead, so it
        // can still finish dying and be removed.
        if (!Tools.bPaused) {
            if (!bStunned) {
                // picLogic runs before move, so the bAttackable check sees this tick's frame index
                // and iCount.
                picLogic();
                move();
            } else {
                if (iState == STATE_ENEMY_DEAD) {
                    picLogic();
                }
            }
        }
    }
}
