/*
 * Drives MainActivity through Robolectric the way the launcher or a return from another screen
 * opens it, and checks the main menu's jobs: the timed loading screen, background music, billing
 * setup, the settings panel with its saved music and sound flags, the about and exit dialogs, the
 * one-time paid gift and the buttons that start other screens. Each test launches the activity
 * fresh with launch, clicks views, runs the main looper with idle, and reads SoundManager's
 * private player, track and sound pool by reflection. Purchase.bTestPaid is a static switch that
 * decides whether a purchase answers paid, so tearDown puts it back after each test.
 */
package com.callavex.game.tribalhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;

import com.callavex.game.tribalhero.activity.AchieveActivity;
import com.callavex.game.tribalhero.activity.HelpActivity;
import com.callavex.game.tribalhero.activity.SceneActivity;
import com.callavex.game.tribalhero.activity.ShopActivity;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.SoundManager;

import mm.purchasesdk.Purchase;

/** Issue "Build, CI and the start": the main menu's jobs, from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-hdpi")
public class MainMenuTest {
	/**
	 * The running application, cast to AppGame because the tests read and write its saved coins,
	 * flags and gift state.
	 */
	private AppGame app;

	@Before
	public void setUp() {
		// Every media source the shadow player opens reports a 1000 ms length and no preparation
		// delay, so SoundManager's background player can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = (AppGame) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// The switch is static, so a test that sets it paid would otherwise leave later tests paid
		// too.
		Purchase.bTestPaid = false;
	}

	/**
	 * bBack adds the "backmian" extra, which is how a return from another screen opens the menu;
	 * setup() runs the activity through create, start and resume so its views and click listeners
	 * exist.
	 */
	private MainActivity launch(boolean bBack) {
		Intent intent = new Intent(app, MainActivity.class);
		if (bBack)
			intent.putExtra("backmian", true);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the background track that plays now, or -1 */
	private static int playingTrack() throws Exception {
		// The player and current track are private in SoundManager, so they are read by
		// reflection; a track counts only when the player exists and reports playing, e.g. a
		// stopped player gives -1 even if iCurBg still holds 0.
		SoundManager sm = SoundManager.getInstance();
		Field fPlayer = SoundManager.class.getDeclaredField("bgPlayer");
		Field fCur = SoundManager.class.getDeclaredField("iCurBg");
		fPlayer.setAccessible(true);
		fCur.setAccessible(true);
		MediaPlayer mp = (MediaPlayer) fPlayer.get(sm);
		return mp != null && mp.isPlaying() ? fCur.getInt(sm) : -1;
	}

	@Test
	public void launchShowsLoadingThenMenuMusic() throws Exception {
		// Start time, so the check below can prove the loading screen stayed up at least 2000 ms.
		long l = System.currentTimeMillis();
		MainActivity act = launch(false);
		View loading = act.findViewById(R.id.btn_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// Polls every 100 ms, at most 100 times (about 10 s), running posted main-thread work each
		// round until the loading view leaves the screen.
		for (int i = 0; i < 100 && loading.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(View.GONE, loading.getVisibility());
		assertTrue(System.currentTimeMillis() - l >= 2000);
		assertEquals(0, playingTrack());
		// The first launch, not opened as a return, is the one that sets up billing.
		assertTrue(EMMMBillingManager.getInstance().bInit);

		// back from another screen: no loading at all
		act.finish();
		// Clearing the flag first makes the later assertFalse prove that a return launch does not
		// set billing up again.
		EMMMBillingManager.getInstance().bInit = false;
		assertEquals(View.GONE, launch(true).findViewById(R.id.btn_loading).getVisibility());
		idle();
		assertFalse(EMMMBillingManager.getInstance().bInit);
	}

	@Test
	public void settingsToggleSavedFlagsAndImages() throws Exception {
		MainActivity act = launch(true);
		act.findViewById(R.id.btn_setting).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.rl_setting).getVisibility());

		// Each button flips its flag, so one click on each turns music and sound from on to off.
		act.findViewById(R.id.btn_music).performClick();
		act.findViewById(R.id.btn_sound).performClick();
		assertFalse(app.getMusicFlag());
		assertFalse(app.getSoundFlag());
		assertEquals(R.drawable.sound_off, shadowOf(act.findViewById(R.id.btn_music).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.sound_off, shadowOf(act.findViewById(R.id.btn_sound).getBackground()).getCreatedFromResId());
		// With music off no background track plays.
		assertEquals(-1, playingTrack());

		// a sound turned off is not played
		SoundManager.getInstance().loadResouse(act);
		// The start click would play sdn_click1 if sounds were on; loading the sounds first makes
		// its absence mean the flag blocked it.
		act.findViewById(R.id.btn_start).performClick();
		assertFalse(shadowOf(getSoundPool()).wasResourcePlayed(R.raw.sdn_click1));

		// back closes the panel, not the game
		assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// onKeyDown returns true, consuming the key, and only hides the panel; no exit dialog
		// appears.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.rl_setting).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the flags hold after a relaunch, and turning them on again plays
		MainActivity again = launch(true);
		// A new activity reads the flags saved in the application, so the off images and the
		// static SoundManager.bSoundFlag survive the relaunch.
		assertEquals(R.drawable.sound_off, shadowOf(again.findViewById(R.id.btn_music).getBackground()).getCreatedFromResId());
		assertFalse(SoundManager.bSoundFlag);
		again.findViewById(R.id.btn_music).performClick();
		again.findViewById(R.id.btn_sound).performClick();
		assertTrue(app.getMusicFlag() && app.getSoundFlag());
		assertEquals(R.drawable.sound_on, shadowOf(again.findViewById(R.id.btn_sound).getBackground()).getCreatedFromResId());
		// Music back on restarts background track 0 at once.
		assertEquals(0, playingTrack());
		again.findViewById(R.id.btn_setting).performClick();
		assertTrue(shadowOf(getSoundPool()).wasResourcePlayed(R.raw.sdn_click1));
	}

	/**
	 * The pool is private in SoundManager; its shadow records which sound resources were played.
	 */
	private static android.media.SoundPool getSoundPool() throws Exception {
		Field f = SoundManager.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return (android.media.SoundPool) f.get(SoundManager.getInstance());
	}

	@Test
	public void aboutOpensDialog() {
		MainActivity act = launch(true);
		act.findViewById(R.id.btn_setting).performClick();
		act.findViewById(R.id.btn_about).performClick();
		// The about dialog is a plain Dialog, found through ShadowDialog rather than
		// ShadowAlertDialog.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.findViewById(R.id.iv_about_bg));
		assertEquals(View.INVISIBLE, act.findViewById(R.id.rl_setting).getVisibility());
	}

	@Test
	public void exitAsksAndCancelKeepsGame() {
		MainActivity act = launch(true);
		act.findViewById(R.id.btn_exit).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message must match this exact string, punctuation included.
		assertEquals("您确定要退出游戏吗?", shadowOf(d).getMessage().toString());
		// a second tap does not stack another dialog
		act.findViewById(R.id.btn_exit).performClick();
		// The exit button reuses the dialog that is showing, so the latest alert dialog is still
		// d.
		assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button only closes the dialog; the menu keeps running.
		assertFalse(act.isFinishing());
		// after cancel, back on the menu asks again
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d2 = ShadowAlertDialog.getLatestAlertDialog();
		// After a cancel the back key builds a new dialog, not the closed one.
		assertNotSame(d, d2);
		assertTrue(d2.isShowing());
	}

	@Test
	public void exitDialogClosedWithBackLetsExitAskAgain() {
		MainActivity act = launch(true);
		act.findViewById(R.id.btn_exit).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.onBackPressed(); // what the back key does on a dialog
		idle();
		assertFalse(d.isShowing());
		act.findViewById(R.id.btn_exit).performClick();
		// After back has closed it, the next exit tap shows a different dialog instead of the
		// closed one.
		assertNotSame(d, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void giftUnpaidOrCancelledGivesNothing() {
		int iCoin = app.getCoin();
		MainActivity act = launch(true);
		act.findViewById(R.id.btn_gift).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The gift dialog takes its title from entry 14 of the daoju item array.
		assertEquals(act.getResources().getStringArray(R.array.daoju)[14], shadowOf(d).getTitle().toString());
		// With bTestPaid false, confirming gives nothing, just as cancelling below does.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		act.findViewById(R.id.btn_gift).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(iCoin, app.getCoin());
		assertFalse(app.getGift());
		assertEquals(View.VISIBLE, act.findViewById(R.id.btn_gift).getVisibility());
		// Failed and cancelled purchases leave doVerification returning true.
		assertTrue(app.doVerification());

		// paid (billing switched by the test): 100 coins, and the gift is gone for good
		Purchase.bTestPaid = true;
		act.findViewById(R.id.btn_gift).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// One paid confirmation adds exactly 100 coins to the balance read before launch.
		assertEquals(iCoin + 100, app.getCoin());
		assertEquals(View.GONE, act.findViewById(R.id.btn_gift).getVisibility());
		// A later launch still hides the button, as INVISIBLE rather than the GONE set right after
		// paying.
		assertEquals(View.INVISIBLE, launch(true).findViewById(R.id.btn_gift).getVisibility());
	}

	@Test
	public void menuButtonsStartTheirScreens() {
		Class<?>[] arrCls = { SceneActivity.class, ShopActivity.class, AchieveActivity.class, HelpActivity.class };
		int[] arrId = { R.id.btn_start, R.id.btn_shop, R.id.btn_achieve, R.id.btn_help };
		for (int i = 0; i < arrId.length; i++) {
			// Each button gets its own fresh menu, because the first three buttons finish the
			// activity that was clicked.
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
					new Intent(app, MainActivity.class).putExtra("backmian", true)).setup();
			c.get().findViewById(arrId[i]).performClick();
			// getNextStartedActivity takes the intent off the application's queue, so each round
			// sees only the intent its own click started.
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(arrCls[i].getName(), next.getComponent().getClassName());
			// help keeps the menu below it; the others replace it
			assertEquals(arrCls[i] != HelpActivity.class, c.get().isFinishing());
		}
	}
}
