/*
 * Robolectric tests that drive the SDK screens and managers against the local SdkServer, checking
 * both what the user sees and what reached the server. Each test sets SdkServer's static fields,
 * opens an activity, and waits for dialogs, toasts or recorded requests. As host, it invokes the
 * page's bridge methods or rewrites reward timestamps in preferences. Network work runs on real
 * background threads, so waitFor and settle alternate sleeping with idling the main looper. fresh
 * resets server and billing state before each test, so test order does not matter.
 */
package cn.solrelin;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.solrelin.android.pay.mminenet.EMMMIntenetManager;
import cn.solrelin.checkversion.CheckVersion;
import cn.solrelin.checkversion.activity.CheckVersionActivity;
import cn.solrelin.checkversion.activity.NextActivity;
import cn.solrelin.checkversion.util.RssKeywordParser;
import cn.solrelin.ranking.EMRankingActivity;
import cn.solrelin.reward.AddPayRewardActivity;
import cn.solrelin.reward.ChouJiangRewardActivity;
import cn.solrelin.reward.LoginRewardActivity;
import cn.solrelin.reward.MsnRssParser;
import cn.solrelin.reward.RewardActivity;
import cn.solrelin.reward.RewardItem;
import cn.solrelin.reward.TaskRewardActivity;

import com.callavex.game.tribalhero.MainActivity;
import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.utils.AppGame;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import mm.purchasesdk.Purchase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import standin.SdkServer;

/**
 * The SDK's network parts against the stand-in server (stubs/server): the update check, the purchase
 * statistics, the reward and ranking screens and the MM internet pay, one test a job; then the branches
 * and the parsers. The tests play the host's part: the device's id, the page's bridge calls, the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w533dp-h320dp-land-hdpi")
public class SdkNetworkTest {
	/**
	 * Package name expected in request paths and intent links.
	 */
	private static final String PKG = "com.callavex.game.tribalhero";
	/**
	 * Synchronized because rewards may be delivered from a bridge or background thread while the
	 * test thread reads the list.
	 */
	private final List<RewardItem> arrGot = Collections.synchronizedList(new ArrayList<RewardItem>());

	@Before
	public void fresh() throws Exception {
		// start is called before every test; reset clears whatever earlier tests recorded.
		SdkServer.start();
		SdkServer.reset();
		// Billing answers unpaid unless a test sets this flag.
		Purchase.bTestPaid = false;
		// a device has an Android id
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5e1f0a7c3b2d4e69");
	}

	@AfterClass
	public static void down() {
		SdkServer.stop();
	}

	// ---- jobs

	@Test
	public void launchChecksForUpdateAndOkOpensTheLink() {
		// A latest version above the app's own triggers an update offer at launch.
		SdkServer.iLatestVer = 2;
		MainActivity act = open(MainActivity.class);
		AlertDialog d = nextDialog(null);
		assertEquals("Version 2 is out, update now?", message(d));
		assertTrue(shadowOf(d).isCancelable());
		// The first request's path holds a hex id, the game name, the package and the channel,
		// with one loosely matched segment.
		assertTrue(SdkServer.arrRequests.get(0).matches("dc.update-service.example/ver/[-0-9a-f]+/tribalhero/1/en/" + PKG + "/.*/3.5.3/em_local"));
		click(d, AlertDialog.BUTTON_POSITIVE);
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// OK opens the version 2 download in a viewer.
		assertEquals("http://dc.update-service.example/download/" + PKG + "_2.apk", i.getDataString());
	}

	@Test
	public void paidPurchaseIsReportedToStatisticsUnpaidIsNot() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("backmian", true)).setup().get();
		AppGame app = (AppGame) act.getApplication();
		int iCoin = app.getCoin();
		// The gift button leads through PayUtil to billing item 14.
		act.findViewById(R.id.btn_gift).performClick();
		AlertDialog d = nextDialog(null);
		assertEquals("金币礼包", title(d));
		click(d, AlertDialog.BUTTON_POSITIVE);// billing answers unpaid
		settle();
		// An unpaid answer leaves the coins unchanged and clears the in-progress flag, so
		// doVerification is true again.
		assertEquals(iCoin, app.getCoin());
		assertTrue(app.doVerification());

		Purchase.bTestPaid = true;
		act.findViewById(R.id.btn_gift).performClick();
		click(nextDialog(d), AlertDialog.BUTTON_POSITIVE);
		// The statistics record goes out on its own thread, so the test waits for it before
		// settling the UI callback.
		waitFor(() -> SdkServer.arrPurchases.size() == 1);
		settle();
		assertEquals(1, SdkServer.arrPurchases.size());
		Map<String, String> m = SdkServer.arrPurchases.get(0);
		assertEquals("14", m.get("proid"));
		// A price of 2 arrives as 200, in cents, and the message is the item's name.
		assertEquals("200", m.get("univalent"));
		assertEquals("金币礼包", m.get("msg"));
		assertEquals("tribalhero", m.get("appkey"));
		// A paid gift adds 100 coins.
		assertEquals(iCoin + 100, app.getCoin());
	}

	@Test
	public void rewardListClaimsOnceAndRefusesARepeatWithin30Minutes() throws Exception {
		RewardActivity act = open(RewardActivity.class);
		// The method reference appends every delivered list to arrGot.
		act.setOnGetRewardListener(arrGot::addAll);
		WebView web = web(act);
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://reward.rewardhost.example/list/[-0-9a-f]+/tribalhero/" + PKG + "/1/2.0.6/en/1"));
		// Pulls the page's claim call for reward r2 and runs it as the page would.
		String sFetch = call(web, "fetch('r2')");
		js(web, sFetch);
		AlertDialog d = nextDialog(null);
		assertEquals("Reward claimed", title(d));
		assertRewards("1x50 2x3");

		// A repeat one minute after the last request is refused with the 30-minute wait message.
		ago(act, "r2", 60 * 1000);
		js(web, sFetch);
		d = nextDialog(d);
		assertTrue(title(d).contains("30 minutes"));

		// Past 30 minutes the request goes through, but the server reports the reward already
		// claimed and nothing is added.
		ago(act, "r2", 31 * 60 * 1000);
		js(web, sFetch);
		d = nextDialog(d);
		assertEquals("Already claimed", title(d));
		assertRewards("1x50 2x3");
	}

	@Test
	public void rewardOfAnotherAppNeedsItInstalled() throws Exception {
		RewardActivity act = open(RewardActivity.class);
		act.setOnGetRewardListener(arrGot::addAll);
		WebView web = web(act);
		// The other-app reward first opens that package's download and reports a status request
		// for r3 to the server.
		js(web, call(web, "downLoadOut("));
		assertEquals("http://dc.update-service.example/download/" + SdkServer.OUT_PKG + ".apk",
				shadowOf(act).getNextStartedActivity().getDataString());
		waitFor(() -> SdkServer.arrRequests.stream().anyMatch(r -> r.matches(".*/outstatus/.*/r3/" + SdkServer.OUT_PKG + "/1/0")));
		// While that package is not installed, the claim ends in an install prompt.
		js(web, call(web, "fetchOut("));
		AlertDialog d = nextDialog(null);
		assertEquals("Install " + SdkServer.OUT_PKG + " first", title(d));

		PackageInfo pi = new PackageInfo();
		pi.packageName = SdkServer.OUT_PKG;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = SdkServer.OUT_PKG;
		// Installing the package and moving the last request back past the wait lets the same
		// claim succeed.
		shadowOf(act.getPackageManager()).installPackage(pi);
		ago(act, "r3", 31 * 60 * 1000);
		js(web, call(web, "fetchOut("));
		assertEquals("Reward claimed", title(nextDialog(d)));
		assertRewards("1x200");
	}

	@Test
	public void rewardScreenLoginGiftOncePerDevice() throws Exception {
		RewardActivity act = open(RewardActivity.class);
		act.setOnGetRewardListener(arrGot::addAll);
		WebView web = web(act);
		js(web, call(web, "sendLoginReward("));
		AlertDialog d = nextDialog(null);
		assertEquals("Reward claimed", title(d));
		assertRewards("1x50");
		// The login gift is granted once; the repeat on this device is reported as already claimed
		// and adds nothing.
		js(web, call(web, "sendLoginReward("));
		assertEquals("Already claimed", title(nextDialog(d)));
		assertRewards("1x50");
	}

	@Test
	public void loginRewardScreen() throws Exception {
		LoginRewardActivity act = open(LoginRewardActivity.class);
		act.setOnGetRewardListener(arrGot::addAll);
		WebView web = web(act);
		String sUrl = shadowOf(web).getLastLoadedUrl();
		// The address carries the game and an id that the consume call below reuses.
		assertTrue(sUrl.startsWith("http://help.reward.example/activity/loginaward/index.php?game=tribalhero&id="));
		js(web, call(web, "sendLoginReward("));
		AlertDialog d = nextDialog(null);
		assertEquals("Reward claimed", title(d));
		js(web, call(web, "sendLoginReward("));
		d = nextDialog(d);
		assertEquals("Already claimed", title(d));
		// Calls the consume bridge method directly with the id from the page address; it adds a
		// second reward of 100.
		js(web, "reward.sendConsumeReward('tribalhero','" + Uri.parse(sUrl).getQueryParameter("id") + "','10')");
		assertEquals("Reward claimed", title(nextDialog(d)));
		assertRewards("1x50 1x100");
	}

	@Test
	public void addPayRewardScreen() throws Exception {
		AddPayRewardActivity act = open(AddPayRewardActivity.class);
		act.setOnGetRewardListener(arrGot::addAll);
		WebView web = web(act);
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://help.rewards.example/activity/consume/index.php\\?game=tribalhero&id=.*&channel=em_local"));
		// Picks the page's call ending in '50') and runs it twice; only the first grants 500.
		js(web, call(web, "'50')"));
		AlertDialog d = nextDialog(null);
		assertEquals("Reward claimed", title(d));
		js(web, call(web, "'50')"));
		assertEquals("Already claimed", title(nextDialog(d)));
		assertRewards("1x500");
	}

	@Test
	public void christmasRewardScreen() throws Exception {
		ChouJiangRewardActivity act = open(ChouJiangRewardActivity.class);
		act.setOnGetRewardListener(arrGot::addAll);
		WebView web = web(act);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://help.rewards.example/activity/christmas/index.php?game=tribalhero&id="));
		js(web, call(web, "sendChristmasReward("));
		AlertDialog d = nextDialog(null);
		assertEquals("Reward claimed", title(d));
		// Rewards from both calls reach arrGot in delivery order, as the final check shows.
		js(web, call(web, "sendPurpleDiamond("));
		d = nextDialog(d);
		js(web, call(web, "sendChristmasReward("));
		assertEquals("Already claimed", title(nextDialog(d)));
		assertRewards("2x1 1x30 3x10");
	}

	@Test
	public void taskRewardScreen() throws Exception {
		TaskRewardActivity act = open(TaskRewardActivity.class);
		act.setOnGetRewardListener(arrGot::addAll);
		WebView web = web(act);
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://gameact.rewardhost.example/index.php\\?action=Activity.index&game=tribalhero&id=[-0-9a-f]+&channel=em_local"));
		js(web, call(web, "getLeidianReward("));
		// This screen answers with a toast rather than a dialog, so the test polls the latest
		// toast text.
		waitFor(() -> "Task reward claimed".equals(ShadowToast.getTextOfLatestToast()));
		assertRewards("1x80 2x2");
		js(web, call(web, "getLeidianReward("));
		waitFor(() -> "Already claimed".equals(ShadowToast.getTextOfLatestToast()));
		assertRewards("1x80 2x2");
	}

	@Test
	public void taskRewardReplyLongerThanOneKilobyteIsReadWhole() throws Exception {
		// 200 copies of one entry joined by '|' make a body of about 1067 bytes, past one
		// kilobyte; all 200 items must arrive.
		byte[] b = ("{\"status\":200,\"info\":\"Month of tasks claimed\",\"data\":{\"rewards\":\""
				+ String.join("|", Collections.nCopies(200, "1_10")) + "\"}}").getBytes(UTF_8);
		// A one-off server on a free loopback port serves this body for any path, and the bridge
		// call is pointed at it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Passing the exact length makes the server send a Content-Length header instead of
			// chunked encoding.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		try {
			TaskRewardActivity act = open(TaskRewardActivity.class);
			act.setOnGetRewardListener(arrGot::addAll);
			js(web(act), "reward.getLeidianReward('http://127.0.0.1:" + server.getAddress().getPort() + "/')");
			waitFor(() -> "Month of tasks claimed".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(200, arrGot.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void rankingSubmitsTheScoreAndShowsTheBoard() throws Exception {
		EMRankingActivity act = open(EMRankingActivity.class);
		List<Boolean> arrSubmit = Collections.synchronizedList(new ArrayList<Boolean>());
		act.setOnSubmitFinishListener(arrSubmit::add);
		WebView web = web(act);
		// Submits score 120, sorted descending, at difficulty 1; the board address is loaded once
		// the submit answers.
		act.loading(true, 120, "desc", 1);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals("[true]", arrSubmit.toString());
		assertTrue(shadowOf(web).getLastLoadedUrl().matches("http://rank.example/app/index.php\\?id=.*&difficulty=1&sort=desc&game=tribalhero&packages=" + PKG));
		// The board page is fetched directly; the player's entry shows name null and score 120.
		assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("<li class=\"me\">null 120</li>"));
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// Finishing the page load dismisses the progress dialog.
		assertFalse(((ProgressDialog) ShadowAlertDialog.getLatestAlertDialog()).isShowing());

		act.loading(false, 0, "asc", 2);// only shows the board
		waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("sort=asc"));
		// With submit false, no further result reaches the listener.
		assertEquals("[true]", arrSubmit.toString());
	}

	@Test
	public void mmInternetInitsBeforeItsFirstOrderAndReportsOnlyPaidOnes() {
		Activity act = open(Activity.class);
		List<Integer> arrLogin = new ArrayList<Integer>(), arrPaid = new ArrayList<Integer>();
		EMMMIntenetManager mm = EMMMIntenetManager.getInstance(act);
		mm.pay(act, 9, 200, "30000884560010", 1, "revive", arrPaid::add, arrLogin::add);// not initialised yet
		settle();
		// The first order triggers initialisation instead; the login callback receives 8 and
		// nothing is paid.
		assertEquals("[8]", arrLogin.toString());
		assertTrue(arrPaid.isEmpty());
		mm.pay(act, 9, 200, "30000884560010", 1, "revive", arrPaid::add, arrLogin::add);// unpaid
		settle();
		assertTrue(arrPaid.isEmpty());
		// An unpaid order sends nothing to statistics.
		assertTrue(SdkServer.arrPurchases.isEmpty());
		Purchase.bTestPaid = true;
		mm.pay(act, 9, 200, "30000884560010", 1, "revive", arrPaid::add, arrLogin::add);
		waitFor(() -> SdkServer.arrPurchases.size() == 1);
		assertEquals("[1]", arrPaid.toString());
		assertEquals("revive", SdkServer.arrPurchases.get(0).get("msg"));
		// Login was reported only once across the three orders.
		assertEquals("[8]", arrLogin.toString());
	}

	// ---- branches of the update check

	@Test
	public void sampleScreenStatusesNothingForcedAndComment() {
		CheckVersionActivity act = open(CheckVersionActivity.class);
		settle();
		// With no server overrides the check shows no dialog, and the background image opens
		// NextActivity.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		act.findViewById(R.id.iv_about_bg).performClick();
		assertEquals(NextActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		SdkServer.iMinVer = 2;
		SdkServer.iLatestVer = 3;
		open(CheckVersionActivity.class);
		AlertDialog d = nextDialog(null);
		// A minimum of 2 above the app's version 1 forces an update: the dialog is not cancelable
		// and has no negative button.
		assertEquals("Version 1 is too old, version 3 is required", message(d));
		assertFalse(shadowOf(d).isCancelable());
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		SdkServer.iMinVer = SdkServer.iLatestVer = 0;
		SdkServer.iRateVer = 1;
		act = open(CheckVersionActivity.class);
		d = nextDialog(d);
		// With only the rate version set, the dialog asks for a comment, and OK opens the store
		// page for the package.
		assertEquals("Enjoying the game? Leave a comment", message(d));
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + PKG, shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void unauthorisedCopyWarnsAndTheWarningIsKeptWithoutNetwork() {
		// A banned package gets a non-cancelable warning, and Exit finishes the screen.
		SdkServer.setBanned.add(PKG);
		CheckVersionActivity act = open(CheckVersionActivity.class);
		AlertDialog d = nextDialog(null);
		String sWarn = "This copy of " + PKG + " is not authorised. Download the real one.";
		assertEquals(sWarn, message(d));
		assertFalse(shadowOf(d).isCancelable());
		click(d, AlertDialog.BUTTON_NEGATIVE);// Exit
		assertTrue(act.isFinishing());

		SdkServer.setBanned.clear();
		// Offline, the same warning still appears, so it was kept from the last answer.
		NetworkInfo ni = noNetwork(act);
		act = open(CheckVersionActivity.class);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sWarn, message(d));
		click(d, AlertDialog.BUTTON_POSITIVE);// Download, with nothing to download from
		assertTrue(act.isFinishing());

		// Restoring the saved network lets the next check reach the server, whose clean answer
		// drops the kept warning; offline again, nothing is shown.
		shadowOf((ConnectivityManager) act.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ni);
		open(CheckVersionActivity.class);
		settle();// the server answers 0 again: the warning is dropped
		ShadowAlertDialog.reset();
		noNetwork(act);
		open(CheckVersionActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void promotionDialogOpensItsLink() {
		SdkServer.iPromoDisplay = 2;
		CheckVersionActivity act = open(CheckVersionActivity.class);
		AlertDialog d = nextDialog(null);
		assertEquals("A new game from us", title(d));
		// The dialog's custom view is a single button whose text and link come from the promotion
		// entry.
		Button btn = (Button) shadowOf(d).getView();
		assertEquals("Get Tribal Hero 2", btn.getText().toString());
		btn.performClick();
		assertEquals("http://dc.update-service.example/download/com.example.tribalhero2.apk",
				shadowOf(act).getNextStartedActivity().getDataString());
		// Clicking also dismisses the dialog.
		assertFalse(d.isShowing());
	}

	@Test
	public void promotionPageIsAddedOverTheScreenAndClosedByItsAddress() throws Exception {
		SdkServer.iPromoDisplay = 1;
		Activity act = open(NextActivity.class);
		// Runs the check by hand on a plain screen and reads the private web field by reflection,
		// waiting until the background answer has created it.
		CheckVersion cv = new CheckVersion(act);
		cv.Check();
		Field f = CheckVersion.class.getDeclaredField("web");// the page the SDK made
		f.setAccessible(true);
		waitFor(() -> { try { return f.get(cv) != null; } catch (IllegalAccessException e) { return false; } });
		WebView web = (WebView) f.get(cv);
		String sPage = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(sPage.contains("http://dc.update-service.example/close/sdk/version/promotion/"));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The page is attached to the content view only after its first load finishes, at 240 dp
		// wide.
		client.onPageFinished(web, "about:blank");
		assertEquals(act.findViewById(android.R.id.content), web.getParent());
		assertEquals((int) (240 * act.getResources().getDisplayMetrics().density), web.getLayoutParams().width);

		// Navigating to the direct address opens the download and tells the server which package
		// sent the user.
		client.onPageStarted(web, "http://dc.update-service.example/direct/sdk/version/promotion/", null);
		assertEquals("http://dc.update-service.example/download/com.example.tribalhero2.apk",
				shadowOf(act).getNextStartedActivity().getDataString());
		waitFor(() -> SdkServer.arrRequests.contains("dc.update-service.example/store/com.example.tribalhero2?from=" + PKG));
		// Navigating to the close address hides the page.
		client.onPageStarted(web, "http://dc.update-service.example/close/sdk/version/promotion/", null);
		waitFor(() -> web.getVisibility() == View.GONE);
	}

	@Test
	public void promotionPageThatLoadsAnotherPageStaysAddedOnce() throws Exception {
		SdkServer.iPromoDisplay = 1;
		Activity act = open(NextActivity.class);
		CheckVersion cv = new CheckVersion(act);
		cv.Check();
		Field f = CheckVersion.class.getDeclaredField("web");
		f.setAccessible(true);
		waitFor(() -> { try { return f.get(cv) != null; } catch (IllegalAccessException e) { return false; } });
		WebView web = (WebView) f.get(cv);
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		// A second load finishing, here a link inside the page, must not attach the view again,
		// since adding a view that already has a parent throws.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://dc.update-service.example/promotion/more");// a link in the page
		assertEquals(act.findViewById(android.R.id.content), web.getParent());
	}

	@Test
	public void noNetworkOrAnUnreadableAnswerShowsNothing() {
		SdkServer.setKeys.clear();// the server does not know the app: its answer is not XML
		CheckVersionActivity act = open(CheckVersionActivity.class);
		settle();
		// Exactly one request is made, and an answer that cannot be parsed shows nothing.
		assertEquals(1, SdkServer.arrRequests.size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		noNetwork(act);
		act = open(CheckVersionActivity.class);
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Offline, the check shows nothing and leaves the screen open.
		assertFalse(act.isFinishing());
	}

	// ---- servers out of reach

	@Test
	public void unreachableServersLeaveTheScreensUsable() throws Exception {
		SdkServer.bDown = true;// not SdkServer.stop(): another run could take port 80 meanwhile
		RewardActivity act = open(RewardActivity.class);
		WebView web = web(act);
		// A host lookup error replaces the page with a local offline message.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Unable to connect to the Internet"));
		js(web, "reward.fetch('r1')");
		ProgressDialog pd = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
		waitFor(() -> !pd.isShowing());
		// The reward request fails once its progress dialog closes, and an error dialog follows.
		assertEquals("Connec error!", title(nextDialog(pd)));
		assertFalse(act.isFinishing());

		EMRankingActivity rank = open(EMRankingActivity.class);
		List<Boolean> arrSubmit = Collections.synchronizedList(new ArrayList<Boolean>());
		rank.setOnSubmitFinishListener(arrSubmit::add);
		rank.loading(true, 50, "desc", 1);
		waitFor(() -> arrSubmit.size() == 1);
		// A failed submit reports false to the listener.
		assertEquals("[false]", arrSubmit.toString());

		LoginRewardActivity login = open(LoginRewardActivity.class);
		WebView lw = web(login);
		WebViewClient client = shadowOf(lw).getWebViewClient();
		client.onReceivedError(lw, -2, "host lookup", shadowOf(lw).getLastLoadedUrl());
		// Pulls the first single-quoted href from the error page.
		Matcher m = Pattern.compile("href='([^']+)'").matcher(shadowOf(lw).getLastLoadDataWithBaseURL().data);
		assertTrue(m.find());
		client.shouldOverrideUrlLoading(lw, m.group(1));// the error page's back link closes the screen
		settle();
		assertTrue(login.isFinishing());
	}

	// ---- parsers

	@Test
	public void rssKeywordParserReadsStatusAndPromotion() throws Exception {
		// Display mode 3 makes the server include a promotion; the parser gets the same XML the
		// app fetches.
		SdkServer.iPromoDisplay = 3;
		RssKeywordParser h = new RssKeywordParser();
		parse(get("http://dc.update-service.example/ver/u/tribalhero/1/en/" + PKG + "/m/3.5.3/c"), h);
		assertEquals(2, h.getUpdateInfo().getStatus());
		assertEquals(3, h.getUpdateInfo().getDisplay());
		assertEquals("A new game from us", h.getUpdateInfo().getTitle());
		assertEquals(1, h.getArrPromotion().size());
		assertEquals(30, h.getArrPromotion().get(0).getY());
		assertTrue(h.getArrPromotion().get(0).getDescription().startsWith("<a href=\"http://dc.update-service.example/direct/"));
		// text in pieces, as a parser may deliver it, is joined
		h = new RssKeywordParser();
		// The entity can split the title across several character callbacks, which the parser must
		// join.
		parse("<rss><channel><title>a &amp; b</title><status>1</status></channel></rss>", h);
		assertEquals("a & b", h.getUpdateInfo().getTitle());
		assertEquals(1, h.getUpdateInfo().getStatus());
	}

	@Test
	public void msnRssParserReadsStatusTitleAndItems() throws Exception {
		MsnRssParser h = new MsnRssParser();
		parse("<rss><status>200</status><title>ok</title><reward><item><type>3</type><value>10</value></item>"
				+ "<item><type>1</type><value>7</value></item></reward></rss>", h);
		assertEquals(200, h.getRewardInfo().getStatus());
		assertEquals("ok", h.getRewardInfo().getsTitle());
		arrGot.addAll(h.getRewardList());
		assertRewards("3x10 1x7");
		h = new MsnRssParser();
		parse("<rss><status>102</status><title>Already claimed</title></rss>", h);
		assertEquals(102, h.getRewardInfo().getStatus());
		// A reply without a reward element leaves the list null, not empty.
		assertNull(h.getRewardList());
	}

	// ---- the host's part

	private static void parse(String xml, org.xml.sax.ContentHandler h) throws Exception {
		// Runs a SAX parse of an XML string into the given handler, the same way for both parsers.
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		XMLReader r = f.newSAXParser().getXMLReader();
		r.setContentHandler(h);
		r.parse(new InputSource(new StringReader(xml)));
	}

	private static void waitFor(BooleanSupplier b) {
		// Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each round so
		// posted UI work runs; the final assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !b.getAsBoolean(); i++) {
			sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(b.getAsBoolean());
	}

	// lets the background threads and the main looper finish what they started
	private static void settle() {
		// Six rounds of 100 ms, about 0.6 s, for work that has no condition to wait on.
		for (int i = 0; i < 6; i++) {
			sleep(100);
			shadowOf(getMainLooper()).idle();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Interruption becomes unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	private static AlertDialog nextDialog(Dialog before) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Skips the dialog passed in and any ProgressDialog, so a test waits for the next
			// answer dialog.
			return d != null && d != before && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static <T extends Activity> T open(Class<T> c) {
		// setup drives the activity through create, start and resume.
		return Robolectric.buildActivity(c).setup().get();
	}

	private static void click(AlertDialog d, int iWhich) {
		d.getButton(iWhich).performClick();
		// Idling runs what the click posted to the main thread.
		shadowOf(getMainLooper()).idle();
	}

	private static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	private static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	private void assertRewards(String s) {
		StringBuilder sb = new StringBuilder();
		for (RewardItem r : arrGot)
			sb.append(sb.length() == 0 ? "" : " ").append(r.getType()).append("x").append(r.getCount());
		assertEquals(s, sb.toString());
	}

	private static NetworkInfo noNetwork(Activity act) {
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Returns the previous network info so a test can restore it later.
		shadowOf(cm).setActiveNetworkInfo(null);
		return ni;
	}

	// the reward screen's last request for this id was ms ago
	private static void ago(Activity act, String sId, long ms) {
		// Timestamp is now minus ms; for example, 31*60*1000 puts it 31 minutes back, past the
		// 30-minute wait.
		act.getSharedPreferences("reward", 0).edit().putLong(sId, System.currentTimeMillis() - ms).commit();
	}

	private static String get(String url) throws Exception {
		// Used for pages that the shadow WebView only records by address.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	private static WebView web(Activity act) {
		// Expects the screen's WebView to be the first child of the content frame.
		return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	}

	// the bridge call holding part on the page the screen loaded from the stand-in
	private static String call(WebView web, String part) throws Exception {
		// Scans javascript: links up to a double quote and returns the first that contains part;
		// for example, part fetch('r2') picks that claim call.
		Matcher m = Pattern.compile("javascript:([^\"]+)").matcher(get(shadowOf(web).getLastLoadedUrl()));
		while (m.find())
			if (m.group(1).contains(part))
				return m.group(1);
		throw new AssertionError("no call " + part);
	}

	// plays the page's part: runs "reward.name('a','b')" through the object the screen registered, as a
	// WebView does: only methods marked @JavascriptInterface, on a bridge thread of its own
	private static void js(WebView web, String sCall) throws Exception {
		// Splits object.method(args) into bridge name, method name and argument text; the
		// arguments are the single-quoted strings, so only string arguments are supported.
		Matcher m = Pattern.compile("(\\w+)\\.(\\w+)\\((.*)\\)").matcher(sCall);
		assertTrue(m.matches());
		Object bridge = shadowOf(web).getJavascriptInterface(m.group(1));
		List<String> arrArg = new ArrayList<String>();
		Matcher a = Pattern.compile("'([^']*)'").matcher(m.group(3));
		while (a.find())
			arrArg.add(a.group(1));
		for (Method me : bridge.getClass().getMethods())
			if (me.getName().equals(m.group(2)) && me.getParameterCount() == arrArg.size()
					&& me.isAnnotationPresent(JavascriptInterface.class)) {
				// Each call gets a new thread; the test blocks on the result, then idles the main
				// looper so the UI work the method posted runs.
				HandlerThread t = new HandlerThread("JavaBridge");
				t.start();
				FutureTask<Object> call = new FutureTask<Object>(() -> me.invoke(bridge, arrArg.toArray()));
				new Handler(t.getLooper()).post(call);
				// get rethrows any exception from the method, wrapped in ExecutionException, which
				// fails the test.
				call.get();
				shadowOf(getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no bridge method for " + sCall);
	}
}
