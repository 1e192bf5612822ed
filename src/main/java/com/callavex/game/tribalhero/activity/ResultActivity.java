/*
 * Shows the end-of-level result, works out the hero's experience and coin reward and saves it,
 * then animates the experience bar. onCreate reads the outcome from the Intent extras, sets the
 * step size for each tick and calls initView. initView fills the labels and saves the coins, the
 * new hero level, the leftover experience and any achievements. It also seeds the shared fields
 * iHeroLV, iOrigExp and iHero_TotalExp. A queued MSG_ANIM then runs initAnim, which starts the
 * entry animations and the first HAND_PROGRESS_BAR tick, and each tick moves iExpStep points from
 * iEarnedExp onto the bar until none remain.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.entity.HeroInfoEntity;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.Const;
import com.callavex.game.tribalhero.utils.Tools;

@SuppressWarnings("deprecation")
public class ResultActivity extends Activity {
	private AppGame app;
	/**
	 * Whether the level was passed. It picks the success or failure view, the right button's image
	 * and the GAME_STATE code, and a failure halves the experience.
	 */
	private boolean				bPass;
	/**
	 * The ticks count this down, so once the animation has started it no longer holds the award.
	 */
	private int					iEarnedExp;	// 关卡经验
	private int					iStayHp;	// 剩余的生命
	private int					iLevel;		// 关卡

	/***
	 * if failed
	 */
	private ImageView			iv_failed;

	/***
	 * if passed
	 */
	private RelativeLayout		rl_success;

	private ImageView			iv_success_0, iv_success_1;
	private ImageView			iv_end_bg;
	private ImageView			iv_star_0, iv_star_1;

	private ProgressBar			progressbar_expBar;

	private TextView			tv_hero_l_b, tv_hero_l;

	private TextView			iv_exp_num, iv_hp_num, iv_lev_num, iv_total_num;
	private TextView			iv_exp_num_b, iv_hp_num_b, iv_lev_num_b, iv_total_num_b, iv_exp_b, iv_hp_b, iv_lev_b, iv_total_b;

	private Button				btn_left, btn_right;

	private TextView			tv_progerss_num, tv_progerss_num_bian;

	private ImageView			iv_uplv;
	private ImageView			iv_uplvanim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (AppGame) getApplication();

		Intent in = getIntent();
		bPass = in.getBooleanExtra("bPass", false);
		iEarnedExp = in.getIntExtra("earnedexp", 0);// 关卡奖励经验值
		iStayHp = in.getIntExtra("istayhp", 0);
		iLevel = in.getIntExtra("level", 0);

		// The step is the award divided by 100, rounded down, and at least 1, so the bar fills in
		// about 100 ticks: 250 gives a step of 2 and 125 ticks. It is computed before initView
		// halves a failed award, so a failed 250 still moves 2 per tick over about 63 ticks.
		if (iEarnedExp >= 100) {
			iExpStep = iEarnedExp / 100;
		} else {
			iExpStep = 1;
		}
		setContentView(R.layout.end_dialog);

		initView();
		// Posted to the queue, so the animations start only after onCreate has returned.
		mHandler.sendEmptyMessage(MSG_ANIM);
	}

	@Override
	protected void onDestroy() {
		// Stops pending bar ticks, which would otherwise touch the views that are set to null
		// below.
		mHandler.removeMessages(HAND_PROGRESS_BAR);
		// 释放
		app = null;
		iv_failed = null;
		rl_success = null;
		iv_success_0 = null;
		iv_success_1 = null;
		iv_end_bg = null;
		iv_star_0 = null;
		iv_star_1 = null;

		progressbar_expBar = null;
		tv_hero_l_b = null;
		tv_hero_l = null;

		iv_exp_num = null;
		iv_hp_num = null;
		iv_lev_num = null;
		iv_total_num = null;

		iv_exp_num_b = null;
		iv_hp_num_b = null;
		iv_lev_num_b = null;
		iv_total_num_b = null;
		iv_exp_b = null;
		iv_hp_b = null;
		iv_lev_b = null;
		iv_total_b = null;

		btn_left = null;
		btn_right = null;

		tv_progerss_num = null;
		tv_progerss_num_bian = null;
		iv_uplv = null;
		iv_uplvanim = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	private void initView() {
		iv_failed = (ImageView) findViewById(R.id.iv_failed);
		rl_success = (RelativeLayout) findViewById(R.id.rl_success);
		iv_success_0 = (ImageView) findViewById(R.id.iv_success_0);
		iv_success_1 = (ImageView) findViewById(R.id.iv_success_1);
		iv_star_0 = (ImageView) findViewById(R.id.iv_star_0);
		iv_star_1 = (ImageView) findViewById(R.id.iv_star_1);

		progressbar_expBar = (ProgressBar) findViewById(R.id.progressbar_exp);
		tv_hero_l_b = (TextView) findViewById(R.id.tv_hero_l_b);
		tv_hero_l = (TextView) findViewById(R.id.tv_hero_l);

		iv_exp_num = (TextView) findViewById(R.id.iv_exp_num); // 英雄经验奖励1
		iv_hp_num = (TextView) findViewById(R.id.iv_hp_num); // 金币奖励2
		iv_lev_num = (TextView) findViewById(R.id.iv_lev_num); // 金币奖励3
		iv_total_num = (TextView) findViewById(R.id.iv_total_num); // 金币奖励4

		btn_left = (Button) findViewById(R.id.btn_left);
		btn_right = (Button) findViewById(R.id.btn_right);

		tv_progerss_num = (TextView) findViewById(R.id.tv_progerss_num);
		tv_progerss_num_bian = (TextView) findViewById(R.id.tv_progerss_num_bian);

		iv_uplv = (ImageView) findViewById(R.id.iv_uplv);
		iv_uplvanim = (ImageView) findViewById(R.id.iv_uplvanim);

		iv_end_bg = (ImageView) findViewById(R.id.iv_end_bg);

		iv_exp_num_b = (TextView) findViewById(R.id.iv_exp_num_bian);
		iv_hp_num_b = (TextView) findViewById(R.id.iv_hp_num_bian);
		iv_lev_num_b = (TextView) findViewById(R.id.iv_lev_num_bian);
		iv_total_num_b = (TextView) findViewById(R.id.iv_total_num_bian);
		iv_exp_b = (TextView) findViewById(R.id.iv_exp_bian);
		iv_hp_b = (TextView) findViewById(R.id.iv_hp_bian);
		iv_lev_b = (TextView) findViewById(R.id.iv_lev_bian);
		iv_total_b = (TextView) findViewById(R.id.iv_total_bian);
		// Each value is written to a plain label and to its _b or bian twin; only the twins are
		// passed to Tools.miaobian with 3.0f.
		Tools.miaobian(iv_exp_num_b, 3.0f);
		Tools.miaobian(iv_hp_num_b, 3.0f);
		Tools.miaobian(iv_lev_num_b, 3.0f);
		Tools.miaobian(iv_total_num_b, 3.0f);
		Tools.miaobian(iv_exp_b, 3.0f);
		Tools.miaobian(iv_hp_b, 3.0f);
		Tools.miaobian(iv_lev_b, 3.0f);
		Tools.miaobian(iv_total_b, 3.0f);
		Tools.miaobian(tv_hero_l_b, 3.0f);
		Tools.miaobian(tv_progerss_num_bian, 3.0f);
		if (bPass) {// passed
			btn_right.setBackgroundResource(R.drawable.btn_next);
			iv_failed.setVisibility(View.INVISIBLE);
			rl_success.setVisibility(View.VISIBLE);
			iv_end_bg.setBackgroundResource(R.drawable.success_bg);
		} else {
			btn_right.setBackgroundResource(R.drawable.btn_replay);
			// A failure keeps half the award, rounded down: 75 becomes 37.
			iEarnedExp /= 2;
			iv_end_bg.setBackgroundResource(R.drawable.failed_bg);
		}
		btn_left.setOnClickListener(onClick);
		btn_right.setOnClickListener(onClick);

		// Level and experience are stored as strings, and Integer.valueOf throws
		// NumberFormatException if a stored value is not a number. The level is 0-based and is
		// shown plus one.
		iHeroLV = Integer.valueOf(app.getStringPrefSec("hero_lv", "0"));
		iOrigExp = Integer.valueOf(app.getStringPrefSec("hero_cur_exp", "0"));
		HeroInfoEntity heroEntity = new HeroInfoEntity();
		heroEntity.setHeroInfo(iHeroLV);
		// After setHeroInfo, iUpEXP holds the experience needed to leave this level, and it
		// becomes the bar's maximum.
		iHero_TotalExp = heroEntity.iUpEXP;
		tv_hero_l_b.setText("" + (iHeroLV + 1));
		tv_hero_l.setText("" + (iHeroLV + 1));
		// Flags 2 and 3 of arrKpian pick the factor that is shown: both set gives 5, only 2 gives
		// 2, only 3 gives 3. The label shows the award divided by that factor, rounded down, then
		// the factor, so 100 with both set reads +20X5. iEarnedExp itself is not changed.
		if (app.arrKpian[2] != 0 && app.arrKpian[3] != 0) {
			int iBaseExp = iEarnedExp / 5;
			iv_exp_num.setText("+" + iBaseExp + "X5");
			iv_exp_num_b.setText("+" + iBaseExp + "X5");
		} else if (app.arrKpian[2] != 0) {
			int iBaseExp = iEarnedExp / 2;
			iv_exp_num.setText("+" + iBaseExp + "X2");
			iv_exp_num_b.setText("+" + iBaseExp + "X2");
		} else if (app.arrKpian[3] != 0) {
			int iBaseExp = iEarnedExp / 3;
			iv_exp_num.setText("+" + iBaseExp + "X3");
			iv_exp_num_b.setText("+" + iBaseExp + "X3");
		} else {
			iv_exp_num.setText("+" + iEarnedExp);
			iv_exp_num_b.setText("+" + iEarnedExp);
		}
		// The ticks animate the secondary progress, which starts from the stored experience.
		progressbar_expBar.setMax(iHero_TotalExp);
		progressbar_expBar.setSecondaryProgress(iOrigExp);

		int iHpCoin = 0;
		// Only iStayHp equal to 1 earns 8 coins; any other value gives 0.
		if (iStayHp == 1)
			iHpCoin += 8;
		iv_hp_num.setText("+" + iHpCoin);
		iv_hp_num_b.setText("+" + iHpCoin);

		int iTCoin = 0;
		iTCoin += iHpCoin;

		iTCoin += iLevel * 2;
		iv_lev_num.setText("+" + (iLevel * 2));
		iv_lev_num_b.setText("+" + (iLevel * 2));
		// Flags 0 and 1 multiply the coin total: both set gives 5, only 0 gives 2, only 1 gives 3,
		// neither gives 1. The product is added to the saved coins here, before any animation
		// runs. For example, hp 1 and level 4 give 8 + 8 = 16, which is saved as 32 when only flag
		// 0 is set.
		if (app.arrKpian[0] != 0 && app.arrKpian[1] != 0) {
			int iBaseCoin = iTCoin;
			iv_total_num.setText("+" + iBaseCoin + "X5");
			iv_total_num_b.setText("+" + iBaseCoin + "X5");
			app.saveCoin(app.getCoin() + iBaseCoin * 5);
		} else if (app.arrKpian[0] != 0) {
			int iBaseCoin = iTCoin;
			iv_total_num.setText("+" + iBaseCoin + "X2");
			iv_total_num_b.setText("+" + iBaseCoin + "X2");
			app.saveCoin(app.getCoin() + iBaseCoin * 2);
		} else if (app.arrKpian[1] != 0) {
			int iBaseCoin = iTCoin;
			iv_total_num.setText("+" + iBaseCoin + "X3");
			iv_total_num_b.setText("+" + iBaseCoin + "X3");
			app.saveCoin(app.getCoin() + iBaseCoin * 3);
		} else {
			iv_total_num.setText("+" + iTCoin);
			iv_total_num_b.setText("+" + iTCoin);
			app.saveCoin(app.getCoin() + iTCoin);
		}
		int iNewHeroLevel = iHeroLV;
		// Pools the current and earned experience and, per pass, consumes the current level's
		// requirement while the pool reaches it. With a requirement of 100, 80 plus 50 gives 130,
		// which leaves 30 and one level up. Level is 0-based and capped at 29, which shows as 30.
		int iHeroExpLeft = iOrigExp + iEarnedExp;
		int iTempUpEXP = iHero_TotalExp;
		while (iHeroExpLeft >= iTempUpEXP) {
			iHeroExpLeft -= iTempUpEXP;
			iNewHeroLevel++;
			// After the cap is reached, each later pass reads level 29's requirement again, so
			// surplus experience keeps being consumed while the level stays at 29.
			if (iNewHeroLevel >= 30) {
				iNewHeroLevel = 29;
			}
			heroEntity.setHeroInfo(iNewHeroLevel);
			iTempUpEXP = heroEntity.iUpEXP;
		}

		// The final level and remainder are saved here. The bar animation only replays the change
		// on screen, starting from the seeded fields.
		app.setStringPrefSec("hero_lv", String.valueOf(iNewHeroLevel));
		app.setStringPrefSec("hero_cur_exp", String.valueOf(iHeroExpLeft));
		// The thresholds use the shown level and add up, so a hero at shown level 10 marks all
		// five achievements on every result.
		if (iNewHeroLevel + 1 >= 2) {// 升级2星
			app.saveAchieve(23, AchieveActivity.TAG_STATE_ABLE);
		}
		if (iNewHeroLevel + 1 >= 3) {// 升级3星
			app.saveAchieve(24, AchieveActivity.TAG_STATE_ABLE);
			app.saveAchieve(18, AchieveActivity.TAG_STATE_ABLE);
		}
		if (iNewHeroLevel + 1 >= 7) {// 升级7星
			app.saveAchieve(19, AchieveActivity.TAG_STATE_ABLE);
		}
		if (iNewHeroLevel + 1 >= 10) {// 升级10星
			app.saveAchieve(20, AchieveActivity.TAG_STATE_ABLE);
		}
	}

	/**
	 * initView seeds these and each progress tick advances them: the level, the experience on the
	 * bar and that level's requirement.
	 */
	private int					iHero_TotalExp	= 0;
	private int					iHeroLV			= 0;
	private int					iOrigExp		= 0;
	private int					iExpStep;
	/**
	 * Message codes for a bar tick and for the queued start of initAnim.
	 */
	private final int			HAND_PROGRESS_BAR	= 1000;
	private final int			MSG_ANIM			= 1001;
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case HAND_PROGRESS_BAR:
					// Takes one step from the remaining award, and if that overshoots, adds only
					// what was left. With a step of 3 and 2 left, the remainder becomes -1 and the
					// bar gains 3 + -1 = 2. An award of 0 still runs one tick, which adds 0.
					iEarnedExp -= iExpStep;
					if (iEarnedExp < 0) {
						iOrigExp = iOrigExp + iExpStep + iEarnedExp;
					} else {
						iOrigExp = iOrigExp + iExpStep;
					}

					// When the requirement is reached, the bar restarts at 0 and drops any excess
					// from this tick. The next level's requirement becomes the maximum, with the
					// level capped at 29 as in initView.
					if (iOrigExp >= iHero_TotalExp) {// 英雄升级
						iOrigExp = 0;
						iHeroLV = iHeroLV + 1;
						if (iHeroLV >= 30) {
							iHeroLV = 29;
						}
						HeroInfoEntity heroEntity = new HeroInfoEntity();
						heroEntity.setHeroInfo(iHeroLV);
						iHero_TotalExp = heroEntity.iUpEXP;
						tv_hero_l_b.setText("" + (iHeroLV + 1));
						tv_hero_l.setText("" + (iHeroLV + 1));
						progressbar_expBar.setMax(iHero_TotalExp);
						iv_uplv.setVisibility(View.VISIBLE);
						iv_uplvanim.setVisibility(View.VISIBLE);
						// The badge rises by 15 of its own heights while fading out over 1500 ms,
						// and it is held at its end state.
						TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
								0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -15);
						translateAnimation.setDuration(1500);

						AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);// 淡出
						alphaAnimation.setDuration(1500);

						AnimationSet animationSet = new AnimationSet(false);
						animationSet.addAnimation(translateAnimation);
						animationSet.addAnimation(alphaAnimation);
						animationSet.setDuration(1500);
						animationSet.setFillAfter(true);
						animationSet.setFillEnabled(true);
						iv_uplv.startAnimation(animationSet);
						iv_uplvanim.setBackgroundResource(R.drawable.animation_uplv);
						// This cast needs animation_uplv to be a frame-animation drawable.
						AnimationDrawable animationDrawable = (AnimationDrawable) iv_uplvanim.getBackground();
						animationDrawable.start();
					}
					tv_progerss_num.setText(iOrigExp + "/" + iHero_TotalExp);
					tv_progerss_num_bian.setText(iOrigExp + "/" + iHero_TotalExp);
					progressbar_expBar.setSecondaryProgress(iOrigExp);
					// The tick is rescheduled every 10 ms while any award remains, so the chain
					// stops by itself.
					if (iEarnedExp > 0) {
						mHandler.sendEmptyMessageDelayed(HAND_PROGRESS_BAR, 10);
					}
					break;
				case MSG_ANIM:
					initAnim();
					break;
			}
		};
	};

	private void initAnim() {
		// On success, the two images slide in from three widths to the left and right with a
		// bounce and stay in place, and the stars spin at different speeds.
		if (bPass) {
			TranslateAnimation tSuccess0 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -3.0f, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
			tSuccess0.setDuration(1000);
			tSuccess0.setFillAfter(true);
			tSuccess0.setFillEnabled(true);
			tSuccess0.setInterpolator(AnimationUtils
					.loadInterpolator(this, android.R.anim.bounce_interpolator));
			iv_success_0.startAnimation(tSuccess0);

			TranslateAnimation tSuccess1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 3.0f, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0);
			tSuccess1.setDuration(1000);
			tSuccess1.setFillAfter(true);
			tSuccess1.setFillEnabled(true);
			tSuccess1.setInterpolator(AnimationUtils
					.loadInterpolator(this, android.R.anim.bounce_interpolator));
			iv_success_1.startAnimation(tSuccess1);

			// star spin
			RotateAnimation am0 = new RotateAnimation(0, 360, TranslateAnimation.RELATIVE_TO_SELF, .5f, TranslateAnimation.RELATIVE_TO_SELF, .5f);
			am0.setDuration(1000);
			// The stars spin until the view is gone.
			am0.setRepeatCount(Animation.INFINITE);
			am0.setInterpolator(new LinearInterpolator());
			iv_star_0.startAnimation(am0);

			RotateAnimation am1 = new RotateAnimation(0, 360, TranslateAnimation.RELATIVE_TO_SELF, .5f, TranslateAnimation.RELATIVE_TO_SELF, .5f);
			am1.setDuration(800);
			am1.setInterpolator(new LinearInterpolator());
			am1.setRepeatCount(Animation.INFINITE);
			iv_star_1.startAnimation(am1);
		} else {
			// On failure, the image drops in from two of its heights above with a bounce.
			TranslateAnimation tFail = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -2, TranslateAnimation.RELATIVE_TO_SELF, 0);
			tFail.setDuration(1000);
			tFail.setInterpolator(new BounceInterpolator());
			iv_failed.startAnimation(tFail);
		}
		// The bar ticks start at the same time as the entry animations.
		mHandler.sendEmptyMessage(HAND_PROGRESS_BAR);
	}

	private View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each branch writes a code to the shared Const.GAME_STATE and then finishes: left
			// writes 9001, right writes 9002 after a pass and 9000 after a failure.
			switch (v.getId()) {
				case R.id.btn_left:
					Const.GAME_STATE = 9001;
					finish();
					break;
				case R.id.btn_right:
					if (bPass) {// 关卡通过下一个
						Const.GAME_STATE = 9002;
						finish();
					} else {// 关卡失败重来
						Const.GAME_STATE = 9000;
						finish();
					}
					break;
				default:
					break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search are consumed, so the screen closes only through its two buttons.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The right button is marked as selected each time the activity comes to the front.
		btn_right.setSelected(true);
	}
}
