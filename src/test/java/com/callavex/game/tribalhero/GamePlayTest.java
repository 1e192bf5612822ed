/*
 * Robolectric tests that play the game by hand in a landscape hdpi screen, taking the host's part:
 * they call the game view's logic() and draw() in tick(), send MotionEvents straight to that view,
 * idle the main looper and finish view animations. Static game state in Tools, Weapon,
 * SoundManager, Const and Purchase is shared by the game and these tests, so setUp and tearDown
 * set it each time. play() or ready() must run before any helper that uses act or gv, since they
 * are only set there. Level 1-1 holds the game while help is up, so its tests call closeHelp()
 * before ticking for monsters.
 */
package com.callavex.game.tribalhero;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.callavex.game.tribalhero.activity.BeforeGameActivity;
import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.activity.HelpActivity;
import com.callavex.game.tribalhero.activity.HeroInfoActivity;
import com.callavex.game.tribalhero.activity.LevelActivity;
import com.callavex.game.tribalhero.activity.ResultActivity;
import com.callavex.game.tribalhero.activity.SceneActivity;
import com.callavex.game.tribalhero.activity.TempActivity;
import com.callavex.game.tribalhero.role.Enemy;
import com.callavex.game.tribalhero.role.Weapon;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.Const;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;
import com.callavex.game.tribalhero.view.GameViewCanvas;

import java.lang.reflect.Field;
import java.time.Duration;

import mm.purchasesdk.Purchase;
import standin.SdkServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4: playing a level. 800x480 px at 1.5 px/dp, so the layout's dp are the game's
 * Tools.DENSITY_LOCAL units. The test plays the host: the game loop (CanvasThread through a
 * SurfaceHolder; elsewhere logic()/draw() ticks), all on plain canvases (legacy graphics, no native
 * library: the same on x86 and Arm), the looper, window focus and the frames of view animations.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-hdpi")
public class GamePlayTest {
	/**
	 * The application as AppGame; tests write its saved values (coins, weapon counts, hero level,
	 * kills) before a level and read them back after it.
	 */
	private AppGame g;
	/**
	 * Controller of the GameActivity last built by ready(); tests drive its lifecycle (pause,
	 * stop, restart, resume) so the game acts on Const.GAME_STATE when it comes back.
	 */
	private ActivityController<GameActivity> ctl;
	private GameActivity act;
	/**
	 * First child of rl_main, found once loading is done; tick(), touch(), first() and the
	 * reflection reads all use it.
	 */
	private GameViewCanvas gv;
	/**
	 * A Canvas with no bitmap, reused for every draw() call in tick(); the draw pass runs but its
	 * pixels are kept nowhere.
	 */
	private final Canvas cv = new Canvas();

	@Before
	public void setUp() {
		g = (AppGame) RuntimeEnvironment.getApplication();
		// the music: a long track, so its loop never comes round while the clock is idled
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// what MainActivity sets when the app starts
		Tools.fDensity = 1.5f;
		Tools.iScreen_Width = g.getResources().getDisplayMetrics().widthPixels;
		Tools.iScreen_Height = g.getResources().getDisplayMetrics().heightPixels;
		// At this configuration the height is 480 px, so DENSITY_LOCAL is 480 / 320 = 1.5, equal
		// to fDensity.
		Tools.DENSITY_LOCAL = Tools.iScreen_Height / 320f;
		// These statics are written here so no test depends on what an earlier test left in them,
		// such as a paused game or an ice arrow still chosen.
		Tools.bPaused = false;
		Weapon.iType = 0;
		SoundManager.bMusicFlag = SoundManager.bSoundFlag = true;
	}

	@After
	public void tearDown() {
		// reviveNeedsAPaidOrder sets this flag; clearing it keeps every other test on the unpaid
		// path.
		Purchase.bTestPaid = false;
	}

	// ---- the host's part ----

	private void idle() {
		// Runs the tasks already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idle(long ms) {
		// Moves the looper's clock on by ms and runs whatever falls due, which is how delayed
		// posts, countdowns and skill cooldowns elapse here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Takes started intents off the queue in order until one names class c; the ones before it are
	 * thrown away, so each call consumes what it passes over.
	 */
	private Intent started(Class<?> c) {
		for (Intent i; (i = shadowOf(g).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(c.getName()))
				return i;
		fail(c.getSimpleName() + " not started");
		// Only there for the return type; fail() throws before it.
		return null;
	}

	private <T extends Activity> T next(Class<T> c) {
		// setup() creates, starts and resumes the activity with the very intent the app sent, so
		// it sees the same extras.
		return Robolectric.buildActivity(c, started(c)).setup().get();
	}

	// GameActivity with the extras TempActivity forwards; waits for its loading thread
	private GameActivity play(int scene, int level) throws Exception {
		// Scene and level are zero-based in the extras: play(0, 1) is level 1-2.
		return ready(Robolectric.buildActivity(GameActivity.class, new Intent(g, GameActivity.class)
				.putExtra("curlevel", level).putExtra("curscene", scene)).setup());
	}

	private GameActivity ready(ActivityController<GameActivity> c) throws Exception {
		ctl = c;
		act = c.get();
		// Waits up to 500 rounds of 20 ms, about 10 s, for rl_start to go, idling each round so
		// what the loading thread posts reaches the views.
		for (int i = 0; i < 500 && act.findViewById(R.id.rl_start).getVisibility() != View.GONE; i++) {
			Thread.sleep(20);
			idle();
		}
		gv = (GameViewCanvas) ((ViewGroup) act.findViewById(R.id.rl_main)).getChildAt(0);
		return act;
	}

	// level 1-1 opens help; closing it gives the game its focus back
	private void closeHelp() {
		// Four clicks on btn_next page through help until it finishes; the focus the window would
		// get back is then given by hand.
		HelpActivity h = next(HelpActivity.class);
		for (int i = 0; i < 4; i++)
			h.findViewById(R.id.btn_next).performClick();
		assertTrue(h.isFinishing());
		act.onWindowFocusChanged(true);
	}

	// frames of the game loop as CanvasThread runs them
	private void tick(int n) {
		// Each frame is one logic() then one draw(); the idle at the end lets posted UI work (HUD
		// text, activity starts) run.
		for (int i = 0; i < n; i++) {
			gv.logic();
			gv.draw(cv);
		}
		idle();
	}

	private void touch(int action, float x, float y) {
		// Down time, event time and meta state are 0; x and y are taken as the game view's own
		// coordinates since the event goes straight to it.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		gv.dispatchTouchEvent(e);
		e.recycle();
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		idle();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// plays the frames of a view animation to its end
	private static void endAnim(View v) {
		Animation an = v.getAnimation();
		if (an != null) {
			// The first getTransformation starts the animation at t; the second, 5 s later, takes
			// any animation up to that length to its end, so its end listener runs.
			long t = SystemClock.uptimeMillis();
			an.getTransformation(t, new Transformation());
			an.getTransformation(t + 5000, new Transformation());
		}
	}

	private void weaponRows() {
		// The three weapon rows animate when the column opens or closes; ending their animations
		// settles the column before the next click.
		for (int id : new int[] { R.id.rl_weapen_1, R.id.rl_weapen_2, R.id.rl_weapen_3 })
			endAnim(act.findViewById(id));
	}

	// opens the weapon column and picks row i
	private void chooseWeapon(int i) {
		// btn_w0 opens the column; i then picks btn_w0 to btn_w3, e.g. chooseWeapon(2) clicks
		// btn_w2, and the last weaponRows lets the column close.
		click(R.id.btn_w0);
		weaponRows();
		click(new int[] { R.id.btn_w0, R.id.btn_w1, R.id.btn_w2, R.id.btn_w3 }[i]);
		weaponRows();
	}

	private float[] ring(int i) {
		View v = act.findViewById(new int[] { R.id.roundBar1, R.id.roundBar2, R.id.roundBar3, R.id.roundBar4 }[i]);
		int[] xy = new int[2];
		v.getLocationOnScreen(xy);
		// Centre of ring i on screen: its left edge plus half its width, its top plus half its
		// height.
		return new float[] { xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f };
	}

	// the first monster of the timetable, placed at x, y
	private Enemy first(float x, float y) {
		// Up to 60 frames for the first spawn, which comes on the 21st tick in
		// startFromMainMenuToLevelOne.
		for (int i = 0; i < 60 && gv.arrEnemys.isEmpty(); i++)
			tick(1);
		Enemy e = gv.arrEnemys.get(0);
		e.fX = x;
		e.fY = y;
		return e;
	}

	private static float hp(Enemy e) throws Exception {
		// The monster's HP field is a Float, read by reflection.
		return (Float) get(e, "iCurrblood");
	}

	// aims at the middle of a monster of type 1 (80x90 frame at 5,5)
	private void aim(int action, Enemy e) {
		// The frame starts at 5,5 and is 80x90, so its middle is 5 + 40 = 45 across and 5 + 45 =
		// 50 down.
		touch(action, e.fX + 45, e.fY + 50);
	}

	// the hero's arrows start at y 105 dp: a monster whose middle is there is met straight ahead
	private static final float LANE = 105 * 1.5f - 50;

	@SuppressWarnings("unchecked")
	private static <T> T get(Object o, String f) throws Exception {
		// getDeclaredField looks only in the object's own class, not in its superclasses.
		Field fd = o.getClass().getDeclaredField(f);
		fd.setAccessible(true);
		return (T) fd.get(o);
	}

	// ---- one test per job ----

	@Test
	public void startFromMainMenuToLevelOne() throws Exception {
		// SdkServer runs for the whole menu flow and is stopped in finally even when an assertion
		// fails.
		SdkServer.start();
		try {
			MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Up to 200 rounds of 30 ms for the loading button to stop being VISIBLE before start
			// is clicked.
			for (int i = 0; i < 200 && m.findViewById(R.id.btn_loading).getVisibility() == View.VISIBLE; i++) {
				Thread.sleep(30);
				idle();
			}
			m.findViewById(R.id.btn_start).performClick();
			SceneActivity s = next(SceneActivity.class);
			View b = s.findViewById(R.id.btn_scene_1);
			// The scene button gets a real down and up at 10,10; endAnim then ends its animation
			// and idle lets the next activity be started.
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			endAnim(b);
			idle();
			LevelActivity l = next(LevelActivity.class);
			l.findViewById(R.id.btn_lv_1).performClick();
			next(TempActivity.class);
			// 600 ms on the clock let TempActivity forward to the next screen.
			idle(600);
			next(BeforeGameActivity.class).findViewById(R.id.btn_begin).performClick();
			next(TempActivity.class);
			idle(600);
			Intent in = started(GameActivity.class);
			// Level 1-1 reaches the game as scene 0, level 0.
			assertEquals(0, in.getIntExtra("curscene", -1));
			assertEquals(0, in.getIntExtra("curlevel", -1));
			ready(Robolectric.buildActivity(GameActivity.class, in).setup());
		} finally {
			SdkServer.stop();
		}
		// HUD: hero HP, hero level, coins, scene-level
		assertEquals(" 1200 ", text(act, R.id.tv_top_left_hp));
		assertEquals(1200, ((ProgressBar) act.findViewById(R.id.progressbar_hp)).getProgress());
		assertEquals("1 ", text(act, R.id.tv_top_left_helolv));
		assertEquals(" 0 ", text(act, R.id.tv_top_right_money));
		assertEquals(" 1-1 ", text(act, R.id.tv_top_center));
		// level 1-1: every skill open, a toast, help shown and the game held meanwhile
		for (boolean bOpen : act.bSkillCanClick)
			assertTrue(bOpen);
		assertEquals("第一关为试玩关卡，技能暂时打开哦～", ShadowToast.getTextOfLatestToast());
		// 8005 is the held state while help is up; 8000, asserted after help closes, is the
		// running state.
		assertTrue(Tools.bPaused);
		assertEquals(8005, Const.GAME_STATE);
		tick(60);
		// Sixty frames while held spawn nothing.
		assertEquals(0, gv.arrEnemys.size());
		closeHelp();
		assertFalse(Tools.bPaused);
		assertEquals(8000, Const.GAME_STATE);
		// the timetable "10,1;20,1;20,1": monsters of type 1 after 1 s, 3 s and 5 s (20 ticks a second)
		tick(20);
		assertEquals(0, gv.arrEnemys.size());
		tick(1);
		assertEquals(1, gv.arrEnemys.size());
		assertEquals(Tools.iScreen_Width, gv.arrEnemys.get(0).fX, 0.01);
		tick(41);
		assertEquals(2, gv.arrEnemys.size());
		tick(41);
		assertEquals(3, gv.arrEnemys.size());
		// The pending timetable lists are empty once all three monsters are out.
		assertTrue(act.arrEnemyType.isEmpty());
	}

	@Test
	public void touchBeyondTheLineShootsAndKillsPay() throws Exception {
		// With 99 kills saved, this kill is the 100th and sets achievement 21.
		g.setStringPrefSec("hero_kill_num", "99");
		play(0, 1);
		Enemy e = first(420, LANE);
		assertEquals(900, hp(e), 0.01); // 750 at level 1-2: x1.2
		// 20 px left of Tools.iEndX is behind the line, where a touch does not start shooting.
		touch(MotionEvent.ACTION_DOWN, Tools.iEndX - 20, 200); // behind the line: no shot
		assertFalse(gv.heroSprite.bShooting);
		touch(MotionEvent.ACTION_UP, Tools.iEndX - 20, 200);
		aim(MotionEvent.ACTION_DOWN, e);
		assertTrue(gv.heroSprite.bShooting);
		// Nine frames pass before the first arrow is in arrWeapons.
		tick(9);
		assertEquals(1, gv.arrWeapons.size());
		// Waits up to 10 frames for the hit, seen as HP leaving 900.
		for (int i = 0; i < 10 && hp(e) == 900; i++)
			tick(1);
		assertTrue(900 - hp(e) >= 250 && 900 - hp(e) < 280); // hero level 1 hits 250..279
		// The aim follows e every frame, since the hits can move it, for up to 80 frames until it
		// dies.
		for (int i = 0; i < 80 && e.iState != Enemy.STATE_ENEMY_DEAD; i++) {
			aim(MotionEvent.ACTION_MOVE, e);
			tick(1);
		}
		assertEquals(Enemy.STATE_ENEMY_DEAD, e.iState);
		// One type 1 monster at level 1-2 pays 13 exp and 5 coins, and the HUD shows the coins at
		// once.
		assertEquals(13, act.iEarnedExp);
		assertEquals(5, g.getCoin());
		assertEquals(" 5 ", text(act, R.id.tv_top_right_money));
		assertEquals(1, g.getAchieve()[21]); // the 100th kill
		tick(10);
		assertFalse(gv.arrEnemys.contains(e)); // gone after its death frames
	}

	@Test
	public void monstersWalkStopAtTheLineAndHurtTheHero() throws Exception {
		play(0, 1);
		Enemy e = first(500, 200);
		tick(10);
		// From x 500, ten frames later x is 470: 3 px a frame.
		assertEquals(470, e.fX, 0.01); // 140 / 40 = 3 px a tick
		// Two px past the line, two frames are enough to switch to the attack state.
		e.fX = Tools.iEndX + 2;
		tick(2);
		assertEquals(Enemy.STATE_ENEMY_ATTACT, e.iState);
		float x = e.fX;
		tick(40);
		assertEquals(x, e.fX, 0.01);
		int iHp = gv.heroSprite.iCurrblood;
		// Forty frames at the line may cost the hero at most 4 x 52 HP by this bound.
		assertTrue(iHp < 1200 && iHp > 1200 - 4 * 52);
		// The HUD text and the HP bar both follow the hero's HP.
		assertEquals(" " + iHp + " ", text(act, R.id.tv_top_left_hp));
		assertEquals(iHp, ((ProgressBar) act.findViewById(R.id.progressbar_hp)).getProgress());
	}

	@Test
	public void skillRingsCastAndCoolDown() throws Exception {
		play(0, 0);
		closeHelp();
		Enemy e = first(600, 200);
		// earthquake: stuns and hurts every monster at once, then 30 s of cooldown
		float[] r = ring(0);
		// A down and up on the first ring casts at once: e is stunned, the ring locks and the hero
		// stops shooting.
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
		touch(MotionEvent.ACTION_UP, r[0], r[1]);
		assertTrue(e.bStunned);
		assertFalse(act.bSkillCanClick[0]);
		assertFalse(gv.heroSprite.bShooting);
		tick(10);
		// A stunned monster stays at x 600 through ten frames.
		assertEquals(600, e.fX, 0.01);
		idle(1300);
		// The hurt lands within 1.3 s: 100 to 119 off 750.
		assertTrue(hp(e) <= 750 - 100 && hp(e) > 750 - 120);
		// The ring's own progress, read by reflection, lies between 80 and 100 while cooling down.
		int iRing = (Integer) get(act.findViewById(R.id.roundBar1), "iProgress");
		assertTrue(iRing > 80 && iRing < 100);
		idle(2000);
		// At 3.3 s the stun is over.
		assertFalse(e.bStunned);
		// Reset by hand so that a stun from the next tap would show; the tap during cooldown gives
		// none.
		e.bStunned = false;
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]); // still cooling down
		assertFalse(e.bStunned);
		// 30.3 s in all: the ring opens again and the use is saved once.
		idle(27000);
		assertTrue(act.bSkillCanClick[0]);
		assertEquals(1, g.getAllUsedSkillCount()[0]);
		// fire rain: dropped before the line it is put back; beyond it, it burns what is within reach
		Object huoyu = get(gv, "skillHuoyu");
		float h0 = hp(e);
		r = ring(1);
		// A down on ring 1 picks fire rain; dropped at 300,240, behind the line, it does not
		// happen and the ring stays open.
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
		assertTrue((Boolean) get(huoyu, "bChoosed"));
		touch(MotionEvent.ACTION_MOVE, 300, 240);
		tick(1);
		touch(MotionEvent.ACTION_UP, 300, 240);
		assertFalse((Boolean) get(huoyu, "bOccured"));
		assertTrue(act.bSkillCanClick[1]);
		// Dropped on e it happens and the ring locks; within 15 frames it takes 250 to 299 HP.
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
		aim(MotionEvent.ACTION_MOVE, e);
		tick(1);
		aim(MotionEvent.ACTION_UP, e);
		assertTrue((Boolean) get(huoyu, "bOccured"));
		assertFalse(act.bSkillCanClick[1]);
		tick(15);
		assertTrue(h0 - hp(e) >= 250 && h0 - hp(e) < 300);
		// ground spikes keep their 3 s while the game is paused
		Object dici = get(gv, "skillLast");
		r = ring(3);
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
		aim(MotionEvent.ACTION_MOVE, e);
		tick(1);
		aim(MotionEvent.ACTION_UP, e);
		click(R.id.btn_pause);
		// A hundred frames while paused leave the spikes on; after resume, 60 frames (3 s at 20 a
		// second) end them.
		tick(100);
		assertTrue((Boolean) get(dici, "bOccured"));
		click(R.id.btn_resume);
		tick(60);
		assertFalse((Boolean) get(dici, "bOccured"));
		// 31 s more let both cooldowns run out.
		idle(31000);
		assertTrue(act.bSkillCanClick[1] && act.bSkillCanClick[3]);
	}

	@Test
	public void weaponColumnPicksArrowsUntilTheyRunOut() throws Exception {
		// Two ice arrows saved at index 0, shown in row 1; row 2's kind has none.
		g.saveWeaponCount(0, 2);
		play(0, 1);
		assertEquals("2", text(act, R.id.tv_weapen_1));
		assertEquals("0", text(act, R.id.tv_weapen_2));
		Enemy e = first(600, LANE);
		// a kind with no arrows left keeps the normal arrow
		chooseWeapon(2);
		assertEquals(0, Weapon.iType);
		chooseWeapon(1);
		assertEquals(1, Weapon.iType);
		// The chosen row is moved to be child 3 of its parent.
		assertTrue(((ViewGroup) act.findViewById(R.id.rl_weapen_1).getParent()).getChildAt(3)
				== act.findViewById(R.id.rl_weapen_1));
		aim(MotionEvent.ACTION_DOWN, e);
		tick(9);
		// The fired arrow is ice, and one is taken off both the label and the saved count.
		assertEquals(1, gv.arrWeapons.get(0).iCurrType);
		assertEquals("1", text(act, R.id.tv_weapen_1));
		assertEquals(1, g.getAllWeaponCount()[0]);
		for (int i = 0; i < 10 && hp(e) == 900; i++)
			tick(1);
		float x = e.fX;
		tick(5);
		// Five frames at 3 px x 0.4 move it 6 px instead of 15.
		assertEquals(x - 5 * 3 * 0.4f, e.fX, 0.01); // ice: 40% of its speed
		// Holding the aim fires the second ice arrow; up to 20 frames for the type to fall back.
		for (int i = 0; i < 20 && Weapon.iType != 0; i++)
			tick(1);
		assertEquals(0, Weapon.iType); // the last ice arrow brings the normal arrow back
		assertEquals("0", text(act, R.id.tv_weapen_1));
		assertEquals(0, g.getAllWeaponCount()[0]);
		// iWeaponUsed counts both ice arrows fired in this level.
		assertEquals(2, ((int[]) get(act, "iWeaponUsed"))[0]);
	}

	@Test
	public void pausePanelResumeToggleAndBack() throws Exception {
		play(0, 1);
		Enemy e = first(500, 200);
		click(R.id.btn_pause);
		assertTrue(Tools.bPaused);
		assertEquals(View.VISIBLE, act.findViewById(R.id.rl_pause).getVisibility());
		tick(20);
		// Twenty paused frames leave the monster at 500.
		assertEquals(500, e.fX, 0.01);
		click(R.id.btn_resume);
		assertFalse(Tools.bPaused);
		assertEquals(View.GONE, act.findViewById(R.id.rl_pause).getVisibility());
		tick(1);
		// One frame after resume it walks 3 px, to 497.
		assertEquals(497, e.fX, 0.01);
		// back pauses too; a second back leaves the panel up
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Tools.bPaused);
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Tools.bPaused);
		assertEquals(View.VISIBLE, act.findViewById(R.id.rl_pause).getVisibility());
		// music and sound toggles are saved and take effect at once
		click(R.id.btn_p_music);
		// Turning music off is saved and also clears SoundManager.bMusicFlag.
		assertFalse(g.getMusicFlag());
		assertFalse(SoundManager.bMusicFlag);
		click(R.id.btn_p_sound);
		assertFalse(g.getSoundFlag());
		click(R.id.btn_p_music);
		assertTrue(g.getMusicFlag());
		// help keeps the game paused until it is closed
		click(R.id.btn_p_help);
		// Help hides the pause panel; the focus loss is given by hand as the window would get it.
		assertEquals(View.GONE, act.findViewById(R.id.rl_pause).getVisibility());
		act.onWindowFocusChanged(false);
		tick(10);
		// Ten frames under help still leave the monster at 497.
		assertEquals(497, e.fX, 0.01);
		closeHelp();
		assertFalse(Tools.bPaused);
		assertEquals(8000, Const.GAME_STATE);
	}

	@Test
	public void pausePanelReplayAndExit() throws Exception {
		play(1, 4);
		click(R.id.btn_pause);
		click(R.id.btn_replay);
		// Replay goes back through TempActivity to before-game with the same scene and level, and
		// the game finishes.
		Intent in = started(TempActivity.class);
		assertTrue(in.getBooleanExtra("beforegameactivity", false));
		assertEquals(1, in.getIntExtra("curscene", -1));
		assertEquals(4, in.getIntExtra("curlevel", -1));
		assertTrue(act.isFinishing());
		play(1, 4);
		click(R.id.btn_pause);
		click(R.id.btn_exit);
		in = started(TempActivity.class);
		// Exit goes through TempActivity to the level screen of the same scene.
		assertTrue(in.getBooleanExtra("levelactivity", false));
		assertEquals(1, in.getIntExtra("scene", -1));
		assertTrue(act.isFinishing());
	}

	@Test
	public void winLevelOnePlayedOnTheSurface() throws Exception {
		play(0, 0);
		closeHelp();
		// Only lockCanvas is replaced, returning a fresh Canvas, so the game loop runs on the
		// view's own thread here instead of through tick().
		ShadowSurfaceView.FakeSurfaceHolder h = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				return new Canvas();
			}
		};
		gv.surfaceCreated(h);
		gv.surfaceChanged(h, 0, 800, 480);
		Intent in = null;
		// Up to 40 s of real time: each round aims at the first live monster left of x 700, with a
		// down first and moves while shooting, until an activity start is queued.
		for (long end = System.currentTimeMillis() + 40000; in == null && System.currentTimeMillis() < end;) {
			Enemy t = null;
			for (Enemy e : gv.arrEnemys)
				if (t == null && e.iState != Enemy.STATE_ENEMY_DEAD && e.fX < 700)
					t = e;
			if (t != null)
				aim(gv.heroSprite.bShooting ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, t);
			Thread.sleep(50);
			idle();
			in = shadowOf(g).peekNextStartedActivity();
		}
		gv.surfaceDestroyed(h);
		((Thread) get(gv, "thread")).join(1000);
		in = started(ResultActivity.class);
		assertTrue(in.getBooleanExtra("bPass", false));
		// Three kills at 5 coins each give 15, and level 1-2 becomes the saved progress.
		assertEquals(39, in.getIntExtra("earnedexp", 0)); // 3 x 13
		assertEquals(1, in.getIntExtra("istayhp", 0));
		assertArrayEquals(new int[] { 0, 1 }, g.getCurSceneLV());
		assertEquals(15, g.getCoin());
		// the result, then on to level 1-2 through before-game
		ctl.pause().stop();
		ResultActivity r = Robolectric.buildActivity(ResultActivity.class, in).setup().get();
		assertEquals("+39", text(r, R.id.iv_exp_num));
		// The result adds 8 more coins: 15 + 8 = 23.
		assertEquals("+8", text(r, R.id.iv_total_num));
		assertEquals(23, g.getCoin());
		r.findViewById(R.id.btn_right).performClick();
		assertTrue(r.isFinishing());
		// Coming back, the game acts on the result's right button: before-game for the next level,
		// curlevel 1.
		ctl.restart().resume();
		in = started(TempActivity.class);
		assertTrue(in.getBooleanExtra("beforegameactivity", false));
		assertEquals(1, in.getIntExtra("curlevel", -1));
		assertTrue(act.isFinishing());
	}

	// hero HP down to 1 and a monster at the line: the next blow ends the hero
	private Dialog lose() throws Exception {
		play(0, 1);
		// A monster placed right on the line attacks at once.
		first(Tools.iEndX, 200);
		gv.heroSprite.iCurrblood = 1;
		for (int i = 0; i < 30 && gv.heroSprite.iCurrblood > 0; i++)
			tick(1);
		assertEquals(0, gv.heroSprite.iCurrblood);
		assertEquals(" 0 ", text(act, R.id.tv_top_left_hp));
		// At 0 HP the game pauses and shows the revive dialog.
		assertTrue(Tools.bPaused);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void lossShowsReviveCountdownThenResult() throws Exception {
		Dialog d = lose();
		ProgressBar bar = d.findViewById(R.id.progressSurBar1);
		idle(2000);
		// After 2 s the countdown bar reads 250 to 350, and no result has started yet.
		assertTrue(bar.getProgress() > 250 && bar.getProgress() < 350);
		assertNull(shadowOf(g).peekNextStartedActivity());
		// By 5.2 s the dialog is gone and a lost result has started.
		idle(3200);
		assertFalse(d.isShowing());
		Intent in = started(ResultActivity.class);
		assertFalse(in.getBooleanExtra("bPass", true));
		// back on the revive dialog gives up at once
		d = lose();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(d.isShowing());
		assertFalse(started(ResultActivity.class).getBooleanExtra("bPass", true));
	}

	@Test
	public void reviveNeedsAPaidOrder() throws Exception {
		Dialog d = lose();
		d.findViewById(R.id.btn_resurreciton).performClick();
		AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
		// OK on the pay dialog without a paid order ends in the loss.
		pay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertFalse(started(ResultActivity.class).getBooleanExtra("bPass", true)); // unpaid: the loss
		SdkServer.start();
		try {
			// With bTestPaid set, the order counts as paid.
			Purchase.bTestPaid = true;
			d = lose();
			Enemy e = gv.arrEnemys.get(0);
			d.findViewById(R.id.btn_resurreciton).performClick();
			// 300 ms let the pay dialog come up before OK is clicked.
			idle(300);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(100);
			assertFalse(d.isShowing());
			// Revival restores 1200 HP, unpauses and kills the monster on the field, with no
			// result started.
			assertEquals(1200, gv.heroSprite.iCurrblood);
			assertEquals(" 1200 ", text(act, R.id.tv_top_left_hp));
			assertFalse(Tools.bPaused);
			assertEquals(Enemy.STATE_ENEMY_DEAD, e.iState);
			assertNull(shadowOf(g).peekNextStartedActivity());
			tick(10);
			// Ten frames remove the dead monster.
			assertTrue(gv.arrEnemys.isEmpty());
			// Waits while SdkServer still runs, before finally stops it.
			Thread.sleep(300); // the purchase report
		} finally {
			SdkServer.stop();
		}
	}

	/**
	 * istayhp is put only when nonzero and level only on a win, as the game's own intents may
	 * leave them out.
	 */
	private ResultActivity result(boolean bPass, int iExp, int iStayHp, int iLevel) {
		Intent in = new Intent(g, ResultActivity.class).putExtra("bPass", bPass).putExtra("earnedexp", iExp);
		if (iStayHp != 0)
			in.putExtra("istayhp", iStayHp);
		if (bPass)
			in.putExtra("level", iLevel);
		return Robolectric.buildActivity(ResultActivity.class, in).setup().get();
	}

	@Test
	public void resultShowsSavesAndLeads() throws Exception {
		ResultActivity r = result(true, 400, 1, 3);
		assertEquals("+400", text(r, R.id.iv_exp_num));
		// The level bonus is +6 for level index 3, and the total 8 + 6 = 14 is saved as coins.
		assertEquals("+8", text(r, R.id.iv_hp_num));
		assertEquals("+6", text(r, R.id.iv_lev_num));
		assertEquals("+14", text(r, R.id.iv_total_num));
		assertEquals(14, g.getCoin());
		// 400 exp: 350 make level index 1 (shown as 2) and 50 are left.
		assertEquals("1", g.getStringPrefSec("hero_lv", ""));
		assertEquals("50", g.getStringPrefSec("hero_cur_exp", ""));
		assertEquals(View.INVISIBLE, r.findViewById(R.id.iv_uplv).getVisibility());
		// Three seconds let the exp bar fill and the level-up show.
		idle(3000); // the experience bar fills and the level-up plays
		assertEquals(View.VISIBLE, r.findViewById(R.id.iv_uplv).getVisibility());
		assertEquals("2", text(r, R.id.tv_hero_l));
		assertEquals(1, g.getAchieve()[23]);
		// Back is consumed and does not close the result.
		assertTrue(r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(r.isFinishing());
		r.findViewById(R.id.btn_left).performClick();
		// The left button leaves 9001 for the game to read and finishes.
		assertEquals(9001, Const.GAME_STATE);
		assertTrue(r.isFinishing());
		// a loss halves the experience; the right button plays the level again
		r = result(false, 400, 0, 0);
		// A loss halves 400 to 200; saved exp becomes 50 + 200 = 250.
		assertEquals("+200", text(r, R.id.iv_exp_num));
		assertEquals("250", g.getStringPrefSec("hero_cur_exp", ""));
		r.findViewById(R.id.btn_right).performClick();
		// The right button after a loss leaves 9000.
		assertEquals(9000, Const.GAME_STATE);
		// back in the game: replay goes through before-game, left to scene select
		play(0, 4);
		// On resume the game reads GAME_STATE: 9000 replays the level through TempActivity.
		Const.GAME_STATE = 9000;
		ctl.pause().resume();
		assertEquals(4, started(TempActivity.class).getIntExtra("curlevel", -1));
		play(0, 4);
		// 9001 goes back to scene select.
		Const.GAME_STATE = 9001;
		ctl.pause().resume();
		started(SceneActivity.class);
		// after a win of level 1-2 the next level (1-3) waits for the activation
		play(0, 1);
		// 9002 goes to the level screen with activation 1.
		Const.GAME_STATE = 9002;
		ctl.pause().resume();
		Intent in = started(TempActivity.class);
		assertTrue(in.getBooleanExtra("levelactivity", false));
		assertEquals(1, in.getIntExtra("activation", 0));
	}

	// ---- the rules ----

	@Test
	public void critDoublesAndKnockBackPushesFromHeroLevels() throws Exception {
		// hero_lv is zero-based: "0" is level 1, with no crit.
		g.setStringPrefSec("hero_lv", "0");
		play(0, 1);
		assertFalse((Boolean) get(gv.heroSprite, "bCrit"));
		g.setStringPrefSec("hero_lv", "1"); // shown as level 2: crit
		// initHero reads the saved level again, so the flags follow it.
		gv.heroSprite.initHero();
		assertTrue((Boolean) get(gv.heroSprite, "bCrit"));
		assertFalse((Boolean) get(gv.heroSprite, "bRepel"));
		g.setStringPrefSec("hero_lv", "2"); // level 3: knock-back
		gv.heroSprite.initHero();
		assertTrue((Boolean) get(gv.heroSprite, "bRepel"));
		// At level 3 the crit rate is 10 and the hero has 2500 HP.
		assertEquals(10, (int) (Integer) get(gv.heroSprite, "iCritRate"));
		assertEquals(2500, gv.heroSprite.heroInfo.iHP);
		Enemy e = first(420, LANE);
		aim(MotionEvent.ACTION_DOWN, e);
		tick(9);
		Weapon w = gv.arrWeapons.get(0);
		// Crit and knock-back are forced on this arrow so its hit is known in advance.
		w.bCritable = true;
		w.bRepelable = true;
		int iDamage = w.iAttackValue;
		// A level 3 hit is 330 to 369 before the crit.
		assertTrue(iDamage >= 330 && iDamage < 370);
		for (int i = 0; i < 10 && hp(e) == 900; i++)
			tick(1);
		// The crit doubles it: 900 - 2 x iDamage.
		assertEquals(900 - 2 * iDamage, hp(e), 0.01);
		// Two tips come up, crit first, then knock-back, each with its bitmap.
		assertEquals(2, gv.arrTips.size());
		assertSame(act.bmpBaoji, get(gv.arrTips.get(0), "tempBmp"));
		assertSame(act.bmpJitui, get(gv.arrTips.get(1), "tempBmp"));
		assertTrue(e.bRepulsed);
		float x = e.fX;
		tick(1);
		// Pushed back 70 x 1.5 = 105 px, less the 3 px it walks that frame.
		assertEquals(x + 70 * 1.5f - 3, e.fX, 0.01);
		// The crit bitmap is 71 px wide at this density.
		assertEquals(71, act.bmpBaoji.getWidth());
	}

	@Test
	public void critPiercingArrowDoublesOncePerMonster() throws Exception {
		g.saveWeaponCount(1, 1);
		play(0, 1);
		Enemy e = first(420, LANE);
		// A second type 1 monster at x 600 in the same lane, behind e.
		Enemy e2 = new Enemy(act, gv, 1);
		gv.arrEnemys.add(e2);
		e2.fX = 600;
		e2.fY = LANE;
		chooseWeapon(2);
		aim(MotionEvent.ACTION_DOWN, e);
		tick(9);
		Weapon w = gv.arrWeapons.get(0);
		w.bCritable = true;
		int iDamage = w.iAttackValue;
		for (int i = 0; i < 10 && hp(e2) == 900; i++)
			tick(1);
		assertEquals(900 - 2 * iDamage, hp(e), 0.01);
		// Each monster takes the doubled hit once.
		assertEquals(900 - 2 * iDamage, hp(e2), 0.01); // not 4x on the second
	}

	@Test
	public void killRewardsFollowTheCards() throws Exception {
		// Cards 0 and 1 give x5 coins together, card 3 x3 exp.
		g.savekapian(0, 1); // double coins
		g.savekapian(1, 1); // triple coins: both give x5
		g.savekapian(3, 1); // triple exp
		g.setStringPrefSec("hero_kill_num", "499");
		play(0, 1);
		Enemy e = first(500, 200);
		e.beAttacked(10000, 0);
		// 5 coins x 5 = 25 and 13 exp x 3 = 39 for one kill; with 499 kills saved this is the
		// 500th.
		assertEquals(25, g.getCoin());
		assertEquals(39, act.iEarnedExp);
		idle();
		assertEquals(1, g.getAchieve()[22]); // the 500th kill
		assertEquals(" 25 ", text(act, R.id.tv_top_right_money));
		ResultActivity r = result(true, 39, 0, 1);
		// On the result the card factors are shown after the base values.
		assertEquals("+13X3", text(r, R.id.iv_exp_num));
		assertEquals("+2X5", text(r, R.id.iv_total_num));
		// 2 coins x 5 = 10 more.
		assertEquals(25 + 10, g.getCoin());
	}

	@Test
	public void heroLevelsUpStepByStepToThirtyAtMost() {
		// 800 - 350 - 410 = 40 left at level index 2.
		result(true, 800, 0, 0); // 350 for level 2, 410 for level 3
		assertEquals("2", g.getStringPrefSec("hero_lv", ""));
		assertEquals("40", g.getStringPrefSec("hero_cur_exp", ""));
		// Reaching level 3 sets achievement 24 but not 19.
		assertEquals(1, g.getAchieve()[24]);
		assertEquals(0, g.getAchieve()[19]);
		g.setStringPrefSec("hero_lv", "28");
		g.setStringPrefSec("hero_cur_exp", "0");
		// From level index 28 a huge amount goes up only to 29, shown as 30.
		ResultActivity r = result(true, 1000000, 0, 0);
		assertEquals("29", g.getStringPrefSec("hero_lv", ""));
		assertEquals(1, g.getAchieve()[20]);
		// A minute lets the bar run through its level-ups.
		idle(60000);
		assertEquals("30", text(r, R.id.tv_hero_l));
	}

	@Test
	public void expOnTheRequirementIsALevelUpAndHeroInfoOpens() {
		// Exactly 350 makes level index 1 with 0 left over.
		result(true, 350, 0, 0); // exactly level 1's requirement
		assertEquals("1", g.getStringPrefSec("hero_lv", ""));
		assertEquals("0", g.getStringPrefSec("hero_cur_exp", ""));
		HeroInfoActivity h = Robolectric.buildActivity(HeroInfoActivity.class).setup().get();
		assertEquals(" 2 ", text(h, R.id.tv_hero_l));
		for (Activity a : new Activity[] { h, Robolectric.buildActivity(BeforeGameActivity.class).setup().get() }) {
			ImageView bar = a.findViewById(R.id.img_hero_exp);
			// The exp bar's bitmap must still be usable on both screens.
			assertFalse(((BitmapDrawable) bar.getDrawable()).getBitmap().isRecycled());
		}
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void expBarWiderThanItsImageOn720pStaysShown() {
		g.setStringPrefSec("hero_cur_exp", "300"); // 300 / 350 * 230 * 2.25 px: past the 345 px image
		for (Activity a : new Activity[] { Robolectric.buildActivity(HeroInfoActivity.class).setup().get(),
				Robolectric.buildActivity(BeforeGameActivity.class).setup().get() }) {
			ImageView bar = a.findViewById(R.id.img_hero_exp);
			assertFalse(((BitmapDrawable) bar.getDrawable()).getBitmap().isRecycled());
		}
	}

	private void win(int scene, int level) throws Exception {
		play(scene, level);
		if (scene + level == 0)
			closeHelp();
		// With the timetable emptied and no monsters out, 41 frames are enough for the level to
		// count as won.
		act.arrEnemyType.clear();
		act.arrEnemyTime.clear();
		tick(41);
		assertTrue(started(ResultActivity.class).getBooleanExtra("bPass", false));
	}

	@Test
	public void winSavesProgressUpToSceneFiveLevelTen() throws Exception {
		win(0, 0);
		// Winning 1-1 moves the saved progress to 1-2.
		assertArrayEquals(new int[] { 0, 1 }, g.getCurSceneLV());
		g.saveCurSceneLV(0, 9);
		// The tenth level of scene 1 opens scene 2 and sets achievement 6.
		win(0, 9);
		assertArrayEquals(new int[] { 1, 0 }, g.getCurSceneLV());
		assertEquals(1, g.getAchieve()[6]);
		win(0, 3); // an earlier level again: nothing moves
		assertArrayEquals(new int[] { 1, 0 }, g.getCurSceneLV());
		g.saveCurSceneLV(4, 9);
		// The last level of scene 5 leaves progress at 4, 9 and sets achievement 10.
		win(4, 9);
		assertArrayEquals(new int[] { 4, 9 }, g.getCurSceneLV());
		assertEquals(1, g.getAchieve()[10]);
		assertEquals(0, g.getAchieve()[7]);
	}

	@Test
	public void spreadTakesOneArrowPiercingPassesThrough() throws Exception {
		g.saveWeaponCount(1, 1);
		g.saveWeaponCount(2, 1);
		play(0, 1);
		Enemy e = first(420, LANE);
		// The spread arrow takes one arrow, fires three, and the type falls back to 0.
		chooseWeapon(3);
		aim(MotionEvent.ACTION_DOWN, e);
		tick(9);
		assertEquals(3, gv.arrWeapons.size());
		assertEquals(0, g.getAllWeaponCount()[2]);
		assertEquals(0, Weapon.iType);
		touch(MotionEvent.ACTION_UP, 0, 0);
		tick(20);
		// a piercing arrow hurts two monsters in a row
		Enemy e2 = new Enemy(act, gv, 1);
		gv.arrEnemys.add(e2);
		// e is put at 300 and e2 at 500 in the same lane, so a piercing arrow meets both.
		e.fX = 300;
		e2.fX = 500;
		e2.fY = LANE;
		float h1 = hp(e), h2 = hp(e2);
		chooseWeapon(2);
		assertEquals(2, Weapon.iType);
		aim(MotionEvent.ACTION_DOWN, e);
		tick(9);
		touch(MotionEvent.ACTION_UP, 0, 0);
		Weapon w = gv.arrWeapons.get(0);
		assertEquals(2, w.iCurrType);
		// Up to 10 frames for the arrow to reach the second monster.
		for (int i = 0; i < 10 && hp(e2) == h2; i++)
			tick(1);
		assertTrue(hp(e) < h1 && hp(e2) < h2);
		assertEquals("0", text(act, R.id.tv_weapen_2));
	}

	@Test
	public void lockedSkillsStayShutOutsideLevelOne() throws Exception {
		// 100 earthquakes are saved already, so this cast is the 101st and sets achievement 11.
		g.saveUsedSkillCount(0, 100);
		g.saveSkillLock(0, 1);
		g.saveSkillLock(2, 1);
		play(0, 1);
		// Outside level 1-1 the saved locks decide: skills 0 and 2 open, 1 and 3 shut.
		assertArrayEquals(new boolean[] { true, false, true, false }, act.bSkillCanClick);
		Enemy e = first(500, 200);
		float[] r = ring(1);
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
		// A tap on a shut ring picks nothing.
		assertFalse((Boolean) get(get(gv, "skillHuoyu"), "bChoosed"));
		r = ring(0);
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
		assertTrue(e.bStunned);
		assertEquals(1, g.getAchieve()[11]); // the 101st earthquake
		// falling rock, bought: dropped on the monster it hurts it within 15 ticks
		float h = hp(e);
		// Falling rock, open, is dropped on e and locks its ring.
		r = ring(2);
		touch(MotionEvent.ACTION_DOWN, r[0], r[1]);
		aim(MotionEvent.ACTION_MOVE, e);
		tick(1);
		aim(MotionEvent.ACTION_UP, e);
		assertFalse(act.bSkillCanClick[2]);
		tick(15);
		assertTrue(h - hp(e) >= 250 && h - hp(e) < 300);
	}
}
