/*
 * Runs the game's main menu. onCreate stores the screen size in Tools statics, wires every menu
 * button to one shared click listener, and does one of two things: it shows a loading button while
 * a background thread loads sounds for at least two seconds, or, when launched with the "backmian"
 * extra, it skips loading. The loader thread, window focus changes and the pay callback reach the
 * UI through mHandler messages. Shop, achievement and start launch their activity and finish this
 * one, setting bFinish so back goes to the system; otherwise back closes the settings panel or
 * opens the exit dialog.
 */
package com.callavex.game.tribalhero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;
import cn.solrelin.checkversion.CheckVersion;

import com.umeng.analytics.MobclickAgent;
import com.callavex.game.tribalhero.activity.AchieveActivity;
import com.callavex.game.tribalhero.activity.HelpActivity;
import com.callavex.game.tribalhero.activity.SceneActivity;
import com.callavex.game.tribalhero.activity.ShopActivity;
import com.callavex.game.tribalhero.pay.PayInterface;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.PayUtil;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

import unnamed.sarkozy;

public class MainActivity extends Activity implements PayInterface {
	/**
	 * What codes for mHandler: music start after focus, end of loading, and a paid gift.
	 */
	private final int MSG_PLAY_MUSIC = 2001;
	private final int MSG_GAME_START = 2002;
	private final int MSG_BUY_GIFT = 2003;

	private AppGame app;
	private Button btn_achieve;
	private Button btn_setting;
	private Button btn_help;
	private Button btn_shop;
	private Button btn_start;
	private Button btn_more;
	private Button btn_gift;
	private Button btn_exit;
	private AlertDialog.Builder alertDialog;
	private AnimationDrawable ad;
	private RelativeLayout rlSetting;
	private Button btnMusic;
	private Button btnSound;
	/**
	 * True while the loader thread runs, so onWindowFocusChanged leaves the music to
	 * MSG_GAME_START.
	 */
	private boolean bLoading;
	private Button btnLoading;
	/**
	 * Set just before this activity finishes itself to open another; onKeyDown then hands back to
	 * the system instead of asking to exit.
	 */
	private boolean bFinish;

	/** 是否显示设置界面 */
	private boolean bSettingVisbale;

	/**
	 * Caches the weapon count in a Tools static for other screens and resets bFinish for this
	 * instance.
	 */
	private void initData() {
		Tools.iWeaponCounts = app.getAllWeaponCount();
		bFinish = false;
	}

	private boolean bMyFlag = false;

	private void initView() {
		this.btn_achieve = (Button) findViewById(R.id.btn_achieve);
		this.btn_help = (Button) findViewById(R.id.btn_help);
		this.btn_setting = (Button) findViewById(R.id.btn_setting);
		this.btn_start = (Button) findViewById(R.id.btn_start);
		this.btn_shop = (Button) findViewById(R.id.btn_shop);
		this.btn_more = (Button) findViewById(R.id.btn_more);
		this.btn_gift = (Button) findViewById(R.id.btn_gift);
		btn_gift.setOnClickListener(onClick);
		// A gift already recorded in app hides its button so it cannot be bought twice.
		if (app.getGift()) {
			btn_gift.setVisibility(View.INVISIBLE);
		}
		this.btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(onClick);
		// The more button is hidden unconditionally, so it has no click handler.
		btn_more.setVisibility(View.GONE);
		btn_shop.setOnClickListener(onClick);
		btn_achieve.setOnClickListener(onClick);
		btn_help.setOnClickListener(onClick);
		btn_setting.setOnClickListener(onClick);
		btn_start.setOnClickListener(onClick);
		rlSetting = (RelativeLayout) findViewById(R.id.rl_setting);
		findViewById(R.id.btn_about).setOnClickListener(onClick);

		btnMusic = (Button) findViewById(R.id.btn_music);
		btnSound = (Button) findViewById(R.id.btn_sound);
		btnMusic.setOnClickListener(onClick);
		btnSound.setOnClickListener(onClick);
		btnLoading = (Button) findViewById(R.id.btn_loading);
	}

	/**
	 * Flips the stored flag in app and swaps the icon to match. For music it also pauses or
	 * restarts background track 0 at once; for sound only the stored flag and icon change here.
	 */
	private void toggleMusicOrSound(boolean isMusic) {
		if (isMusic) {
			if (app.getMusicFlag()) {
				btnMusic.setBackgroundResource(R.drawable.sound_off);
				app.setMusicFlag(false);
				SoundManager.getInstance().pauseBgSound(0);
			} else {
				btnMusic.setBackgroundResource(R.drawable.sound_on);
				app.setMusicFlag(true);
				SoundManager.getInstance().playBgSound(this, 0);
			}
		} else {
			if (app.getSoundFlag()) {
				btnSound.setBackgroundResource(R.drawable.sound_off);
				app.setSoundFlag(false);
			} else {
				btnSound.setBackgroundResource(R.drawable.sound_on);
				app.setSoundFlag(true);
			}
		}
	}

	public View.OnClickListener onClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every tap on a button using this listener plays click sound 4 before the switch
			// runs.
			SoundManager.getInstance().playGameSound(4);
			switch (v.getId()) {
			case R.id.btn_shop:
				rlSetting.setVisibility(View.INVISIBLE);
				bSettingVisbale = false;
				bFinish = true;
				startActivity(new Intent(MainActivity.this, ShopActivity.class));
				finish();
				break;
			case R.id.btn_achieve:
				rlSetting.setVisibility(View.INVISIBLE);
				bSettingVisbale = false;
				bFinish = true;
				startActivity(new Intent(MainActivity.this, AchieveActivity.class));
				finish();
				break;
			// Help neither finishes this activity nor sets bFinish, so returning from help lands
			// back on an intact menu.
			case R.id.btn_help:
				rlSetting.setVisibility(View.INVISIBLE);
				bSettingVisbale = false;
				startActivity(new Intent(MainActivity.this, HelpActivity.class));
				break;
			case R.id.btn_setting:
				rlSetting.setVisibility(View.VISIBLE);
				bSettingVisbale = true;
				break;
			case R.id.btn_start:
				rlSetting.setVisibility(View.INVISIBLE);
				bSettingVisbale = false;
				bFinish = true;
				startActivity(new Intent(MainActivity.this, SceneActivity.class));
				finish();
				break;
			case R.id.btn_music:
				toggleMusicOrSound(true);
				break;
			case R.id.btn_sound:
				toggleMusicOrSound(false);
				break;
			case R.id.btn_about: {
				rlSetting.setVisibility(View.INVISIBLE);
				bSettingVisbale = false;
				Dialog d = new Dialog(MainActivity.this, R.style.testStyle);
				d.setContentView(getLayoutInflater().inflate(R.layout.about, null));
				d.show();
			}
				break;
			case R.id.btn_gift:
				// The purchase result comes back through paySuccess or payFailed.
				PayUtil.showPayDialog(MainActivity.this, 14);
				break;
			case R.id.btn_exit:
				// bMyFlag stops repeated taps from stacking exit dialogs. The cancel button,
				// dismissing the dialog (back, outside) or closing the settings panel with back
				// clears it.
				if(!bMyFlag) {
					exitGame();
					bMyFlag = true;
				}
				break;
			}
		}
	};

	/**
	 * The builder is made once and reused, while each call creates and shows a new dialog from it.
	 * Confirming stops all sounds, finishes and calls System.exit(1) to end the process.
	 */
	public void exitGame() {
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this);
			alertDialog
					.setTitle("提示")
					.setMessage("您确定要退出游戏吗?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SoundManager.getInstance().stopAllSound();
							finish();
							System.exit(1);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bMyFlag = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							bMyFlag = false;
						}
					});
		}
		alertDialog.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sarkozy.toast(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		this.app = (AppGame) getApplication();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Tools.fDensity = dm.density;

		// The larger side is stored as the width so the values are landscape whatever the reported
		// orientation; for example a 480x800 reading gives width 800 and height 480.
		if (dm.heightPixels < dm.widthPixels) {
			Tools.iScreen_Width = dm.widthPixels;
			Tools.iScreen_Height = dm.heightPixels;
		} else {
			Tools.iScreen_Width = dm.heightPixels;
			Tools.iScreen_Height = dm.widthPixels;
		}
		// Scale factor against a 320-pixel-high layout; a height of 480 gives 1.5.
		Tools.DENSITY_LOCAL = Tools.iScreen_Height / 320.0f;
		// The cape animation is the image view's background, started and stopped in
		// onWindowFocusChanged.
		ad = (AnimationDrawable) ((ImageView) findViewById(R.id.iv_pifeng)).getBackground();
		initView();
		initData();
		// When returning from another screen, sounds are assumed loaded, so the loading button
		// goes away and music starts at once.
		if(getIntent().getBooleanExtra("backmian", false)) {
			btnLoading.setVisibility(View.GONE);
			bLoading = false;
			SoundManager.getInstance().playBgSound(this, 0);
		} else {
			new Thread() {
				@Override
				public void run() {
					// Loading is padded to a minimum of 2000 ms; if loadResouse takes 500 ms, the
					// thread sleeps 1500 ms before signalling.
					long startTime = System.currentTimeMillis();
					bLoading = true;
					SoundManager.getInstance().loadResouse(MainActivity.this);
					int iElapsed = (int) (System.currentTimeMillis() - startTime);
					if (iElapsed < 2000) {
						try {
							Thread.sleep(2000 - iElapsed);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// mHandler was built as a field on the UI thread, so hiding the loading button
					// happens there rather than on this worker thread.
					mHandler.sendEmptyMessage(MSG_GAME_START);
				}
			}.start();
			// The version check, analytics setup and billing init run only on a fresh launch, not
			// on the "backmian" path.
			new CheckVersion(this).Check();
			MobclickAgent.setDebugMode(true);
			MobclickAgent.openActivityDurationTrack(false);
			MobclickAgent.updateOnlineConfig(this);
			EMMMBillingManager.getInstance().init(this);
		}
		// The persisted flags are copied into SoundManager's statics, and the icons are set to
		// match them.
		SoundManager.bMusicFlag = app.getMusicFlag();
		if (!SoundManager.bMusicFlag) {
			btnMusic.setBackgroundResource(R.drawable.sound_off);
		} else {
			btnMusic.setBackgroundResource(R.drawable.sound_on);
		}
		SoundManager.bSoundFlag = app.getSoundFlag();
		if (SoundManager.bSoundFlag) {
			btnSound.setBackgroundResource(R.drawable.sound_on);
			SoundManager.bSoundFlag = true;
		} else {
			btnSound.setBackgroundResource(R.drawable.sound_off);
			SoundManager.bSoundFlag = false;
		}
		bSettingVisbale = false;
	}

	@Override
	protected void onDestroy() {
		this.btn_start = null;
		this.btn_achieve = null;
		this.btn_setting = null;
		this.btn_help = null;
		this.btn_shop = null;
		this.btn_more = null;
		this.btn_gift = null;
		this.btn_exit = null;
		this.app = null;
		this.ad = null;
		this.rlSetting = null;
		btnMusic = null;
		btnSound = null;
		btnLoading = null;
		// Swaps in null_layout so the menu's view tree is no longer the content before the
		// activity is destroyed.
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open settings panel and clears bMyFlag. Otherwise it shows the exit
		// dialog unless one is already up, or passes back to super once bFinish is set. Back is
		// consumed in every case except the bFinish case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bSettingVisbale) {
				bSettingVisbale = false;
				rlSetting.setVisibility(View.INVISIBLE);
				bMyFlag = false;
			} else {
				if (!bFinish) {
					if(!bMyFlag) {
						exitGame();
					}
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		 SoundManager.getInstance().pauseBgSound(0);
		MobclickAgent.onPageEnd("MainActivity");
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onPageStart("MainActivity");
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// A 100 ms delay before restarting music on focus; during loading, MSG_GAME_START
			// starts it instead.
			if (!bLoading) {
				mHandler.sendEmptyMessageDelayed(MSG_PLAY_MUSIC, 100);
			}
			ad.start();
		} else {
			 // Losing focus, for example to a dialog, pauses the music and the cape animation.
			 SoundManager.getInstance().pauseBgSound(0);
			ad.stop();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_PLAY_MUSIC:
				 SoundManager.getInstance().playBgSound(MainActivity.this, 0);
				break;
			case MSG_GAME_START:
				btnLoading.setVisibility(View.GONE);
				bLoading = false;
				 SoundManager.getInstance().playBgSound(MainActivity.this, 0);
				break;
			case MSG_BUY_GIFT:
				// Adds 100 coins and records the gift, so getGift hides the button on later
				// launches as well as now.
				app.saveCoin(app.getCoin() + 100);
				app.saveGift();
				btn_gift.setVisibility(View.GONE);
				break;
			}
		}

	};

	/**
	 * A failed purchase leaves coins and the gift button unchanged.
	 */
	@Override
	public void payFailed(int iTag) {
	}

	/**
	 * This may be called off the UI thread, so it posts MSG_BUY_GIFT rather than touching views
	 * directly.
	 */
	@Override
	public void paySuccess(int iTag) {
		mHandler.sendEmptyMessage(MSG_BUY_GIFT);
	}
}
