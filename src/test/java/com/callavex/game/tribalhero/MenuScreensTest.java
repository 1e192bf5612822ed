/*
 * Walks the screens a player reaches from the main menu (help, achievements, shop, scene and level
 * select, the activation gate, hero info and the before-game screen), then checks the coin, skill,
 * achievement and encryption rules they rely on. Activities do not run each other here: a click
 * makes an activity start an Intent, started takes that Intent from the application's queue and
 * checks its class, and launch builds the next activity from the same Intent so extras such as
 * scene and level carry over. Time moves only through idle, which advances the main looper's clock
 * by a set number of milliseconds. Purchases go through pay and cancelPay, which first check the
 * pay dialog's title and price against the daoju and shopitemprice arrays. Each test seeds the
 * saved state it needs in AppGame first.
 */
package com.callavex.game.tribalhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callavex.game.tribalhero.activity.AchieveActivity;
import com.callavex.game.tribalhero.activity.BeforeGameActivity;
import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.activity.HelpActivity;
import com.callavex.game.tribalhero.activity.HeroInfoActivity;
import com.callavex.game.tribalhero.activity.LevelActivity;
import com.callavex.game.tribalhero.activity.SceneActivity;
import com.callavex.game.tribalhero.activity.ShopActivity;
import com.callavex.game.tribalhero.activity.TempActivity;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.Encryption;
import com.callavex.game.tribalhero.utils.ScrollLayout;

import java.time.Duration;

import mm.purchasesdk.Purchase;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The menu screens as a player reaches them from the main menu (issue 3), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-hdpi")
public class MenuScreensTest {
	/**
	 * The application whose saved coins, counts, levels and secure preferences each test seeds
	 * first and checks afterwards.
	 */
	private AppGame app;

	@Before
	public void setUp() {
		app = (AppGame) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		Purchase.bTestPaid = false;
	}

	// ---- the host's part: launch, follow Intents, press, idle ----

	private void idle(long ms) {
		// idleFor moves the clock forward by ms and runs every task due by then, so delayed posts
		// such as the loading screen's route fire only when a test waits long enough for them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private <T extends Activity> ActivityController<T> launch(Class<T> c, Intent i) {
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		// Runs the work the new activity posted during set-up before the test looks at it.
		idle(50);
		return ac;
	}

	/** The main menu as "back to the menu" opens it (no loading screen). */
	private MainActivity menu() {
		return launch(MainActivity.class, new Intent(app, MainActivity.class).putExtra("backmian", true)).get();
	}

	/** Checks the Intent the app started last and launches it. */
	private <T extends Activity> ActivityController<T> nextC(Class<T> c) {
		// Runs posted work first so an Intent started from a posted task is already queued.
		idle(0);
		Intent i = started(c);
		return launch(c, i);
	}

	private <T extends Activity> T next(Class<T> c) {
		return nextC(c).get();
	}

	private Intent started(Class<?> c) {
		// getNextStartedActivity removes the intent it returns, so two calls in a row see two
		// different starts.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private void noneStarted() {
		// Waiting a full second lets any delayed start appear before the queue is checked empty.
		idle(1000);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** TempActivity's loading screen routes on after 500 ms. */
	private <T extends Activity> T through(Class<T> c) {
		next(TempActivity.class);
		// 500 ms is the delay after which the loading screen starts its target; through consumes
		// both the TempActivity intent and the one it leads to.
		idle(500);
		return next(c);
	}

	private static void click(View v) {
		// performClick returns true only when a click listener ran, so a view with no listener
		// fails here; tests that expect a refused click call performClick directly.
		assertTrue(v.performClick());
	}

	private static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	private void back(Activity a) {
		// Both halves are sent so screens that act in onKeyDown and those that wait for the key-up
		// to reach onBackPressed each see it.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
	}

	private void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// A press and release at (20, 20), 50 ms apart; the tests press scene buttons this way
		// rather than with performClick, and the 500 ms idle lets what the release schedules run.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		idle(500);
	}

	/** The display's part: draws v's parent every 16 ms, which moves a scrolling v along. */
	private void frames(View v, int ms) {
		Canvas c = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		// One frame per 16 ms, rounded up, so 800 ms gives 50 draws.
		for (int t = 0; t < ms; t += 16) {
			idle(16);
			((View) v.getParent()).draw(c);
		}
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int bg(View v) {
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Row pos of a list as it shows on screen (scrolled to it first). */
	private View row(Activity a, int listId, int pos) {
		ListView lv = (ListView) a.findViewById(listId);
		// setSelection brings pos on screen and the idle lets the list lay out; the child index is
		// relative to the first visible row, e.g. pos 12 with row 9 first visible is child 3.
		lv.setSelection(pos);
		idle(50);
		return lv.getChildAt(pos - lv.getFirstVisiblePosition());
	}

	private String[] arr(int id) {
		return app.getResources().getStringArray(id);
	}

	private AlertDialog payDialog(int payId) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The title and the price text must both come from the entries at payId, so a wrong item
		// and a wrong price each fail.
		assertTrue(d.isShowing());
		assertEquals(arr(R.array.daoju)[payId], shadowOf(d).getTitle().toString());
		assertEquals("价格: " + arr(R.array.shopitemprice)[payId] + "元", shadowOf(d).getMessage().toString());
		return d;
	}

	private void noPayDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Passes when no alert dialog was ever made or the latest one is closed.
		assertTrue(d == null || !d.isShowing());
	}

	/** Confirms the pay dialog; the billing stand-in answers paid only when the test says so. */
	private void pay(int payId, boolean paid) {
		// The flag is set before the click so the purchase that click starts sees it.
		Purchase.bTestPaid = paid;
		payDialog(payId).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		// Paid or not, the secure preference "verification" reads "false" after a confirmed
		// purchase.
		assertEquals("false", app.getStringPrefSec("verification", ""));
	}

	private void cancelPay(int payId) {
		payDialog(payId).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
	}

	private static void assertToast(String s) {
		assertEquals(s, ShadowToast.getTextOfLatestToast());
	}

	private SceneActivity scenes() {
		click(menu(), R.id.btn_start);
		return next(SceneActivity.class);
	}

	private LevelActivity levels(int scene) {
		// scene is zero-based: levels(1) touches btn_scene_2 and expects the scene extra 1.
		touch(scenes().findViewById(new int[] { R.id.btn_scene_1, R.id.btn_scene_2, R.id.btn_scene_3,
				R.id.btn_scene_4, R.id.btn_scene_5 }[scene]));
		LevelActivity l = next(LevelActivity.class);
		assertEquals(scene, l.getIntent().getIntExtra("scene", -1));
		return l;
	}

	/**
	 * Maps a zero-based index to its level button: lv(0) is btn_lv_1 and lv(9) is btn_lv_10.
	 */
	private static int lv(int i) {
		return new int[] { R.id.btn_lv_1, R.id.btn_lv_2, R.id.btn_lv_3, R.id.btn_lv_4, R.id.btn_lv_5,
				R.id.btn_lv_6, R.id.btn_lv_7, R.id.btn_lv_8, R.id.btn_lv_9, R.id.btn_lv_10 }[i];
	}

	// ---- one test a job ----

	@Test
	public void helpPagesFourAndMakesAchievementZeroClaimable() {
		MainActivity m = menu();
		click(m, R.id.btn_help);
		HelpActivity h = next(HelpActivity.class);
		assertFalse(m.isFinishing());
		// Opening help alone sets achievement 0 to 1, the done but unclaimed value.
		assertEquals(1, app.getAchieve()[0]);
		int[] pages = { R.id.rl_help_0, R.id.rl_help_1, R.id.rl_help_2, R.id.rl_help_3 };
		int[] bgs = { R.drawable.helpview_0, R.drawable.helpview_1, R.drawable.helpview_2, R.drawable.helpview_3 };
		View pre = h.findViewById(R.id.btn_pre);
		// On the first page there is no previous button; next then pre returns to page 0 and hides
		// it again.
		assertEquals(View.INVISIBLE, pre.getVisibility());
		click(h, R.id.btn_next);
		click(pre);
		assertEquals(View.INVISIBLE, pre.getVisibility());
		// Each round checks that only page p shows and that pre hides only on page 0; the fourth
		// next, from page 3, finishes help.
		for (int p = 0; p < 4; p++) {
			for (int i = 0; i < 4; i++) {
				assertEquals(i == p ? View.VISIBLE : View.INVISIBLE, h.findViewById(pages[i]).getVisibility());
			}
			assertEquals(p == 0 ? View.INVISIBLE : View.VISIBLE, pre.getVisibility());
			if (p > 0) {
				// Page 0's background is not checked; pages 1 to 3 each set rl_help's background.
				assertEquals(bgs[p], bg(h.findViewById(R.id.rl_help)));
			}
			assertFalse(h.isFinishing());
			click(h, R.id.btn_next);
		}
		assertTrue(h.isFinishing());
		// back from help: the menu below it shows again
		click(m, R.id.btn_help);
		h = next(HelpActivity.class);
		back(h);
		assertTrue(h.isFinishing());
		// Help returns by finishing, not by starting the menu again, so nothing is queued.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void achievementsPayOnceAndStayClaimed() {
		app.saveCoin(500);
		// Achievement 5 is marked done up front so its row can be claimed later.
		app.saveAchieve(5, 1);
		MainActivity m = menu();
		click(m, R.id.btn_help);
		// Visiting help makes achievement 0 done.
		next(HelpActivity.class).finish();
		click(m, R.id.btn_achieve);
		// Unlike help, achievements replaces the menu.
		assertTrue(m.isFinishing());
		AchieveActivity a = next(AchieveActivity.class);
		assertEquals(29, ((ListView) a.findViewById(R.id.lv_achieve)).getAdapter().getCount());
		View r = row(a, R.id.lv_achieve, 0);
		assertEquals(arr(R.array.achieveintroduce)[0], text(r, R.id.tv_achieve_introduce));
		assertEquals(R.drawable.achieve_0, bg(r.findViewById(R.id.iv_achieve_img)));
		assertEquals("领取", text(r, R.id.tv_achieve_able));
		assertEquals("50", text(r, R.id.tv_earnicon));
		click(r.findViewById(R.id.btn_achieve_able));
		// The second click pays nothing: 500 + 50 = 550 after two clicks.
		click(r.findViewById(R.id.btn_achieve_able));
		assertEquals(550, app.getCoin());
		assertEquals("550", text(a.getWindow().getDecorView(), R.id.tv_top_money));
		// The row is looked up again because the claim redraws the list.
		assertEquals("已领取", text(row(a, R.id.lv_achieve, 0), R.id.tv_achieve_able));
		// a row not done pays nothing
		r = row(a, R.id.lv_achieve, 2);
		assertEquals("未完成", text(r, R.id.tv_achieve_able));
		click(r.findViewById(R.id.btn_achieve_able));
		assertEquals(550, app.getCoin());
		click(row(a, R.id.lv_achieve, 5).findViewById(R.id.btn_achieve_able));
		// Row 5 pays 800: 550 + 800 = 1350.
		assertEquals(1350, app.getCoin());
		assertEquals(R.drawable.achieve_28, bg(row(a, R.id.lv_achieve, 28).findViewById(R.id.iv_achieve_img)));
		// rows drawn in the recycled views of claimed rows show their coins again
		ListView lv = (ListView) a.findViewById(R.id.lv_achieve);
		// Scrolling from row 5 to row 12 moves later rows into the views earlier rows used.
		row(a, R.id.lv_achieve, 5);
		row(a, R.id.lv_achieve, 12);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View c = lv.getChildAt(i);
			assertEquals(View.VISIBLE, c.findViewById(R.id.iv_ach_icon).getVisibility());
			assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, c.findViewById(R.id.tv_achieve_able).getLayoutParams().height);
		}
		back(a);
		assertTrue(a.isFinishing());
		// Leaving achievements goes back through a new menu opened as a return, without loading.
		assertTrue(started(MainActivity.class).getBooleanExtra("backmian", false));
		click(menu(), R.id.btn_achieve);
		a = next(AchieveActivity.class);
		assertEquals("已领取", text(row(a, R.id.lv_achieve, 0), R.id.tv_achieve_able));
		assertEquals("1350", text(a.getWindow().getDecorView(), R.id.tv_top_money));
		// A claimed achievement is stored as 2, one step past the done value 1.
		assertEquals(2, app.getAchieve()[0]);
	}

	@Test
	public void shopCardsAndToolsOpenTheRightPayDialogs() {
		// Arrow counts 949 and 950 sit on each side of the point where 50 more would pass 999;
		// card 2 is saved as owned.
		app.saveWeaponCount(0, 949);
		app.saveWeaponCount(1, 950);
		app.savekapian(2, 1);
		MainActivity m = menu();
		click(m, R.id.btn_shop);
		assertTrue(m.isFinishing());
		ShopActivity s = next(ShopActivity.class);
		// The shop opens on the money cards, with the tools strip gone.
		assertEquals(View.VISIBLE, s.findViewById(R.id.rl_money).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.hsv_tools).getVisibility());
		ScrollLayout sc = (ScrollLayout) s.findViewById(R.id.scroll);
		assertEquals(4, sc.getChildCount());
		String[] price = { "￥3.00", "￥6.00", "￥3.00", "￥6.00" };
		for (int i = 0; i < 4; i++) {
			assertEquals(price[i], text(sc.getChildAt(i), R.id.tv_buy_moneynum));
		}
		// paged sideways: it opens on the second card, a drag to the left shows the third
		int w = sc.getWidth();
		assertTrue(w > 0);
		// A scroll offset of w means the second of four equal-width pages is showing.
		assertEquals(w, sc.getScrollX());
		long t = SystemClock.uptimeMillis();
		// A drag of 300 px to the left, from x 400 to x 100, over 150 ms, ending with a release.
		sc.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		sc.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, 100, 0));
		sc.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
		sc.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
		frames(sc, 800);
		// After 800 ms of frames the layout settles one page further, at 2 * w.
		assertEquals(2 * w, sc.getScrollX());
		// the owned card is grey and can't be tapped
		View card = sc.getChildAt(2);
		assertEquals(View.VISIBLE, card.findViewById(R.id.iv_money_got).getVisibility());
		assertEquals(R.drawable.btn_buy_2, bg(card.findViewById(R.id.btn_item)));
		// performClick returns false because the owned card's button takes no clicks, and no pay
		// dialog follows.
		assertFalse(card.findViewById(R.id.btn_item).performClick());
		noPayDialog();
		click(sc.getChildAt(1).findViewById(R.id.btn_item));
		// Card i opens pay id 10 + i, so card 1 is 11 and card 3 is 13.
		cancelPay(11);
		click(sc.getChildAt(3).findViewById(R.id.btn_item));
		cancelPay(13);
		// tools: 8 items, arrows with n/999
		click(s, R.id.btn_tools);
		assertEquals(View.VISIBLE, s.findViewById(R.id.hsv_tools).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.rl_money).getVisibility());
		ViewGroup tools = (ViewGroup) s.findViewById(R.id.ll_tools);
		assertEquals(8, tools.getChildCount());
		assertEquals("949/999", text(tools.getChildAt(0), R.id.tv_item_dec_num));
		assertEquals("950/999", text(tools.getChildAt(1), R.id.tv_item_dec_num));
		// Tool 3 shows no count.
		assertEquals(View.GONE, tools.getChildAt(3).findViewById(R.id.tv_item_dec_num).getVisibility());
		// 950 + 50 would pass 999: refused, and the shop still takes the next tap
		click(tools.getChildAt(1).findViewById(R.id.btn_item));
		// 950 + 50 = 1000 passes 999, so tool 1 is refused with a toast; tool 0 at 949 + 50 = 999
		// still opens its dialog below.
		assertToast("箭囊已经满了,请先使用一些弓箭吧~");
		noPayDialog();
		// Tool i opens pay id i + 1.
		for (int i : new int[] { 0, 2, 3, 7 }) {
			click(tools.getChildAt(i).findViewById(R.id.btn_item));
			cancelPay(i + 1);
		}
		back(s);
		// Back from the shop opens the menu as a return.
		assertTrue(started(MainActivity.class).getBooleanExtra("backmian", false));
	}

	@Test
	public void shopPurchasesGiveGoodsOnlyWhenPaid() {
		MainActivity m = menu();
		click(m, R.id.btn_shop);
		ShopActivity s = next(ShopActivity.class);
		click(s, R.id.btn_tools);
		ViewGroup tools = (ViewGroup) s.findViewById(R.id.ll_tools);
		View ice = tools.getChildAt(0).findViewById(R.id.btn_item);
		click(ice);
		// Unpaid: the count stays 0.
		pay(1, false);
		assertEquals(0, app.getAllWeaponCount()[0]);
		assertEquals("0/999", text(tools.getChildAt(0), R.id.tv_item_dec_num));
		click(ice);
		pay(1, true);
		// One paid pack of pay id 1 adds 50 to weapon 0.
		assertEquals(50, app.getAllWeaponCount()[0]);
		assertEquals("50/999", text(tools.getChildAt(0), R.id.tv_item_dec_num));
		click(tools.getChildAt(4).findViewById(R.id.btn_item));
		// Pay id 5 adds 60 to weapon 0 (50 to 110) and brings weapon 2 to 60.
		pay(5, true);
		assertEquals(110, app.getAllWeaponCount()[0]);
		assertEquals(60, app.getAllWeaponCount()[2]);
		assertEquals("60/999", text(tools.getChildAt(1), R.id.tv_item_dec_num));
		// a card: owned, greyed, and kept by the application for the game
		click(s, R.id.btn_money);
		View card = ((ScrollLayout) s.findViewById(R.id.scroll)).getChildAt(1);
		click(card.findViewById(R.id.btn_item));
		pay(11, false);
		assertEquals(0, app.getAllKapian()[1]);
		click(card.findViewById(R.id.btn_item));
		pay(11, true);
		assertEquals(1, app.getAllKapian()[1]);
		// The card is saved in preferences and also kept in the application's arrKpian array.
		assertEquals(1, app.arrKpian[1]);
		assertFalse(card.findViewById(R.id.btn_item).isClickable());
		assertEquals(View.VISIBLE, card.findViewById(R.id.iv_money_got).getVisibility());
		// Buying card 1 leaves card 0 unowned.
		assertEquals(0, app.getAllKapian()[0]);
	}

	@Test
	public void sceneSelectOpensScenesUpToTheSavedProgress() {
		// Saved progress scene 1, level 3: scenes 0 and 1 are open, 2 to 4 locked.
		app.saveCurSceneLV(1, 3);
		SceneActivity s = scenes();
		int[] ids = { R.id.btn_scene_1, R.id.btn_scene_2, R.id.btn_scene_3, R.id.btn_scene_4, R.id.btn_scene_5 };
		int[] open = { R.drawable.btn_scene_0_0, R.drawable.btn_scene_1_0, R.drawable.btn_scene_2_0,
				R.drawable.btn_scene_3_0, R.drawable.btn_scene_4_0 };
		int[] lock = { R.drawable.btn_scene_0_1, R.drawable.btn_scene_1_1, R.drawable.btn_scene_2_1,
				R.drawable.btn_scene_3_1, R.drawable.btn_scene_4_1 };
		for (int i = 0; i < 5; i++) {
			assertEquals(i <= 1 ? open[i] : lock[i], bg(s.findViewById(ids[i])));
		}
		touch(s.findViewById(R.id.btn_scene_3));
		// Touching locked scene index 2 starts nothing.
		noneStarted();
		touch(s.findViewById(R.id.btn_scene_2));
		assertEquals(1, started(LevelActivity.class).getIntExtra("scene", -1));
		// Scene select finishes when it hands over to a level select.
		assertTrue(s.isFinishing());
		s = scenes();
		back(s);
		assertTrue(started(MainActivity.class).getBooleanExtra("backmian", false));
	}

	@Test
	public void levelSelectLeadsThroughLoadingToBeforeGame() {
		// With progress at scene 1, level 3 and scene 1 on view, levels 0 to 2 show
		// btn_level_selected with a mark, level 3 btn_level_new, and 4 to 9 the lock.
		app.saveCurSceneLV(1, 3);
		LevelActivity l = levels(1);
		for (int i = 0; i < 10; i++) {
			View b = l.findViewById(lv(i));
			View mark = l.getWindow().getDecorView().findViewById(
					l.getResources().getIdentifier("iv_lv_" + i, "id", l.getPackageName()));
			assertEquals(i < 3 ? R.drawable.btn_level_selected : i == 3 ? R.drawable.btn_level_new
					: R.drawable.btn_level_item_lock, bg(b));
			assertEquals(i < 3 ? View.VISIBLE : View.INVISIBLE, mark.getVisibility());
			// scaled to the screen: every level button lies on it
			int[] xy = new int[2];
			b.getLocationInWindow(xy);
			// w533dp by h320dp at hdpi's 1.5 scale comes to about 800 by 480 px, the bounds each
			// button must lie within.
			assertTrue(xy[0] >= 0 && xy[0] + b.getWidth() <= 800 && xy[1] >= 0 && xy[1] + b.getHeight() <= 480);
		}
		// Locked level 4's button refuses the click.
		assertFalse(l.findViewById(lv(4)).performClick());
		noneStarted();
		click(l, R.id.btn_heroinfo);
		next(HeroInfoActivity.class);
		back(l);
		// Back from a level select finishes it and starts scene select.
		assertTrue(l.isFinishing());
		SceneActivity s = next(SceneActivity.class);
		touch(s.findViewById(R.id.btn_scene_1));
		l = next(LevelActivity.class);
		// Scene 0 lies before the saved scene, so all ten of its levels show btn_level_selected.
		for (int i = 0; i < 10; i++) {
			assertEquals(R.drawable.btn_level_selected, bg(l.findViewById(lv(i))));
		}
		l = levels(1);
		click(l, lv(3));
		BeforeGameActivity b = through(BeforeGameActivity.class);
		// The chosen level and scene reach the before-game screen as curlevel and curscene.
		assertEquals(3, b.getIntent().getIntExtra("curlevel", -1));
		assertEquals(1, b.getIntent().getIntExtra("curscene", -1));
	}

	@Test
	public void levelsOfALaterSceneStayShut() {
		app.saveCurSceneLV(1, 3);
		// Scene 2 is past the saved scene 1, so every level is locked whatever its index.
		LevelActivity l = launch(LevelActivity.class, new Intent(app, LevelActivity.class).putExtra("scene", 2)).get();
		for (int i = 0; i < 10; i++) {
			assertEquals(R.drawable.btn_level_item_lock, bg(l.findViewById(lv(i))));
			assertFalse(l.findViewById(lv(i)).performClick());
		}
		noneStarted();
	}

	@Test
	public void activationGatesSceneOneLevelThree() {
		// Progress scene 0, level 5 makes level 2 reachable, yet it still opens the activation
		// dialog instead of starting anything.
		app.saveCurSceneLV(0, 5);
		LevelActivity l = levels(0);
		click(l, lv(2));
		noneStarted();
		Dialog gate = ShadowDialog.getLatestDialog();
		assertTrue(gate.isShowing());
		View btn = gate.findViewById(R.id.btn_activation);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the button only toasts the network error.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(btn);
		assertToast(app.getString(R.string.networkerror_help));
		noPayDialog();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		click(btn);
		// Activation uses pay id 0; an unpaid answer leaves "activation" at "false" and starts
		// nothing.
		pay(0, false);
		assertEquals("false", app.getStringPrefSec("activation", "false"));
		noneStarted();
		click(btn);
		pay(0, true);
		assertEquals("true", app.getStringPrefSec("activation", "false"));
		// A paid activation goes straight on through the loading screen to level 2 of scene 0.
		BeforeGameActivity b = through(BeforeGameActivity.class);
		assertEquals(2, b.getIntent().getIntExtra("curlevel", -1));
		assertEquals(0, b.getIntent().getIntExtra("curscene", -1));
		// once activated the level opens at once
		l = levels(0);
		// With "activation" at "true", the gate is skipped.
		click(l, lv(2));
		through(BeforeGameActivity.class);
	}

	@Test
	public void heroInfoShowsStatsAndSellsSkillsForCoins() {
		// Stored hero level "2" shows as 3 on screen.
		app.setStringPrefSec("hero_lv", "2");
		app.setStringPrefSec("hero_cur_exp", "300");
		app.saveCoin(200);
		LevelActivity l = levels(0);
		click(l, R.id.btn_heroinfo);
		HeroInfoActivity h = next(HeroInfoActivity.class);
		View root = h.getWindow().getDecorView();
		// Stats for the shown level, then for the next level.
		assertEquals("攻击力:350", text(root, R.id.tv_cur_attackvalue));
		assertEquals("生命值:2500", text(root, R.id.tv_cur_totalblood));
		assertEquals("攻击力:395", text(root, R.id.tv_next_attackvalue));
		assertEquals("生命值:3200", text(root, R.id.tv_next_totalblood));
		assertEquals(" 3 ", text(root, R.id.tv_hero_l));
		// 300 of 600 experience: half the 230 * 1.5 px bar
		assertEquals(172, ((ImageView) h.findViewById(R.id.img_hero_exp)).getDrawable().getIntrinsicWidth());
		String[] names = arr(R.array.skillname);
		for (int i = 0; i < 4; i++) {
			View r = row(h, R.id.lv_skill, i);
			assertEquals(names[i], text(r, R.id.tv_skill_name));
			assertEquals("1", text(r, R.id.tv_skill_lv));
			assertEquals(" 80 ", text(r, R.id.tv_skill_price));
			// All four skills start locked at 80 coins, shown as level 1 with the unlock button.
			assertEquals(R.drawable.btn_unlocked_selector, bg(r.findViewById(R.id.btn_upgrade)));
		}
		assertEquals("对敌人造成100~120点伤害", text(row(h, R.id.lv_skill, 0), R.id.tv_skill_introduce));
		click(row(h, R.id.lv_skill, 0).findViewById(R.id.btn_upgrade));
		assertToast("解锁成功");
		// Unlocking sets the lock flag to 1, keeps stored level 0 and marks achievement 1 done,
		// since 80 coins have been spent.
		assertEquals(1, app.getAllSkillLock()[0]);
		assertEquals(0, app.getSkillLv(0));
		assertEquals(1, app.getAchieve()[1]);
		click(row(h, R.id.lv_skill, 0).findViewById(R.id.btn_upgrade));
		assertToast("升级成功");
		assertEquals(1, app.getSkillLv(0));
		// Two 80-coin steps: 200 − 80 − 80 = 40; stored level 1 shows as 2.
		assertEquals(40, app.getCoin());
		assertEquals(" 40 ", text(root, R.id.tv_top_right_money));
		View r = row(h, R.id.lv_skill, 0);
		assertEquals("2", text(r, R.id.tv_skill_lv));
		assertEquals("对敌人造成130~180点伤害", text(r, R.id.tv_skill_introduce));
		assertEquals(R.drawable.btn_upgrade_selector, bg(r.findViewById(R.id.btn_upgrade)));
		// the next level costs 250, and the next skill more than is left
		assertEquals(" 250 ", text(r, R.id.tv_skill_price));
		click(r.findViewById(R.id.btn_upgrade));
		assertToast("金币不足,升级失败");
		click(row(h, R.id.lv_skill, 1).findViewById(R.id.btn_upgrade));
		assertToast("金币不足,解锁失败");
		assertEquals(40, app.getCoin());
		// skill_lv stores the four skill levels joined by dashes; the refused taps change neither
		// it nor the coins.
		assertEquals("1-0-0-0", app.getStringPrefSec("skill_lv", ""));
		// the passive skills at hero level 3
		click(h, R.id.btn_skill1);
		idle(0);
		Dialog d = ShadowDialog.getLatestDialog();
		// Each passive-skill button opens a dialog whose iv_skillname background names that skill.
		assertEquals(R.drawable.baoji, bg(d.findViewById(R.id.iv_skillname)));
		click(d.findViewById(R.id.btn_cancel));
		assertFalse(d.isShowing());
		click(h, R.id.btn_skill2);
		idle(0);
		assertEquals(R.drawable.jitui, bg(ShadowDialog.getLatestDialog().findViewById(R.id.iv_skillname)));
		// hero info's shop returns to it
		click(h, R.id.btn_shop);
		ShopActivity s = next(ShopActivity.class);
		back(s);
		assertTrue(s.isFinishing());
		// A shop opened from hero info finishes on back and starts nothing, so hero info below
		// shows again.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void beforeGameSellsArrowsAndSkillsThenStartsTheLevel() {
		app.saveWeaponCount(0, 949);
		app.saveWeaponCount(1, 950);
		app.saveCoin(500);
		app.setStringPrefSec("hero_lv", "1");
		LevelActivity l = levels(0);
		click(l, lv(0));
		next(TempActivity.class);
		idle(500);
		ActivityController<BeforeGameActivity> bc = nextC(BeforeGameActivity.class);
		BeforeGameActivity b = bc.get();
		// The before-game screen opens on the weapon list.
		assertEquals(View.VISIBLE, b.findViewById(R.id.lv_weapen).getVisibility());
		assertEquals(View.INVISIBLE, b.findViewById(R.id.lv_skill).getVisibility());
		String[] counts = { "949", "950", "0" };
		for (int i = 0; i < 3; i++) {
			View r = row(b, R.id.lv_weapen, i);
			assertEquals(arr(R.array.daoju)[i + 1], text(r, R.id.tv_skill_name));
			assertEquals(counts[i], text(r, R.id.tv_skill_lv));
			// The three weapon rows match daoju entries 1 to 3 and their saved counts.
			assertEquals(" ￥2 ", text(r, R.id.tv_skill_price));
		}
		// Row 1 at 950 is refused as in the shop.
		click(row(b, R.id.lv_weapen, 1).findViewById(R.id.btn_upgrade));
		assertToast("箭囊已经满了,请先使用一些弓箭吧~");
		noPayDialog();
		click(row(b, R.id.lv_weapen, 0).findViewById(R.id.btn_upgrade));
		pay(1, false);
		assertEquals(949, app.getAllWeaponCount()[0]);
		// the skill tab works as in hero info
		click(b, R.id.btn_skill);
		assertEquals(View.VISIBLE, b.findViewById(R.id.lv_skill).getVisibility());
		assertEquals(View.INVISIBLE, b.findViewById(R.id.lv_weapen).getVisibility());
		assertEquals(R.drawable.btn_before_1, bg(b.findViewById(R.id.iv_before_swicher)));
		click(row(b, R.id.lv_skill, 0).findViewById(R.id.btn_upgrade));
		assertToast("解锁成功");
		// Unlocking skill 0 here costs 80, as in hero info: 500 − 80 = 420.
		assertEquals(420, app.getCoin());
		click(b, R.id.btn_weapen);
		assertEquals(R.drawable.btn_before_0, bg(b.findViewById(R.id.iv_before_swicher)));
		// arrows bought in the shop show here on return, and a purchase here adds to them
		click(b, R.id.btn_shop);
		// Robolectric does not pause b when the shop intent is started, so it is paused by hand
		// and the resume below is what refreshes row 2.
		bc.pause();
		ShopActivity s = next(ShopActivity.class);
		// The shop learns it was opened from before-game through the beforegame extra.
		assertTrue(s.getIntent().getBooleanExtra("beforegame", false));
		click(s, R.id.btn_tools);
		click(((ViewGroup) s.findViewById(R.id.ll_tools)).getChildAt(2).findViewById(R.id.btn_item));
		pay(3, true);
		back(s);
		// With that extra, back just finishes the shop.
		assertNull(shadowOf(app).getNextStartedActivity());
		bc.resume();
		idle(50);
		// The 50 arrows bought in the shop show after the resume.
		assertEquals("50", text(row(b, R.id.lv_weapen, 2), R.id.tv_skill_lv));
		click(row(b, R.id.lv_weapen, 2).findViewById(R.id.btn_upgrade));
		pay(3, true);
		// A second pack of pay id 3 bought here: 50 + 50 = 100.
		assertEquals(100, app.getAllWeaponCount()[2]);
		assertEquals("100", text(row(b, R.id.lv_weapen, 2), R.id.tv_skill_lv));
		click(b, R.id.btn_begin);
		next(TempActivity.class);
		idle(500);
		// Begin routes through the loading screen to the game with the same level and scene.
		Intent game = started(GameActivity.class);
		assertEquals(0, game.getIntExtra("curlevel", -1));
		assertEquals(0, game.getIntExtra("curscene", -1));
		// back returns to the level select of its scene
		click(levels(0), lv(0));
		b = through(BeforeGameActivity.class);
		back(b);
		// Back from before-game starts the level select of scene 0.
		assertEquals(0, started(LevelActivity.class).getIntExtra("scene", -1));
	}

	// ---- the rules ----

	@Test
	public void skillLimitsHeroLevelTopLevelAndMaxAchievement() {
		// Skill 0 at stored level 9 is at its top and skill 1 sits at 8; both are unlocked and
		// 10000 coins cover any price.
		app.setStringPrefSec("skill_lv", "9-8-0-0");
		app.saveSkillLock(0, 1);
		app.saveSkillLock(1, 1);
		app.saveCoin(10000);
		LevelActivity l = levels(0);
		click(l, R.id.btn_heroinfo);
		HeroInfoActivity h = next(HeroInfoActivity.class);
		// hero level 1: no passive skill yet, skill 3 unlocks at hero level 3
		click(h, R.id.btn_skill1);
		// Passive skill 1 needs hero level 2 and passive skill 2 needs level 3.
		assertToast("该技能解锁需要英雄等级达到2级");
		click(h, R.id.btn_skill2);
		assertToast("该技能解锁需要英雄等级达到3级");
		click(row(h, R.id.lv_skill, 2).findViewById(R.id.btn_upgrade));
		assertToast("解锁需要英雄等级3");
		click(row(h, R.id.lv_skill, 1).findViewById(R.id.btn_upgrade));
		// Skill 1's next level needs hero level 22.
		assertToast("升级需要英雄等级22");
		View top = row(h, R.id.lv_skill, 0);
		assertEquals(R.drawable.info_btn_max, bg(top.findViewById(R.id.btn_upgrade)));
		// A maxed skill shows info_btn_max and hides its price; its tap only toasts, and the 10000
		// coins stay.
		assertEquals(View.GONE, top.findViewById(R.id.tv_skill_price).getVisibility());
		click(top.findViewById(R.id.btn_upgrade));
		assertToast("已达到最高等级");
		assertEquals(10000, app.getCoin());
		h.finish();
		// Stored hero level 29 is high enough for skill 1's upgrade.
		app.setStringPrefSec("hero_lv", "29");
		click(l, R.id.btn_heroinfo);
		h = next(HeroInfoActivity.class);
		click(row(h, R.id.lv_skill, 1).findViewById(R.id.btn_upgrade));
		assertEquals("9-9-0-0", app.getStringPrefSec("skill_lv", ""));
		// Going from 8 to 9 costs 6000: 10000 − 6000 = 4000.
		assertEquals(4000, app.getCoin());
		// Achievement 25 is set by that upgrade to level 9, while 26 stays 0.
		assertEquals(1, app.getAchieve()[25]);
		assertEquals(0, app.getAchieve()[26]);
	}

	@Test
	public void coinsSpentRaiseAchievementsOneToFive() {
		app.setStringPrefSec("hero_lv", "29");
		app.saveCoin(100000);
		// Each round presets the coins already spent; one 80-coin unlock then brings the total to
		// 80, 500, 1000, 3000 and 5000.
		int[] used = { 0, 420, 920, 2920, 4920 };
		for (int k = 0; k < used.length; k++) {
			app.saveUsedCoin(used[k]);
			// Skill 0 is relocked each round so the unlock costs 80 again.
			app.setStringPrefSec("skill_lv", "0-0-0-0");
			app.saveSkillLock(0, 0);
			click(menu(), R.id.btn_start);
			touch(next(SceneActivity.class).findViewById(R.id.btn_scene_1));
			click(next(LevelActivity.class), R.id.btn_heroinfo);
			HeroInfoActivity h = next(HeroInfoActivity.class);
			click(row(h, R.id.lv_skill, 0).findViewById(R.id.btn_upgrade));
			assertEquals(used[k] + 80, app.getUsedCoin());
			for (int id = 1; id <= 5; id++) {
				// Achievements 1 to k + 1 must be done and the rest not, e.g. 920 + 80 = 1000 sets
				// 1 to 3 and leaves 4 and 5 at 0.
				assertEquals("spent " + (used[k] + 80) + ", achievement " + id, id <= k + 1 ? 1 : 0, app.getAchieve()[id]);
			}
		}
		// Five unlocks at 80 each: 100000 − 400.
		assertEquals(100000 - 5 * 80, app.getCoin());
	}

	@Test
	public void encryptionReadsBackWhatItWrote() {
		Encryption enc = Encryption.getInstance();
		// Encrypting and decrypting under the same key gives back the original text.
		String s = enc.encrypt("seed", "1-2-3-4");
		assertNotNull(s);
		assertEquals("1-2-3-4", enc.decrypt("seed", s));
	}

	@Test
	public void claimingEveryAchievementPaysTheirSumAndIsNeverUndone() {
		int sum = 0;
		for (int i = 0; i < 29; i++) {
			app.saveAchieve(i, 1);
			// sum totals the coin values of all 29 achievements.
			sum += app.getResources().getIntArray(R.array.achievecoin)[i];
		}
		assertEquals(29, arr(R.array.achievename).length);
		assertEquals(29, arr(R.array.achieveintroduce).length);
		click(menu(), R.id.btn_achieve);
		AchieveActivity a = next(AchieveActivity.class);
		for (int i = 0; i < 29; i++) {
			click(row(a, R.id.lv_achieve, i).findViewById(R.id.btn_achieve_able));
			// Each row is clicked twice, so a row paying twice would push the balance past sum.
			click(row(a, R.id.lv_achieve, i).findViewById(R.id.btn_achieve_able));
		}
		assertEquals(sum, app.getCoin());
		for (int i = 0; i < 29; i++) {
			assertEquals(2, app.getAchieve()[i]);
			// Saving 1 over a claimed 2 does not lower it; achievements 0 and 28 still read 2
			// after help, which otherwise marks achievement 0 with 1.
			app.saveAchieve(i, 1);
		}
		click(menu(), R.id.btn_help);
		next(HelpActivity.class);
		assertEquals(2, app.getAchieve()[0]);
		assertEquals(2, app.getAchieve()[28]);
	}
}
