/*
 * Runs one level of the game. A loading thread decodes the bitmaps, parses the monster wave list
 * and builds the skill stats, then posts MSG_START so the main thread creates the GameViewCanvas
 * and binds the HUD. Game code reports back through mHandler messages: these update HP, coins and
 * weapon counts, step the four skill cooldown rings tick by tick, and end the level with a result
 * screen or a timed paid-revival dialog. Pause state is kept in the static Tools.bPaused flag and
 * progress in Const.GAME_STATE, which onResume and onWindowFocusChanged read. Public bitmaps,
 * atlas entries, getBmp and drawMonster supply the images for drawing, and onDestroy saves usage
 * counts and recycles the loaded bitmaps.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.entity.SkillDiZhenInfoEntity;
import com.callavex.game.tribalhero.entity.SkillDiciInfoEntity;
import com.callavex.game.tribalhero.entity.SkillHuoyuInfoEntity;
import com.callavex.game.tribalhero.entity.SkillLuoShiInfoEntity;
import com.callavex.game.tribalhero.entity.SpritePosInfo;
import com.callavex.game.tribalhero.pay.PayInterface;
import com.callavex.game.tribalhero.role.Enemy;
import com.callavex.game.tribalhero.role.Weapon;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.CircleProgress;
import com.callavex.game.tribalhero.utils.Const;
import com.callavex.game.tribalhero.utils.PayUtil;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;
import com.callavex.game.tribalhero.view.GameViewCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Activity implements PayInterface {
	// 设定血量以及英雄等级
	private TextView tvHeroLv, tvHeroLvBian, tvMoney, tvMoneyBian, tvHeroHP, tvHeroHPBian, tvTopCenter, tvTopCenterBian;
	/**
	 * Message codes are public so other game classes can post them to mHandler. Each value selects
	 * one case of handleMessage, and arg1 carries the HP value or the weapon index in the cases
	 * that read it.
	 */
	public static final int MSG_SET_ICONS = 3456, MSG_SET_HEROLV = 3457, MSG_SET_HP = 3458, MSG_SET_WEAPONCOUNT = 3459,
			MSG_GAME_SUCCESS = 3460;
	/**
	 * progressBar shows hero HP, with its max set to the hero's full HP. progressSurrBar is the
	 * revival countdown inside the dialog and exists only after getResurrection has run.
	 */
	private ProgressBar progressBar, progressSurrBar;
	// 暂停时候的相关定义
	private Button btnPause, btnResume, btnReplay, btnExit, btnMusic, btnSound, btnHelp;
	private RelativeLayout rlPause;
	private GameViewCanvas gameView = null;
	// 装备选择的相关内容
	private TextView[] tvWeapen, tvWeapenBian;
	private MyClickListener mClick;
	private Resources res;
	private RelativeLayout[] rlWeapen;
	private Button[] btnWeapon;
	/**
	 * Expanded or collapsed flags for sliding weapon buttons 1, 2 and 3. Each is flipped by its
	 * own animation listener when a slide ends, and bWeapenChoose2 alone decides which way the
	 * next click slides.
	 */
	private boolean bWeapenChoose0, bWeapenChoose1, bWeapenChoose2;
	/**
	 * Zero-based level and scene being played. The HUD shows each plus one, and the level wraps to
	 * the next scene after 9.
	 */
	private int iCurLevel, iCurScene;
	private AppGame app;
	/**
	 * One cooldown ring per skill. They are filled in initSkillPro on the loading thread, before
	 * initTools sets their icons.
	 */
	private CircleProgress[] circleProBar;
	/**
	 * Skill cooldown tick codes. Each case reposts itself until its counter runs out, so sending
	 * the first message starts a full cooldown.
	 */
	public static final int MSG_SKILL_PRO_0 = 4000, MSG_SKILL_PRO_1 = 4001, MSG_SKILL_PRO_2 = 4002,
			MSG_SKILL_PRO_3 = 4003;
	/**
	 * Internal codes that are only posted from inside this class.
	 */
	private final int MSG_PROGRESS_BAR = 4100, MSG_PAY_FAILED = 4101, MSG_RESURRECTION = 4102, MSG_START = 4103;

	/**
	 * Saved per-skill use counts, loaded in initTools.
	 */
	public int[] iSkillUsed;
	public SkillDiZhenInfoEntity diZhenInfo;
	public SkillHuoyuInfoEntity huoyuInfo;
	public SkillLuoShiInfoEntity luoShiInfo;
	public SkillDiciInfoEntity diciInfo;
	/**
	 * Starts at zero in initTools and is passed to ResultActivity on both a win and a loss.
	 */
	public int iEarnedExp;
	private int iCoin;
	/**
	 * skillProgress holds each skill's remaining cooldown in percent, with 100 meaning idle.
	 * iWeaponUsed counts uses per weapon and is saved again in onDestroy.
	 */
	private int[] skillProgress, iWeaponUsed;
	/**
	 * Set true when a cooldown ends or a skill is unlocked, and false for locked skills in
	 * initTools.
	 */
	public boolean[] bSkillCanClick;
	/**
	 * Wave schedule parsed from the level string. Matching indexes give a spawn time (already
	 * doubled) and a one-based monster type.
	 */
	public LinkedList<Integer> arrEnemyTime, arrEnemyType;
	private Matrix monsterMatrix;

	/**
	 * The revival dialog is non-null only while it is up. bShowDialog records that it was shown,
	 * and bProgress tells the countdown to stop after the revive button is pressed.
	 */
	private Dialog dialog;
	private boolean bShowDialog, bProgress;

	// 各种图片占用内存一览
	public Bitmap bmpBarrier, bmpBg, bmpBaoji, bmpJitui;
	public Bitmap[] bmpArrowLight, bmpArrowLight1, bmpArrowLight2, bmpArrowanim2, arrBmpSkillLast;
	public Bitmap[] bmpWeapon, bmpYun, bmpLuoshi, bmpHuoyu;
	/**
	 * Hero animation frames keyed by resource name. Soft references let the runtime drop them
	 * under memory pressure, and getBmp reloads any dropped frame.
	 */
	public HashMap<String, SoftReference<Bitmap>> heroBmp;
	public Bitmap[] arrBmpHP;
	public Bitmap[] bmpEnemy;
	/**
	 * Source rectangles and offsets for every loaded monster atlas, keyed by frame name without
	 * its extension; all atlases share this one map.
	 */
	public HashMap<String, SpritePosInfo> monsterPosInfo;
	public Bitmap bmpRange, bmpUnRange;

	public Paint paintFire, paintIce;
	/**
	 * Ratio of the decoded R.drawable.baoji width to a 71 px reference. Every atlas coordinate
	 * read from JSON is multiplied by it.
	 */
	private float fBmpDesity;

	/**
	 * The handler is created while the activity is constructed, so it runs on the main thread.
	 * Every UI change made here therefore happens on that thread, whichever thread posted the
	 * message.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// arg1 is the current HP. Zero or below ends the level through showGameOver(false),
			// which offers the revival dialog.
			case MSG_SET_HP:
				tvHeroHP.setText(" " + msg.arg1 + " ");
				tvHeroHPBian.setText(" " + msg.arg1 + " ");
				progressBar.setProgress(msg.arg1);
				if (msg.arg1 <= 0) {
					showGameOver(false);
				}
				break;
			case MSG_SET_ICONS:
				// Re-reads the coin total from storage rather than taking it from a message
				// argument.
				iCoin = app.getCoin();
				tvMoney.setText(" " + iCoin + " ");
				tvMoneyBian.setText(" " + iCoin + " ");
				break;
			// arg1 is the weapon index, 0 to 2. The new count is already in Tools.iWeaponCounts
			// and is persisted here.
			case MSG_SET_WEAPONCOUNT:
				tvWeapen[msg.arg1].setText(new StringBuilder().append(Tools.iWeaponCounts[msg.arg1]).toString());
				tvWeapenBian[msg.arg1].setText(new StringBuilder().append(Tools.iWeaponCounts[msg.arg1]).toString());
				app.saveWeaponCount(msg.arg1, Tools.iWeaponCounts[msg.arg1]);
				iWeaponUsed[msg.arg1]++;
				// The equality test makes the achievement fire once, on the hundredth use. Use
				// counts are saved across levels, so that use can come in any level. Weapon 0 maps
				// to achievement 15, weapon 2 to 17.
				if (iWeaponUsed[msg.arg1] == 100) {// 使用100次成就
					app.saveAchieve(msg.arg1 + 15, AchieveActivity.TAG_STATE_ABLE);
				}
				break;
			case MSG_GAME_SUCCESS:
				showGameOver(true);
				break;
			// Each tick removes one percent and reposts after diZhenInfo.iColdTime ms, so a full
			// cooldown is 100 ticks. While paused, the counter freezes but the loop keeps polling,
			// and it stops only once resetSkill has put the counter back to 100.
			case MSG_SKILL_PRO_0:
				if (!Tools.bPaused) {
					skillProgress[0]--;
					// Elapsed time is (100 - progress) * iColdTime ms. Damage lands on the tick
					// that crosses a whole second while elapsed is within iDuration seconds. With
					// iColdTime 300, the ticks at 1200, 2100 and 3000 ms hit (remainders 200, 100
					// and 0). Damage is drawn from iLowDem to iHighDem - 1, so iHighDem must
					// exceed iLowDem or nextInt throws.
					if (((100 - skillProgress[0]) * diZhenInfo.iColdTime) % 1000 < diZhenInfo.iColdTime
							&& (100 - skillProgress[0]) * diZhenInfo.iColdTime <= diZhenInfo.iDuration * 1000) {
						for (Enemy enemy : gameView.arrEnemys) {
							if (enemy.iState != Enemy.STATE_ENEMY_DEAD) {
								enemy.beAttacked(Const.RANDOM.nextInt(
										diZhenInfo.iHighDem - diZhenInfo.iLowDem) + diZhenInfo.iLowDem, 2);
							}
						}
					}
					// 晕眩时间为上一次攻击之后为一个攻击周期时间
					if (Math.abs((100 - skillProgress[0]) * diZhenInfo.iColdTime - diZhenInfo.iDuration * 1000) < diZhenInfo.iColdTime) {
						for (Enemy enemy : gameView.arrEnemys) {
							enemy.bStunned = false;
						}
					}
					// At zero, the ring is cleared, the counter is rearmed to 100 and the skill
					// becomes clickable. break skips the repost, which ends the loop.
					if (skillProgress[0] <= 0) {
						circleProBar[0].setMainProgress(0);
						skillProgress[0] = 100;
						bSkillCanClick[0] = true;
						break;
					} else {
						circleProBar[0].setMainProgress(skillProgress[0]);
					}
				} else {
					// A paused loop ends only when the counter already reads 100. Any other value
					// keeps polling, so the cooldown resumes where it stopped once play continues.
					if (skillProgress[0] == 100) {
						bSkillCanClick[0] = true;
						break;
					}
				}
				mHandler.sendEmptyMessageDelayed(MSG_SKILL_PRO_0, diZhenInfo.iColdTime);
				break;
			// Same countdown as skill 0 without the damage step, paced by huoyuInfo.iColdTime.
			case MSG_SKILL_PRO_1:
				if (!Tools.bPaused) {
					skillProgress[1]--;
					if (skillProgress[1] <= 0) {
						circleProBar[1].setMainProgress(0);
						skillProgress[1] = 100;
						bSkillCanClick[1] = true;
						break;
					} else {
						circleProBar[1].setMainProgress(skillProgress[1]);
					}
				} else {
					if (skillProgress[1] == 100) {
						bSkillCanClick[1] = true;
						break;
					}
				}
				mHandler.sendEmptyMessageDelayed(MSG_SKILL_PRO_1, huoyuInfo.iColdTime);
				break;
			case MSG_SKILL_PRO_2:
				if (!Tools.bPaused) {
					skillProgress[2]--;
					// The counter resets only below zero, so the ring is drawn at 0 for one tick
					// and this cycle takes 101 ticks, against 100 for skills 0 and 1. The ring
					// stays at 0 after the counter rearms.
					if (skillProgress[2] < 0) {
						skillProgress[2] = 100;
						bSkillCanClick[2] = true;
						break;
					} else {
						circleProBar[2].setMainProgress(skillProgress[2]);
					}
				} else {
					if (skillProgress[2] == 100) {
						bSkillCanClick[2] = true;
						break;
					}
				}
				mHandler.sendEmptyMessageDelayed(MSG_SKILL_PRO_2, luoShiInfo.iColdTime);
				break;
			case MSG_SKILL_PRO_3:
				if (!Tools.bPaused) {
					skillProgress[3]--;
					// Same below-zero rule as skill 2, paced by diciInfo.iColdTime.
					if (skillProgress[3] < 0) {
						skillProgress[3] = 100;
						bSkillCanClick[3] = true;
						break;
					} else {
						circleProBar[3].setMainProgress(skillProgress[3]);
					}
				} else {
					if (skillProgress[3] == 100) {
						bSkillCanClick[3] = true;
						break;
					}
				}
				mHandler.sendEmptyMessageDelayed(MSG_SKILL_PRO_3, diciInfo.iColdTime);
				break;
			// Revival countdown of 500 steps, one every 10 ms, about five seconds from
			// getResurrection. It runs only while the dialog is showing. A set bProgress (revive
			// pressed) ends the loop and clears the flag. The bar is read before the decrement, so
			// noResurrection fires on the tick after the bar shows 0.
			case MSG_PROGRESS_BAR:
				if (dialog != null && dialog.isShowing() && bShowDialog) {
					if (bProgress) {
						bProgress = false;
						break;
					}
					int progress = progressSurrBar.getProgress() - 1;
					if (progressSurrBar.getProgress() <= 0) {
						noResurrection();
					} else {
						progressSurrBar.setProgress(progress);
						progressSurrBar.setSecondaryProgress(progress);
						mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_BAR, 10);
					}
				} else {
					bProgress = false;
				}
				break;
			// A refused verification and a failed payment both end the level as a loss.
			case MSG_PAY_FAILED:
				noResurrection();
				break;
			// Posted by paySuccess. It closes the dialog, refills HP to heroInfo.iHP, unpauses
			// with music, and hits each living enemy with Integer.MAX_VALUE damage.
			case MSG_RESURRECTION:
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
				int iHp = gameView.heroSprite.heroInfo.iHP;
				tvHeroHP.setText(" " + iHp + " ");
				tvHeroHPBian.setText(" " + iHp + " ");
				progressBar.setProgress(iHp);
				gameView.heroSprite.iCurrblood = iHp;
				Tools.bPaused = false;
				SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
				btnPause.setBackgroundResource(R.drawable.btn_pause_s);
				for (Enemy enemy : gameView.arrEnemys) {
					if (enemy.iState != Enemy.STATE_ENEMY_DEAD) {
						enemy.beAttacked(Integer.MAX_VALUE, 2);
					}
				}
				break;
			// Falls back to the default weapon.
			case Weapon.MSG_RESET_TYPE:
				changeWeaponState(0);
				break;
			// Generic achievement unlock: arg1 is the id of the achievement to save.
			case 9999:
				app.saveAchieve(msg.arg1, AchieveActivity.TAG_STATE_ABLE);
				break;
			// Runs after the loading thread has filled the bitmaps, wave lists and skill stats.
			// The view must exist before initView, which reads the hero's full HP from it.
			// initSkillPro must have run before initTools sets the ring icons.
			case MSG_START:
				gameView = new GameViewCanvas(GameActivity.this);
				RelativeLayout lr = (RelativeLayout) findViewById(R.id.rl_main);
				lr.addView(gameView);
				initView();
				initTools();
				// Saved weapon counts are loaded and shown before play starts.
				Tools.iWeaponCounts = app.getAllWeaponCount();
				for (int i = 0; i < tvWeapen.length; i++) {
					tvWeapen[i].setText(new StringBuilder().append(Tools.iWeaponCounts[i]).toString());
					tvWeapenBian[i].setText(new StringBuilder().append(Tools.iWeaponCounts[i]).toString());
				}
				// State 8000 is set before changeGametToPause(false) so the pause panel gets
				// hidden. Scene 0 level 0 then switches to 8005 and pauses behind the help screen;
				// onWindowFocusChanged undoes this when focus returns.
				Const.GAME_STATE = 8000;
				changeGametToPause(false);
				monsterMatrix = new Matrix();
				if (iCurLevel == 0 && iCurScene == 0) {
					Toast.makeText(getApplicationContext(), "第一关为试玩关卡，技能暂时打开哦～", Toast.LENGTH_LONG).show();
					Const.GAME_STATE = 8005;
					Intent intent = new Intent(GameActivity.this, HelpActivity.class);
					startActivity(intent);
					changeGametToPause(true);
				}
				// Hiding rl_start also enables the Back-key pause toggle in onKeyDown.
				findViewById(R.id.rl_start).setVisibility(View.GONE);
			}
		}

	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("TAG", "I'm Android 4.0");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("qq", "GameViewActivity---------->onCreate");
		// Level and scene come from the launching intent, defaulting to 0, and are copied into the
		// application object.
		app = (AppGame) getApplication();
		iCoin = app.getCoin();
		iCurLevel = getIntent().getIntExtra("curlevel", 0);
		iCurScene = getIntent().getIntExtra("curscene", 0);
		app.iCurLevel = iCurLevel;
		app.iCurScene = iCurScene;
		setContentView(R.layout.game_view);

		arrEnemyType = new LinkedList<Integer>();
		arrEnemyTime = new LinkedList<Integer>();
		// State 8002 holds while resources load; MSG_START replaces it with 8000.
		Const.GAME_STATE = 8002;
		// 在后台线程加载资源，完成后通知主线程开始游戏
		new Thread() {
			// Order matters: loadImg sets res, bmpEnemy and fBmpDesity, getMonsterInfo fills
			// arrEnemyType, and loadMonsterBMP needs both. initSkillPro comes before MSG_START
			// because initTools reads the rings it creates.
			public void run() {
				loadImg();
				getMonsterInfo();
				loadMonsterBMP();
				initSkillPro();
				mHandler.sendEmptyMessage(MSG_START);
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// Kill totals and weapon use counts are saved first, because the fields they are read from
		// are cleared below.
		gameView.heroSprite.saveKillNum();
		for (int i = 0; i < iWeaponUsed.length; i++) {
			app.saveUsedWeaponCount(i, iWeaponUsed[i]);
		}
		// Pending messages are removed so that no case runs against the recycled bitmaps and null
		// fields that follow.
		mHandler.removeMessages(MSG_SET_ICONS);
		mHandler.removeMessages(MSG_SET_HEROLV);
		mHandler.removeMessages(MSG_SET_HP);
		mHandler.removeMessages(MSG_SET_WEAPONCOUNT);
		mHandler.removeMessages(MSG_GAME_SUCCESS);
		mHandler.removeMessages(MSG_SKILL_PRO_0);
		mHandler.removeMessages(MSG_SKILL_PRO_1);
		mHandler.removeMessages(MSG_SKILL_PRO_2);
		mHandler.removeMessages(MSG_SKILL_PRO_3);
		mHandler.removeMessages(MSG_PROGRESS_BAR);
		mHandler.removeMessages(MSG_PAY_FAILED);
		mHandler.removeMessages(MSG_RESURRECTION);
		mHandler.removeMessages(MSG_START);
		// Recycles the bitmaps and empties the wave lists before the references are dropped.
		recycleAll();
		diZhenInfo = null;
		huoyuInfo = null;
		luoShiInfo = null;
		diciInfo = null;
		gameView = null;
		app = null;
		progressBar = null;
		tvHeroLv = null;
		tvHeroLvBian = null;
		tvMoney = null;
		tvMoneyBian = null;
		tvHeroHP = null;
		tvHeroHPBian = null;
		tvTopCenter = null;
		tvTopCenterBian = null;
		btnPause = null;
		rlPause = null;
		btnResume = null;
		btnReplay = null;
		btnExit = null;
		btnMusic = null;
		btnSound = null;
		btnHelp = null;
		mClick = null;
		res = null;
		circleProBar = null;
		bSkillCanClick = null;
		arrEnemyTime = null;
		arrEnemyType = null;
		monsterMatrix = null;
		dialog = null;
		progressSurrBar = null;
		// Switching to an empty layout detaches the game views from the window.
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v("qq", "GameViewActivity--------onPause");
	}

	protected void onRestart() {
		super.onRestart();
		Log.v("qq", "GameViewActivity--------onRestart");
	}

	protected void onResume() {
		super.onResume();
		Log.v("qq", "GameViewActivity--------onResume");
		// Each of these states leads away from the level: 9001 to the scene list, 9000 to a replay
		// of the same level, and 9002 to the next level.
		if (Const.GAME_STATE == 9001) {
			findViewById(R.id.rl_start).setVisibility(View.VISIBLE);
			Intent intent = new Intent(GameActivity.this, SceneActivity.class);
			startActivity(intent);
			finish();
		} else if (Const.GAME_STATE == 9000) {
			findViewById(R.id.rl_start).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_pause).setVisibility(View.GONE);
			replay();
		} else if (Const.GAME_STATE == 9002) {
			findViewById(R.id.rl_pause).setVisibility(View.VISIBLE);
			nextLevel();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, but it pauses only while neither the pause panel nor the start
		// overlay is visible. Pausing shows rl_pause, so a second Back does nothing and resuming
		// needs the panel buttons.
		boolean bHandled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (findViewById(R.id.rl_pause).getVisibility() != View.VISIBLE
					&& findViewById(R.id.rl_start).getVisibility() != View.VISIBLE) {
				Tools.bPausePressed = true;
				Tools.bPaused = !Tools.bPaused;
				if (Tools.bPaused) {
					SoundManager.getInstance().pauseBgSound(iCurScene + 1);
					btnPause.setBackgroundResource(R.drawable.btn_resume_s);
					rlPause.setVisibility(View.VISIBLE);
				} else {
					SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
					btnPause.setBackgroundResource(R.drawable.btn_pause_s);
					rlPause.setVisibility(View.GONE);
				}
			}
			break;

		default:
			bHandled = super.onKeyDown(keyCode, event);// 在activity中传播
			break;
		}
		return bHandled;
	}

	// 点击事件
	class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			SoundManager.getInstance().playGameSound(4);
			if (v.getId() == R.id.btn_pause) {
				Tools.bPausePressed = true;
				Tools.bPaused = !Tools.bPaused;
				if (Tools.bPaused) {
					SoundManager.getInstance().pauseBgSound(iCurScene + 1);
					v.setBackgroundResource(R.drawable.btn_resume_s);
					rlPause.setVisibility(View.VISIBLE);
				} else {
					SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
					v.setBackgroundResource(R.drawable.btn_pause_s);
					rlPause.setVisibility(View.GONE);
				}
			} else if (v.getId() == R.id.btn_resume) {
				Tools.bPausePressed = true;
				Tools.bPaused = !Tools.bPaused;
				SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
				btnPause.setBackgroundResource(R.drawable.btn_pause_s);
				rlPause.setVisibility(View.GONE);
			} else if (v.getId() == R.id.btn_replay) {
				Tools.bPausePressed = true;
				Tools.bPaused = !Tools.bPaused;
				SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
				btnPause.setBackgroundResource(R.drawable.btn_pause_s);
				rlPause.setVisibility(View.GONE);
				replay();
			} else if (v.getId() == R.id.btn_exit) {
				// resetSkill rearms every cooldown to 100 so paused tick loops stop, and then the
				// level screen for the current scene opens.
				resetSkill();
				Intent intent = new Intent(GameActivity.this, TempActivity.class);
				intent.putExtra("levelactivity", true);
				intent.putExtra("scene", iCurScene);
				startActivity(intent);
				finish();
			} else if (v.getId() == R.id.btn_p_music) {
				// The music flag is stored in the application object and applied to the background
				// track immediately.
				if (app.getMusicFlag()) {
					btnMusic.setBackgroundResource(R.drawable.btn_pause_musc_off);
					app.setMusicFlag(false);
					SoundManager.getInstance().pauseBgSound(iCurScene + 1);
				} else {
					btnMusic.setBackgroundResource(R.drawable.btn_pause_musc_on);
					app.setMusicFlag(true);
					SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
				}
			} else if (v.getId() == R.id.btn_p_sound) {
				// Only the stored flag changes; no sound that is already playing is stopped.
				if (app.getSoundFlag()) {
					btnSound.setBackgroundResource(R.drawable.btn_sound_off_0);
					app.setSoundFlag(false);
				} else {
					btnSound.setBackgroundResource(R.drawable.btn_sound_on_0);
					app.setSoundFlag(true);
				}
			} else if (v.getId() == R.id.btn_p_help) {
				rlPause.setVisibility(View.GONE);
				Const.GAME_STATE = 8005;
				Intent intent = new Intent(GameActivity.this, HelpActivity.class);
				startActivity(intent);
			} else if (v.getId() == R.id.btn_resurreciton) {
				// Setting bProgress first stops the revival countdown on its next tick, whatever
				// the payment outcome.
				bProgress = true;
				// A failed verification skips the payment dialog and ends the level as a loss.
				if (!app.doVerification()) {
					Toast.makeText(GameActivity.this, "付费失败", Toast.LENGTH_SHORT).show();
					mHandler.sendEmptyMessage(MSG_PAY_FAILED);
				} else
					PayUtil.showPayDialog(GameActivity.this, 9);
			} else {
				doWeaponMove(v);
			}
		}
	}

	/**
	 * Runs on the loading thread. Each skill's stats are built from its saved level, then
	 * iColdTime is scaled by 10 to become the delay in ms between one-percent ticks. A value of 3
	 * becomes 30 ms, so 100 ticks take 3000 ms: the unscaled value in seconds.
	 */
	private void initSkillPro() {
		circleProBar = new CircleProgress[4];
		circleProBar[0] = (CircleProgress) findViewById(R.id.roundBar1);
		circleProBar[1] = (CircleProgress) findViewById(R.id.roundBar2);
		circleProBar[2] = (CircleProgress) findViewById(R.id.roundBar3);
		circleProBar[3] = (CircleProgress) findViewById(R.id.roundBar4);
		int[] allSkillLv = app.getAllSkillLv();
		diZhenInfo = new SkillDiZhenInfoEntity();
		diZhenInfo.setSkillEntity(allSkillLv[0]);
		diZhenInfo.iColdTime = diZhenInfo.iColdTime * 10;
		huoyuInfo = new SkillHuoyuInfoEntity();
		huoyuInfo.setSkillInfoEntity(allSkillLv[1]);
		huoyuInfo.iColdTime = huoyuInfo.iColdTime * 10;
		luoShiInfo = new SkillLuoShiInfoEntity();
		luoShiInfo.setSkillInfoEntity(allSkillLv[2]);
		luoShiInfo.iColdTime = luoShiInfo.iColdTime * 10;
		diciInfo = new SkillDiciInfoEntity();
		diciInfo.setSkillInfoEntity(allSkillLv[3]);
		diciInfo.iColdTime = diciInfo.iColdTime * 10;
		// All counters start at 100, the idle value that the paused tick branch treats as
		// finished.
		skillProgress = new int[4];
		for (int i = 0; i < skillProgress.length; i++) {
			skillProgress[i] = 100;
		}
	}
	
	/**
	 * Binds the HUD once the game view exists. Each number goes to a plain view and to its Bian
	 * twin, which gets Tools.miaobian with 3 scaled by Tools.DENSITY_LOCAL; weapon twins use an
	 * unscaled 3.
	 */
	private void initView() {
tvHeroLvBian = (TextView)findViewById(R.id.tv_top_left_helolv_bian);
tvHeroLv = (TextView)findViewById(R.id.tv_top_left_helolv);
tvMoneyBian = (TextView)findViewById(R.id.tv_top_right_money_bian);
tvMoney = ((TextView)findViewById(R.id.tv_top_right_money));
tvHeroHPBian = ((TextView)findViewById(R.id.tv_top_left_hp_bian));
tvHeroHP = ((TextView)findViewById(R.id.tv_top_left_hp));
tvTopCenter = ((TextView)findViewById(R.id.tv_top_center));
tvTopCenterBian = ((TextView)findViewById(R.id.tv_top_center_bian));
// Three counters matching Tools.iWeaponCounts[0..2], which changeWeaponState checks for buttons 1
// to 3. Button 0 has no counter.
tvWeapen = new TextView[3];
tvWeapenBian = new TextView[3];
int[] iWeaponTextBian = {R.id.tv_weapen_1_bian,R.id.tv_weapen_2_bian,R.id.tv_weapen_3_bian};
int[] iWeaponText = {R.id.tv_weapen_1,R.id.tv_weapen_2,R.id.tv_weapen_3};
for (int i = 0; i < iWeaponText.length; i++) {
tvWeapenBian[i] = (TextView)findViewById(iWeaponTextBian[i]);
tvWeapen[i] = (TextView)findViewById(iWeaponText[i]);
}
// A single typeface is loaded once from assets and shared by all HUD text.
Typeface typeFaceBebas = Typeface.createFromAsset(this.getAssets(), "fonts/Impact.ttf");
tvHeroHP.setTypeface(typeFaceBebas);
tvHeroHPBian.setTypeface(typeFaceBebas);
tvHeroLv.setTypeface(typeFaceBebas);
tvHeroLvBian.setTypeface(typeFaceBebas);
tvMoneyBian.setTypeface(typeFaceBebas);
tvMoney.setTypeface(typeFaceBebas);
tvTopCenter.setTypeface(typeFaceBebas);
tvTopCenterBian.setTypeface(typeFaceBebas);
Tools.miaobian(tvHeroHPBian, 3 * Tools.DENSITY_LOCAL);
Tools.miaobian(tvHeroLvBian, 3 * Tools.DENSITY_LOCAL);
Tools.miaobian(tvMoneyBian, 3 * Tools.DENSITY_LOCAL);
Tools.miaobian(tvTopCenterBian, 3 * Tools.DENSITY_LOCAL);
for (int i = 0; i < iWeaponText.length; i++) {
Tools.miaobian(tvWeapenBian[i], 3);
tvWeapen[i].setTypeface(typeFaceBebas);
tvWeapenBian[i].setTypeface(typeFaceBebas);
}

		mClick = new MyClickListener();
		rlWeapen = new RelativeLayout[4];
		btnWeapon = new Button[4];
		int[] iWeaponLayout = { R.id.rl_weapen_0, R.id.rl_weapen_1, R.id.rl_weapen_2, R.id.rl_weapen_3 };
		int[] iWeaponBtn = { R.id.btn_w0, R.id.btn_w1, R.id.btn_w2, R.id.btn_w3 };
		// Each weapon button is tagged with its index as a string, which doWeaponMove parses back
		// to pick the weapon.
		for (int i = 0; i < iWeaponLayout.length; i++) {
			rlWeapen[i] = (RelativeLayout) findViewById(iWeaponLayout[i]);
			btnWeapon[i] = (Button) findViewById(iWeaponBtn[i]);
			btnWeapon[i].setOnClickListener(mClick);
			btnWeapon[i].setTag(String.valueOf(i));
		}
		progressBar = (ProgressBar) findViewById(R.id.progressbar_hp);
		// The bar's scale is the hero's full HP, so MSG_SET_HP can pass raw HP values.
		int hpMax = gameView.heroSprite.heroInfo.iHP;
		progressBar.setMax(hpMax);
		progressBar.setProgress(hpMax);
		progressBar.setSecondaryProgress(hpMax);
		tvHeroHP.setText(" " + hpMax + " ");
		tvHeroHPBian.setText(" " + hpMax + " ");
		btnPause = (Button) findViewById(R.id.btn_pause);
		btnPause.setOnClickListener(mClick);
		// Vertical gradient over the first 20 px of the level label, clamped below that.
		LinearGradient lg2 = new LinearGradient(0, 0, 0, 20, getResources().getColor(R.color.hero_level_1), getResources().getColor(R.color.hero_level_2),
				Shader.TileMode.CLAMP);
		tvTopCenter.getPaint().setShader(lg2);
		// Scene and level are shown one-based: scene 0 level 2 reads 1-3.
		tvTopCenter.setText(" " + (iCurScene + 1) + "-" + (iCurLevel + 1) + " ");
		tvTopCenterBian.setText(" " + (iCurScene + 1) + "-" + (iCurLevel + 1) + " ");
		rlPause = (RelativeLayout) findViewById(R.id.rl_pause);
		btnResume = (Button) findViewById(R.id.btn_resume);
		btnReplay = (Button) findViewById(R.id.btn_replay);
		btnExit = (Button) findViewById(R.id.btn_exit);
		btnMusic = (Button) findViewById(R.id.btn_p_music);
		btnSound = (Button) findViewById(R.id.btn_p_sound);
		btnHelp = (Button) findViewById(R.id.btn_p_help);
		// The panel toggles start out matching the saved music and sound flags.
		if (app.getMusicFlag()) {
			btnMusic.setBackgroundResource(R.drawable.btn_pause_musc_on);
		} else {
			btnMusic.setBackgroundResource(R.drawable.btn_pause_musc_off);
		}
		if (app.getSoundFlag()) {
			btnSound.setBackgroundResource(R.drawable.btn_sound_on_0);
		} else {
			btnSound.setBackgroundResource(R.drawable.btn_sound_off_0);
		}
		btnResume.setOnClickListener(mClick);
		btnReplay.setOnClickListener(mClick);
		btnExit.setOnClickListener(mClick);
		btnMusic.setOnClickListener(mClick);
		btnHelp.setOnClickListener(mClick);
		btnSound.setOnClickListener(mClick);
		// The pause panel starts hidden; MSG_START then sets the pause state explicitly.
		rlPause.setVisibility(View.GONE);
	}

	/**
	 * Runs after initView and initSkillPro. It resets per-level values, shows the level and coins,
	 * unlocks skills, and builds the two tinting paints used by drawMonster.
	 */
	private void initTools() {
		bWeapenChoose1 = false;
		bWeapenChoose2 = false;
		int iLv = app.getHeroLv();
		// The stored hero level is zero-based, and the HUD shows it plus one.
		tvHeroLv.setText(new StringBuilder().append(iLv + 1).append(" ").toString());
		tvHeroLvBian.setText(new StringBuilder().append(iLv + 1).append(" ").toString());
		iCoin = app.getCoin();
		tvMoney.setText(" " + iCoin + " ");
		tvMoneyBian.setText(" " + iCoin + " ");
		int[] allSkillLock = app.getAllSkillLock();
		bSkillCanClick = new boolean[4];
		int[] id = { R.drawable.skill1_1, R.drawable.skill2_1, R.drawable.skill3_1, R.drawable.skill4_1 };
		for (int i = 0; i < bSkillCanClick.length; i++) {
			// A lock value of 0 means locked, except on scene 0 level 0, where every skill is
			// usable.
			if (allSkillLock[i] == 0) {
				if (iCurScene == 0 && iCurLevel == 0) {
					bSkillCanClick[i] = true;
					circleProBar[i].setBackgroundResource(id[i]);
				} else {
					bSkillCanClick[i] = false;
					circleProBar[i].setBackgroundResource(R.drawable.skill_lock);
				}
			} else {
				bSkillCanClick[i] = true;
				circleProBar[i].setBackgroundResource(id[i]);
			}
		}
		iEarnedExp = 0;
		// Each level starts on the default weapon.
		Weapon.iType = 0;
		iWeaponUsed = app.getAllUsedWeaponCount();
		iSkillUsed = app.getAllUsedSkillCount();
		// ColorMatrix.setRotate turns hue about one color axis: paintFire rotates 115 degrees
		// about red (axis 0), and paintIce 140 degrees about blue (axis 2).
		paintFire = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.reset();
		cm.setRotate(0, 115);
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(cm);
		paintFire.setColorFilter(colorMatrixColorFilter);
		paintIce = new Paint();
		ColorMatrix cm1 = new ColorMatrix();
		cm1.reset();
		cm1.setRotate(2, 140);
		ColorMatrixColorFilter colorMatrixColorFilter1 = new ColorMatrixColorFilter(cm1);
		paintIce.setColorFilter(colorMatrixColorFilter1);
	}

	/**
	 * Freezes play with state 8003, which also stops changeGametToPause from touching the pause
	 * panel, and rearms the skill counters so their paused tick loops stop. A win records progress
	 * and opens ResultActivity; a loss first offers revival.
	 */
	private void showGameOver(boolean result) {
		Const.GAME_STATE = 8003;
		Tools.bPaused = true;
		btnPause.setBackgroundResource(R.drawable.btn_resume_s);
		Log.v("qq", "result->" + result);
		resetSkill();
		Intent intent = new Intent(GameActivity.this, ResultActivity.class);
		intent.putExtra("level", iCurLevel);
		// 60 of 100 HP gives 0.6 and adds istayhp 1; exactly half does not.
		if (progressBar.getProgress() / (float) progressBar.getMax() > 0.5)// 血量大于一半,成就
		{
			intent.putExtra("istayhp", 1);
		}
		if (result) {
			SoundManager.getInstance().playGameSound(9);
			int[] iCurSceneLv = app.getCurSceneLV();
			int iLvSave = iCurLevel;
			int iScnSave = iCurScene;
			// Progress advances only when the cleared level is the furthest unlocked one, so
			// replaying an earlier level saves nothing. Each scene has ten levels (both 0-based).
			// Clearing scene 0 level 9 saves (1, 0) and achievement 6. Clearing scene 4 level 9
			// saves achievement 10 and keeps (4, 9).
			if (iCurSceneLv[0] == iCurScene && iCurSceneLv[1] == iCurLevel) {
				iLvSave++;
				if (iLvSave > 9) {
					iScnSave++;
					if (iScnSave == 1) {
						app.saveAchieve(6, AchieveActivity.TAG_STATE_ABLE);
					} else if (iScnSave == 2) {
						app.saveAchieve(7, AchieveActivity.TAG_STATE_ABLE);
					} else if (iScnSave == 3) {
						app.saveAchieve(8, AchieveActivity.TAG_STATE_ABLE);
					} else if (iScnSave == 4) {
						app.saveAchieve(9, AchieveActivity.TAG_STATE_ABLE);
					} else if (iScnSave == 5) {
						app.saveAchieve(10, AchieveActivity.TAG_STATE_ABLE);
					}
					if (iScnSave == 5) {
						iLvSave = 9;
						iScnSave = 4;
					} else {
						iLvSave = 0;
					}
				}
				app.saveCurSceneLV(iScnSave, iLvSave);
			}

			intent.putExtra("bPass", true);
			intent.putExtra("earnedexp", iEarnedExp);
			startActivity(intent);
		} else {
			// A loss does not open the result screen yet. getResurrection shows the timed revival
			// offer, and noResurrection opens the result screen later.
			SoundManager.getInstance().playGameSound(10);
			getResurrection();
		}
	}

	/**
	 * Counters go to 100 and rings to 0. A paused tick loop that sees 100 stops reposting, while a
	 * running one keeps counting down from 100.
	 */
	private void resetSkill() {
		for (int i = 0; i < skillProgress.length; i++) {
			skillProgress[i] = 100;
			circleProBar[i].setMainProgress(0);
		}
	}

	/**
	 * Advances the level. Past 9, it unlocks achievement scene+6 and moves to level 0 of the next
	 * scene, clamped to scene 4 level 9 after the last scene, then opens the scene list.
	 */
	private void nextLevel() {
		iCurLevel++;
		if (iCurLevel > 9) {
			app.saveAchieve(iCurScene + 6, AchieveActivity.TAG_STATE_ABLE);
			iCurScene++;
			iCurLevel = 0;
			if (iCurScene == 5) {
				iCurScene = 4;
				iCurLevel = 9;
			}
			Intent intent = new Intent(GameActivity.this, TempActivity.class);
			intent.putExtra("sceneactivity", true);
			startActivity(intent);
			finish();
		} else {
			Intent intent;
			// Reaching scene 0 level 2 while the activation preference reads false (also the
			// default when it is unset) opens the level screen with activation 1 instead of
			// starting the level.
			if (iCurScene == 0 && iCurLevel == 2 && app.getStringPrefSec("activation", "false").equals("false")){
				intent = new Intent(GameActivity.this, TempActivity.class);
				intent.putExtra("levelactivity", true);
				intent.putExtra("scene", iCurScene);
				intent.putExtra("activation", 1);
			}else{
				intent = new Intent(GameActivity.this, TempActivity.class);
				intent.putExtra("beforegameactivity", true);
				intent.putExtra("curlevel", iCurLevel);
				intent.putExtra("curscene", iCurScene);
			}
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Restarts the same level through TempActivity and finishes this instance; the new instance
	 * loads everything again.
	 */
	private void replay() {
		Intent intent = new Intent(GameActivity.this, TempActivity.class);
		intent.putExtra("beforegameactivity", true);
		intent.putExtra("curlevel", iCurLevel);
		intent.putExtra("curscene", iCurScene);
		startActivity(intent);
		finish();
	}

	/**
	 * Sets Tools.bPaused, the button icon and the music together. In states 8003 and 8005, the
	 * pause panel is left as it is.
	 */
	public void changeGametToPause(boolean bPause) {
		if (!bPause) {
			Tools.bPaused = false;
			btnPause.setBackgroundResource(R.drawable.btn_pause_s);
		} else {
			Tools.bPaused = true;
			btnPause.setBackgroundResource(R.drawable.btn_resume_s);
		}
		if (Tools.bPaused) {
			SoundManager.getInstance().pauseBgSound(iCurScene + 1);
			if (Const.GAME_STATE != 8003 && Const.GAME_STATE != 8005) {
				rlPause.setVisibility(View.VISIBLE);
			}
		} else {
			SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
			if (Const.GAME_STATE != 8003 && Const.GAME_STATE != 8005) {
				rlPause.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.v("qq", "Const.GAME_STATE++" + Const.GAME_STATE);
		// Regaining focus always restarts music. State 8005, set before help opens, resumes play
		// and returns to 8000.
		if (hasFocus) {
			SoundManager.getInstance().playBgSound(GameActivity.this, iCurScene + 1);
			if (Const.GAME_STATE == 9002 || Const.GAME_STATE == 9000) {
				rlPause.setVisibility(View.GONE);
			} else if (Const.GAME_STATE == 8005) {
				changeGametToPause(false);
				Const.GAME_STATE = 8000;
			}
		} else {
			// Losing focus pauses the game, except in states 9000 and 9002, where only the music
			// stops and the panel is hidden.
			if (Const.GAME_STATE == 9002 || Const.GAME_STATE == 9000) {
				SoundManager.getInstance().pauseBgSound(iCurScene + 1);
				rlPause.setVisibility(View.GONE);
			} else {
				changeGametToPause(true);
				SoundManager.getInstance().pauseBgSound(iCurScene + 1);
			}
		}
	}

	private void getResurrection() {
		// Builds and shows the revival dialog with a full 500-step countdown, which
		// MSG_PROGRESS_BAR drains every 10 ms.
		dialog = new Dialog(GameActivity.this, R.style.dialog1);
		dialog.setContentView(R.layout.resurrection_dialog);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Back on the dialog declines revival and goes to the loss screen.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					noResurrection();
					handled = true;
				} else {
					handled = false;
				}
				return handled;
			}
		});
		progressSurrBar = (ProgressBar) dialog.findViewById(R.id.progressSurBar1);
		progressSurrBar.setMax(500);
		progressSurrBar.setProgress(500);
		progressSurrBar.setSecondaryProgress(500);
		// The first countdown tick is delivered after this method returns. By then show() below
		// has run, so the tick's isShowing check passes.
		mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_BAR, 10);
		TextView tvSell = (TextView) dialog.findViewById(R.id.tv_sell_bian_0);
		tvSell.getPaint().setStyle(Paint.Style.STROKE); // 设置空心
		tvSell.getPaint().setStrokeWidth(2 * Tools.DENSITY_LOCAL);
		Button btnResu = (Button) dialog.findViewById(R.id.btn_resurreciton);
		// The revive button reuses the shared click listener, case btn_resurreciton.
		btnResu.setOnClickListener(mClick);
		if (!dialog.isShowing()) {
			dialog.show();
			bShowDialog = true;
		}
	}

	/**
	 * Cancels the dialog if it is still up, then opens the failed result screen with the
	 * experience earned so far.
	 */
	private void noResurrection() {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
			dialog = null;
		}

		Intent intent = new Intent(GameActivity.this, ResultActivity.class);

		intent.putExtra("bPass", false);
		intent.putExtra("earnedexp", iEarnedExp);
		startActivity(intent);
	}

	@Override
	public void paySuccess(int payCode) {
		// Posting through mHandler runs the revival on the main thread. The verification
		// preference is then set back to false.
		mHandler.sendEmptyMessage(MSG_RESURRECTION);
		app.setStringPrefSec("verification", "false");
	}

	@Override
	public void payFailed(int payCode) {
		// Ends the level as a loss through the handler.
		mHandler.sendEmptyMessage(MSG_PAY_FAILED);
	}

	/**
	 * @Title: loadImg
	 * @Description: 加载所需要的图片
	 * @return: void
	 */
	private void loadImg() {
		// Stored in the field so that decodeArrBmp, called next, can use it.
		res = getResources();
		new Matrix().preScale(-1, 1);
		// Scenes 0 to 4 each have a background and a barrier image; any other value leaves both
		// null.
		if (iCurScene == 0) {
			bmpBg = readBgBitMap(this, R.drawable.sence_0_bg);
			bmpBarrier = BitmapFactory.decodeResource(getResources(), R.drawable.sence_bar_0);
		} else if (iCurScene == 1) {
			bmpBg = readBgBitMap(this, R.drawable.sence_1_bg);
			bmpBarrier = BitmapFactory.decodeResource(getResources(), R.drawable.sence_bar_1);
		} else if (iCurScene == 2) {
			bmpBg = readBgBitMap(this, R.drawable.sence_2_bg);
			bmpBarrier = BitmapFactory.decodeResource(getResources(), R.drawable.sence_bar_2);
		} else if (iCurScene == 3) {
			bmpBg = readBgBitMap(this, R.drawable.sence_3_bg);
			bmpBarrier = BitmapFactory.decodeResource(getResources(), R.drawable.sence_bar_3);
		} else if (iCurScene == 4) {
			bmpBg = readBgBitMap(this, R.drawable.sence_4_bg);
			bmpBarrier = BitmapFactory.decodeResource(getResources(), R.drawable.sence_bar_4);
		}

		// Array lengths set the frame counts, and decodeArrBmp fills each array from consecutively
		// numbered resources starting at 0, such as weapon_0 to weapon_2.
		bmpWeapon = new Bitmap[3];
		decodeArrBmp(bmpWeapon,"weapon_",0);
		bmpArrowLight = new Bitmap[3];
		decodeArrBmp(bmpArrowLight,"light_0_",0);
		bmpArrowLight1 = new Bitmap[3];
		decodeArrBmp(bmpArrowLight1,"light_1_",0);
		bmpArrowLight2 = new Bitmap[3];
		decodeArrBmp(bmpArrowLight2,"light_2_",0);
		bmpArrowanim2 = new Bitmap[5];
		decodeArrBmp(bmpArrowanim2,"light_anim_",0);
		bmpYun= new Bitmap[4];
		decodeArrBmp(bmpYun,"yun_",0);
		bmpLuoshi= new Bitmap[8];
		decodeArrBmp(bmpLuoshi,"skill_luoshi_",0);
		bmpHuoyu= new Bitmap[7];
		decodeArrBmp(bmpHuoyu,"skill_huoyu_",0);
		heroBmp = new HashMap<String, SoftReference<Bitmap>>();
		// Hero frames for four weapons: direction 0 has 8 frames and direction 1 has 9, giving 68
		// entries in all.
		decodeHeroBmp(0, 0, 8);
		decodeHeroBmp(1, 0, 8);
		decodeHeroBmp(2, 0, 8);
		decodeHeroBmp(3, 0, 8);
		decodeHeroBmp(0, 1, 9);
		decodeHeroBmp(1, 1, 9);
		decodeHeroBmp(2, 1, 9);
		decodeHeroBmp(3, 1, 9);
		arrBmpHP = new Bitmap[2];
		// HP bar images are numbered from 1: img_hp_1 and img_hp_2.
		decodeArrBmp(arrBmpHP,"img_hp_",1);
		arrBmpSkillLast = new Bitmap[3];
		decodeArrBmp(arrBmpSkillLast,"stab_",0);
		bmpBaoji = BitmapFactory.decodeResource(getResources(), R.drawable.baoji);
		bmpJitui = BitmapFactory.decodeResource(getResources(), R.drawable.jitui);
		// If the image decodes at 142 px, the factor is 2.0.
		fBmpDesity = bmpBaoji.getWidth() / 71.0f;
		bmpRange = BitmapFactory.decodeResource(getResources(), R.drawable.bgmove_0);
		bmpUnRange = BitmapFactory.decodeResource(getResources(), R.drawable.bgmove_1);
		monsterPosInfo = new HashMap<String, SpritePosInfo>();
		// Fifteen atlas slots indexed by monster type minus one, filled on demand by dealJson.
		bmpEnemy = new Bitmap[15];
	}
	
	/**
	 * @Description: 给明为prefixNum，顺次编号，且从startNum开始的一串图片数组赋值。长度为bmphu的长度
	 * @param bmphu
	 * @param prefixNum
	 * @param startNum
	 * @return: void
	 */
	private void decodeArrBmp(Bitmap[] bmphu,String prefixNum,int startNum){
		// ARGB_4444 halves memory compared with ARGB_8888 while keeping alpha. %01d sets no upper
		// width, so index 10 gives prefix10.
		int length = bmphu.length;
		BitmapFactory.Options param = new BitmapFactory.Options();
        param.inPreferredConfig = Bitmap.Config.ARGB_4444;
		param.inPurgeable = true;
		param.inInputShareable = true;
		for (int i = 0; i < length; i++) {
			String imgHuo = String.format("%s%01d", prefixNum,i+startNum);
			int resourceIdHuo = res.getIdentifier(imgHuo,
					"drawable", getPackageName());
			bmphu[i] = BitmapFactory.decodeResource(res,resourceIdHuo,param);
		}
	}

	/**
	 * @param weapen
	 * @param dir
	 * @param num
	 * @return: void
	 */
	private void decodeHeroBmp(int weapen, int dir, int num) {
		// Keys follow hero_wea_<weapon>_<dir>_<frame>, the same format getBmp rebuilds for
		// lookups. A missing image is logged by name and still stored as a null reference.
		Resources res = getApplicationContext().getResources();
		for (int i = 0; i < num; i++) {
			String imgHuo = String.format("hero_wea_%d_%d_%d", weapen, dir, i);
			// 通过文件获取其id
			int resourceIdHuo = res.getIdentifier(imgHuo, "drawable", getApplicationContext().getPackageName());
			// 根据id装载图像
			Bitmap bmpHuo = BitmapFactory.decodeResource(res, resourceIdHuo);
			if (bmpHuo == null) {
				Log.v("qq", imgHuo);
			}
			heroBmp.put(imgHuo, new SoftReference<Bitmap>(bmpHuo));
		}
	}

	private Bitmap readBgBitMap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel and keeps no alpha channel.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
		// The stream is closed after decoding; a failure to close is only printed.
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * Returns a hero frame from the soft-reference cache, decoding it again if the runtime has
	 * cleared it. The key must be one that decodeHeroBmp stored, because an unknown key returns no
	 * reference from the map.
	 */
	public Bitmap getBmp(int weapee, int dir, int index) {
		String imgHuo = String.format("hero_wea_%d_%d_%d", weapee, dir, index);
		SoftReference<Bitmap> bitmapSoft = heroBmp.get(imgHuo);
		Bitmap bitmap = bitmapSoft.get();
		if (bitmap == null) {
			Resources res = getResources();
			// 通过文件获取其id
			int resourceIdHuo = res.getIdentifier(imgHuo, "drawable", getPackageName());
			// 根据id装载图像
			bitmap = BitmapFactory.decodeResource(res, resourceIdHuo);
			heroBmp.remove(imgHuo);
			heroBmp.put(imgHuo, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}

	// 读取怪物的json文件 ：让一个怪物的所有帧的图片在一个bmp上，再加载json文件来定位每张的图片
	private void dealJson(int index) {
		// Each atlas is decoded only once, so repeated monster types in a wave skip straight past.
		if (bmpEnemy[index] == null) {
			String rName = String.format("monster_%d", index);
			int resourceId = this.getResources().getIdentifier(rName, "drawable", this.getPackageName());
			BitmapFactory.Options param = new BitmapFactory.Options();
	        param.inPreferredConfig = Bitmap.Config.ARGB_4444;
			param.inPurgeable = true;
			param.inInputShareable = true;
			bmpEnemy[index] = BitmapFactory.decodeResource(this.getResources(), resourceId,param);
			try {
				InputStream is = getAssets().open(rName + ".json");
				// Reads the whole JSON asset into memory and parses it as UTF-8.
				int length = is.available();
				byte[] buffer = new byte[length];
				is.read(buffer);
				is.close();
				String jsonFile = new String(buffer, "utf-8");
				JSONObject totalObj = new JSONObject(jsonFile);
				JSONObject frames = totalObj.getJSONObject("frames");
				@SuppressWarnings("unchecked")
				Iterator<String> iterator = frames.keys();
				// For each frame, drawMonster later uses frame as the source rectangle in the
				// atlas and spriteSourceSize as the draw offset. Every value is scaled by
				// fBmpDesity and truncated to int.
				while (iterator.hasNext()) {
					String jsonFrameName = iterator.next();
					JSONObject jfObj = frames.getJSONObject(jsonFrameName);
					JSONObject frameObj = jfObj.getJSONObject("frame");
					int frameX = (int) (frameObj.getInt("x") * fBmpDesity);
					int frameY = (int) (frameObj.getInt("y") * fBmpDesity);
					int frameW = (int) (frameObj.getInt("w") * fBmpDesity);
					int frameH = (int) (frameObj.getInt("h") * fBmpDesity);
					JSONObject sprObj = jfObj.getJSONObject("spriteSourceSize");
					int sprX = (int) (sprObj.getInt("x") * fBmpDesity);
					int sprY = (int) (sprObj.getInt("y") * fBmpDesity);
					JSONObject sorObj = jfObj.getJSONObject("sourceSize");
					int sorW = (int) (sorObj.getInt("w") * fBmpDesity);
					int sorH = (int) (sorObj.getInt("h") * fBmpDesity);
					SpritePosInfo posInfo = new SpritePosInfo(frameX, frameY, frameW, frameH, sprX, sprY, sorW,
							sorH);

					// 帧名去掉文件扩展名后作为键
					monsterPosInfo.put(jsonFrameName.substring(0, jsonFrameName.length() - 4), posInfo);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadMonsterBMP() {
		for (int i = 0; i < arrEnemyType.size(); i++) {
			// Wave types are one-based, so type 3 loads atlas slot 2.
			dealJson(arrEnemyType.get(i) - 1);
		}
	}

	private void getMonsterInfo() {
		// 读取怪兽攻击time种类
		String fileName = String.format("monster_%d_%d", iCurScene, iCurLevel);
		Log.v("qq", fileName);
		// The string resource monster_<scene>_<level> lists entries separated by ';', each as
		// time,type. For 5,3;8,1 the times become 10 and 16 and the types 3 and 1. Each entry
		// needs two integer fields, or Integer.valueOf throws.
		int resourceId = this.getResources().getIdentifier(fileName, "string", this.getPackageName());
		String monster = this.getResources().getString(resourceId);
		String[] allEnemys = monster.split(";");
		for (int i = 0; i < allEnemys.length; i++) {
			String[] allMons = allEnemys[i].split(",");
			arrEnemyTime.add(Integer.valueOf(allMons[0]) * 2);
			arrEnemyType.add(Integer.valueOf(allMons[1]));
		}
	}
	
	private void changeWeaponState(int iWeapon){
		// 如果该武器次数为0则不切换并且切换回手枪
		if (iWeapon == 0) {
			rlWeapen[0].bringToFront();
			rlWeapen[0].invalidate();
			Weapon.iType = 0;
		} else if (Tools.iWeaponCounts[iWeapon - 1] > 0) {
			Weapon.iType = iWeapon;
		} else {
			rlWeapen[0].bringToFront();
			rlWeapen[0].invalidate();
			Weapon.iType = 0;
		}
	}

	// 获取对应的动画
	private void doWeaponMove(View v) {
		// bWeapenChoose2 is set by amListener2 when the top button finishes sliding, so it tells
		// whether the stack is expanded. When collapsed, any click fans out buttons 1 to 3 by
		// sliding them up 55, 110 and 165 units scaled by Tools.DENSITY_LOCAL.
		if (!bWeapenChoose2) {
			// 平移动画
			TranslateAnimation moveAnimAxe;
			moveAnimAxe = new TranslateAnimation(0, 0, 0, -165 * Tools.DENSITY_LOCAL);
			moveAnimAxe.setDuration(300);
			moveAnimAxe.setInterpolator(new AccelerateDecelerateInterpolator());
			moveAnimAxe.setAnimationListener(amListener2);
			rlWeapen[3].startAnimation(moveAnimAxe);
			moveAnimAxe = new TranslateAnimation(0, 0, 0, -110 * Tools.DENSITY_LOCAL);
			moveAnimAxe.setDuration(300);
			moveAnimAxe.setInterpolator(new AccelerateDecelerateInterpolator());
			moveAnimAxe.setAnimationListener(amListener1);
			rlWeapen[2].startAnimation(moveAnimAxe);
			moveAnimAxe = new TranslateAnimation(0, 0, 0, -55 * Tools.DENSITY_LOCAL);
			moveAnimAxe.setDuration(300);
			moveAnimAxe.setInterpolator(new AccelerateDecelerateInterpolator());
			moveAnimAxe.setAnimationListener(amListener0);
			rlWeapen[1].startAnimation(moveAnimAxe);
		} else {
			// 平移动画
			int index = Integer.valueOf((String) v.getTag());
			rlWeapen[index].bringToFront();
			TranslateAnimation moveAnimAxe;
			changeWeaponState(index);
			moveAnimAxe = new TranslateAnimation(0, 0, 0, 165 * Tools.DENSITY_LOCAL);
			moveAnimAxe.setDuration(300);
			moveAnimAxe.setInterpolator(new AccelerateDecelerateInterpolator());
			moveAnimAxe.setAnimationListener(amListener2);
			rlWeapen[3].startAnimation(moveAnimAxe);
			moveAnimAxe = new TranslateAnimation(0, 0, 0, 110 * Tools.DENSITY_LOCAL);
			moveAnimAxe.setDuration(300);
			moveAnimAxe.setAnimationListener(amListener1);
			moveAnimAxe.setInterpolator(new AccelerateDecelerateInterpolator());
			rlWeapen[2].startAnimation(moveAnimAxe);
			moveAnimAxe = new TranslateAnimation(0, 0, 0, 55 * Tools.DENSITY_LOCAL);
			moveAnimAxe.setDuration(300);
			moveAnimAxe.setAnimationListener(amListener0);
			moveAnimAxe.setInterpolator(new AccelerateDecelerateInterpolator());
			rlWeapen[1].startAnimation(moveAnimAxe);
		}
	}

	/**
	 * A TranslateAnimation only moves the drawing. When it ends, this listener clears it and sets
	 * bottomMargin to the final spot: 110 scaled units when expanding, 0 when collapsing. It also
	 * flips bWeapenChoose1.
	 */
	private Animation.AnimationListener amListener1 = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			rlWeapen[2].clearAnimation();
			if (!bWeapenChoose1) { // 将该按钮移到最前面的位置
				bWeapenChoose1 = true;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlWeapen[2].getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.bottomMargin = (int) (110 * Tools.DENSITY_LOCAL);
				rlWeapen[2].setLayoutParams(layoutParams);
			} else { // 将该按钮移到初始位置
				bWeapenChoose1 = false;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlWeapen[2].getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.bottomMargin = 0;
				rlWeapen[2].setLayoutParams(layoutParams);
			}
		}
	};
	/**
	 * Same as amListener1 for the top button at 165 units. Its flag, bWeapenChoose2, decides the
	 * direction of the next click.
	 */
	private Animation.AnimationListener amListener2 = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			rlWeapen[3].clearAnimation();
			if (!bWeapenChoose2) { // 将该按钮移到最前面的位置
				bWeapenChoose2 = true;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlWeapen[3].getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.bottomMargin = (int) (165 * Tools.DENSITY_LOCAL);
				rlWeapen[3].setLayoutParams(layoutParams);
			} else { // 将该按钮移到初始位置
				bWeapenChoose2 = false;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlWeapen[3].getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.bottomMargin = 0;
				rlWeapen[3].setLayoutParams(layoutParams);
			}
		}
	};
	/**
	 * Same as amListener1 for the lowest sliding button at 55 units, flipping bWeapenChoose0.
	 */
	private Animation.AnimationListener amListener0 = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			rlWeapen[1].clearAnimation();
			if (!bWeapenChoose0) { // 将该按钮移到最前面的位置
				bWeapenChoose0 = true;
				RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) rlWeapen[1].getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.bottomMargin = (int) (55 * Tools.DENSITY_LOCAL);
				rlWeapen[1].setLayoutParams(layoutParams);
			} else { // 将该按钮移到初始位置
				bWeapenChoose0 = false;
				RelativeLayout.LayoutParams layoutParams =
						(RelativeLayout.LayoutParams) rlWeapen[1].getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutParams.bottomMargin = 0;
				rlWeapen[1].setLayoutParams(layoutParams);
			}
		}
	};

	/**
	 * Draws one monster frame from its atlas and, unless the monster is dead, its HP bar. The
	 * frame key is m_<type>_<state>_<id>, and a missing key is only logged. skillType 1 draws with
	 * paintIce, -1 with no paint, and any other value with paintFire.
	 */
	public void drawMonster(Canvas canvas, int type, int state, int id, float x,
			float y, float bloodRatio, int skillType) {
		String rName = String.format("m_%d_%d_%d", type, state, id);

		SpritePosInfo posInfo = monsterPosInfo.get(rName);
		if (posInfo == null) {
			Log.v("qq",rName);
		}
		Rect src = new Rect(posInfo.frameX, posInfo.frameY, posInfo.frameX
				+ posInfo.frameW, posInfo.frameY + posInfo.frameH);

		// The destination keeps the atlas frame's size and adds the sprite offset to (x, y), so
		// trimmed frames line up.
		RectF dst = new RectF(posInfo.sprX + x, posInfo.sprY + y, posInfo.sprX
				+ x + posInfo.frameW, posInfo.sprY + y + posInfo.frameH);

		if (skillType == 1) {
			canvas.drawBitmap(bmpEnemy[type], src, dst, paintIce);
		} else if (skillType == -1) {
			canvas.drawBitmap(bmpEnemy[type], src, dst, null);
		} else {
			canvas.drawBitmap(bmpEnemy[type], src, dst, paintFire);
		}

		// 绘制血条
		if (state != Enemy.STATE_ENEMY_DEAD) {
			// The HP bar is placed from frame 0 of state 0 for the type, so it stays still between
			// animation frames.
			rName = String.format("m_%d_0_0", type);
			SpritePosInfo posInfoHP = monsterPosInfo.get(rName);
			// The scale is applied before the translate, so the bar grows from its left edge.
			// bloodRatio 0.5 draws arrBmpHP[1] at half width, and a negative value mirrors it to
			// the left. Both bars sit 10 px above the frame offset.
			monsterMatrix.setScale(bloodRatio, 1);
			monsterMatrix.postTranslate(posInfoHP.sprX + x, posInfoHP.sprY + y - 10);
			canvas.drawBitmap(arrBmpHP[0], posInfoHP.sprX + x, posInfoHP.sprY
					+ y - 10, null);
			canvas.drawBitmap(arrBmpHP[1], monsterMatrix, null);
		}
	}

	/**
	 * Recycles each non-null bitmap and nulls its slot; a null array is ignored.
	 */
	private void recycle(Bitmap[] bmps){
		if (bmps != null) {
			for (int i = 0; i < bmps.length; i++) {
				if (bmps[i] != null) {
					bmps[i].recycle();
					bmps[i] = null;
				}
			}
		}
	}
	
	/**
	 * Recycles the hero cache first, then the arrays, the single bitmaps and the atlases. The
	 * single images are recycled directly, so loadImg must have set them.
	 */
	private void recycleAll() {
		recycleHashMap();
		recycle(arrBmpHP);
		recycle(bmpWeapon);
		recycle(bmpArrowLight);
		recycle(bmpArrowLight1);
		recycle(bmpArrowLight2);
		recycle(bmpArrowanim2);
		recycle(arrBmpSkillLast);
		recycle(bmpYun);
		recycle(bmpLuoshi);
		recycle(bmpHuoyu);
		bmpBaoji.recycle();
		bmpJitui.recycle();
		bmpRange.recycle();
		bmpUnRange.recycle();
		bmpBg.recycle();
		bmpBarrier.recycle();
		recycleMonster();
		monsterPosInfo.clear();
		monsterPosInfo = null;
		arrEnemyTime.clear();
		arrEnemyTime = null;
		arrEnemyType.clear();
		arrEnemyType = null;
	}

	/**
	 * Recycles only hero frames whose soft reference still holds them, then drops the map and asks
	 * the runtime for a collection.
	 */
	private void recycleHashMap() {
		if (heroBmp != null && heroBmp.size() != 0){
			for (Map.Entry<String, SoftReference<Bitmap>> entry : heroBmp.entrySet()){
				SoftReference<Bitmap> ref = entry.getValue();
				if (ref.get() != null) {
					ref.get().recycle();
				}
			}
			heroBmp.clear();
			heroBmp = null;
		}
		System.gc();
	}
	
	/**
	* @Description: 回收怪物图片
	* @return: void
	*/
	private void recycleMonster() {
		// Only slots that dealJson filled are recycled.
		for (int i = 0; i < bmpEnemy.length; i++) {
			if (bmpEnemy[i] != null) {
				bmpEnemy[i].recycle();
			}
		}
	}

}
