/*
 * Controls the player's archer through a per-tick state machine in logic(). The machine cycles an
 * idle animation, a nine-frame shooting animation that adds weapons to gameCanvas.arrWeapons, and
 * a cooldown set by heroInfo.iAttactSpeed; bShooting decides whether the cooldown leads to another
 * shot. Stats and crit and knockback chances come from the hero level in initHero. beAttacked
 * applies damage, and Enemy calls killEnemy on death to award coins and experience; both report
 * through act.mHandler. The lifetime kill count is read from preferences at construction and
 * written back only by saveKillNum.
 */
package com.callavex.game.tribalhero.role;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.entity.HeroInfoEntity;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.Const;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;
import com.callavex.game.tribalhero.view.GameViewCanvas;

import java.util.Random;

/**
 * 玩家
 */
public class Hero {
    public static final int STATE_HERO_RELEASING = 2000;
    public static final int STATE_HERO_SHOOTING = 2001;
    public static final int STATE_HERO_WAITING = 2002;
    public static int iHero_Exp = 0;
    //当前弓箭的状态
    public int iHeroState;
    //技能暴击 穿透等
    public HeroInfoEntity heroInfo;
    //当前血量
    public int iCurrblood;
    public boolean bShooting;
    private AppGame app;
    private GameActivity act;
    private GameViewCanvas gameCanvas;
    private boolean bCrit = false;
    /**
     * Chance in thousandths, checked by isSkillOccured; for example, 30 means 3%. iRepelRate works
     * the same way.
     */
    private int iCritRate;
    private boolean bRepel = false;
    private int iRepelRate;
    private float fX, fY;
    /**
     * Frame index of the shooting animation (0–8) and of the idle animation (0–7).
     */
    private int iBmpIndex;
    private int iBmpIndexNor;
    /**
     * Tick counter that paces the idle animation to one frame per two ticks.
     */
    private int iNo = 0;
    /**
     * Cooldown counter; it restarts at 9, not 0, so the wait lasts iAttactSpeed minus 9 ticks.
     */
    private int iShootTime = 0;
    private Random random;
    /**
     * Set by beAttacked and cleared by the next draw, which tints that single frame with
     * act.paintFire.
     */
    private boolean bAttacted;
    private int iKillNo = 0;
    private Bitmap curBmp = null;

    public Hero(GameActivity act, GameViewCanvas gameCanvas) {
        this.act = act;
        this.app = (AppGame) act.getApplication();
        this.gameCanvas = gameCanvas;

        random = new Random();
        this.fX = 22 * Tools.DENSITY_LOCAL;
        this.fY = 75 * Tools.DENSITY_LOCAL;
        iBmpIndex = 0;
        iBmpIndexNor = 0;

        // Lifetime kill count, stored as a string under hero_kill_num.
        iKillNo = Integer.valueOf(app.getStringPrefSec("hero_kill_num", "0"));
        bAttacted = false;

        heroInfo = new HeroInfoEntity();
        initHero();
        iShootTime = 9;
        iHeroState = STATE_HERO_RELEASING;
        bShooting = false;
    }

    private void fasheWeapon() {
        // Weapon type 3 fires three weapons at touch_y − 100, touch_y and touch_y + 100. The
        // shared Weapon.iDivideIndex counts them so the sound plays only for the first, and it is
        // reset to 0 afterwards.
        if (Weapon.iType == 3) {
            for (int i = 0; i < 3; i++) {
                Weapon.iDivideIndex++;
                if (Weapon.iDivideIndex == 1) {
                    SoundManager.getInstance().playGameSound(6);
                }
                Weapon weapon = new Weapon(act, gameCanvas, getRndAttact(), gameCanvas.touch_x, gameCanvas.touch_y + (i - 1) * 100);
                // Crit and knockback are rolled separately for each weapon.
                if (bCrit) {
                    if (isSkillOccured(iCritRate)) {
                        weapon.bCritable = true;
                    }
                }

                if (bRepel) {
                    if (isSkillOccured(iRepelRate)) {
                        weapon.bRepelable = true;
                    }
                }
                gameCanvas.arrWeapons.add(weapon);
            }
            Weapon.iDivideIndex = 0;
        } else {
            if (Weapon.iType == 2) {
                SoundManager.getInstance().playGameSound(7);
            } else if (Weapon.iType == 1) {
                SoundManager.getInstance().playGameSound(8);
            } else {
                SoundManager.getInstance().playGameSound(5);
            }

            Weapon weapon = new Weapon(act, gameCanvas, getRndAttact(), gameCanvas.touch_x, gameCanvas.touch_y);
            if (bCrit) {
                if (isSkillOccured(iCritRate)) {
                    weapon.bCritable = true;
                }
            }

            if (bRepel) {
                if (isSkillOccured(iRepelRate)) {
                    weapon.bRepelable = true;
                }
            }
            gameCanvas.arrWeapons.add(weapon);
        }
    }

    /**
     * Damage in [iLowDem, iHighDem); iHighDem must be greater than iLowDem, or nextInt throws.
     */
    private int getRndAttact() {
        return random.nextInt(heroInfo.iHighDem - heroInfo.iLowDem) + heroInfo.iLowDem;
    }

    /**
     * Rate is per thousand: the roll is 1..1000, so rate 100 succeeds 10% of the time and 0 never
     * does.
     */
    private boolean isSkillOccured(int iRate) {
        return Const.RANDOM.nextInt(1000) + 1 <= iRate;
    }

    public void beAttacked(int iDamage) {
        // Hits are ignored once blood is 0. Otherwise blood is clamped at 0 and the remaining
        // value is posted as MSG_SET_HP.
        if (iCurrblood > 0) {
            iCurrblood -= iDamage;
            bAttacted = true;
            if (iCurrblood < 0) {
                iCurrblood = 0;
            }
            Message msg = act.mHandler.obtainMessage();
            msg.what = GameActivity.MSG_SET_HP;
            msg.arg1 = iCurrblood;
            act.mHandler.sendMessage(msg);
        }
    }

    public void draw(Canvas canvas) {
        // The bitmap is chosen by Weapon.iType: row 1 is the shooting animation and row 0 the idle
        // one, which also shows during cooldown with its index held.
        if (iHeroState == STATE_HERO_SHOOTING) {
            curBmp = act.getBmp(Weapon.iType, 1, iBmpIndex);
        } else {
            curBmp = act.getBmp(Weapon.iType, 0, iBmpIndexNor);
        }

        if (bAttacted) {
            canvas.drawBitmap(curBmp, fX, fY, act.paintFire);
            bAttacted = false;
        } else {
            canvas.drawBitmap(curBmp, fX, fY, null);
        }
    }

    /**
     * Reloads stats for the saved hero level and refills blood. Crit is enabled from level 1 at
     * (level−1)*10 per thousand and knockback from level 2 at (level−2)*10, each capped at 100;
     * for example, level 4 gives 30 and 20, that is 3% and 2%.
     */
    public void initHero() {
        heroInfo.setHeroInfo(app.getHeroLv());
        iCurrblood = heroInfo.iHP;

        if (heroInfo.iLv >= 1) {
            bCrit = true;
            iCritRate = (heroInfo.iLv - 1) * 10;
            if (iCritRate >= 100) {
                iCritRate = 100;
            }
        }
        if (heroInfo.iLv >= 2) {
            bRepel = true;
            iRepelRate = (heroInfo.iLv - 2) * 10;
            if (iRepelRate >= 100) {
                iRepelRate = 100;
            }
        }
        iNo = 0;
    }

    public void killEnemy(int iExp, int iCoins) {
        //按卡片加成计算金币及经验值
        if (!(app.arrKpian[0] == 0) && !(app.arrKpian[1] == 0)) {
            iCoins = iCoins * 5;
        } else if (!(app.arrKpian[0] == 0)) {
            iCoins = iCoins * 2;
        } else if (!(app.arrKpian[1] == 0)) {
            iCoins = iCoins * 3;
        }


        if (!(app.arrKpian[2] == 0) && !(app.arrKpian[3] == 0)) {
            iExp = iExp * 5;
        } else if (!(app.arrKpian[2] == 0)) {
            iExp = iExp * 2;
        } else if (!(app.arrKpian[3] == 0)) {
            iExp = iExp * 3;
        }

        // Messages with what 9999 are posted only when the count reaches exactly 100 (arg1 21) or
        // 500 (arg1 22).
        iKillNo++;
        if (iKillNo == 100) {
            Message msg = act.mHandler.obtainMessage();
            msg.what = 9999;
            msg.arg1 = 21;
            act.mHandler.sendMessage(msg);
        } else if (iKillNo == 500) {
            Message msg = act.mHandler.obtainMessage();
            msg.what = 9999;
            msg.arg1 = 22;
            act.mHandler.sendMessage(msg);
        }

        // Experience accumulates on the activity, while coins are saved at once and MSG_SET_ICONS
        // is sent.
        act.iEarnedExp += iExp;
        app.saveCoin(app.getCoin() + iCoins);
        act.mHandler.sendEmptyMessage(GameActivity.MSG_SET_ICONS);
    }

    public void logic() {
        // iNo rises every tick but is reset only in the idle branch, so the first idle frame after
        // shooting advances at once.
        iNo++;
        if (iHeroState == STATE_HERO_SHOOTING) {
            iBmpIndex++;
            //射击
            if (iBmpIndex >= 9) {
                iBmpIndex = 0;
                //发射武器
                fasheWeapon();
                //間隔時間
                this.iHeroState = STATE_HERO_WAITING;
            }
        } else if (iHeroState == STATE_HERO_WAITING) {
            //状态变回待命状态
            iShootTime++;
            // Example: with iAttactSpeed 15 the counter goes from 9 to 15, six ticks; after that
            // the hero shoots again if bShooting is still set, otherwise it goes idle.
            if (iShootTime >= heroInfo.iAttactSpeed) {
                iShootTime = 9;
                if (bShooting) {
                    iHeroState = STATE_HERO_SHOOTING;
                } else {
                    iHeroState = STATE_HERO_RELEASING;
                }
            }
        } else if (iHeroState == STATE_HERO_RELEASING) {
            if (iNo >= 2) {
                iNo = 0;
                iBmpIndexNor++;
                if (iBmpIndexNor >= 8) {
                    iBmpIndexNor = 0;
                }
            }
        }
    }

    /**
     * Persists the kill count that the constructor reads back.
     */
    public void saveKillNum() {
        app.setStringPrefSec("hero_kill_num", "" + iKillNo);
    }
}
