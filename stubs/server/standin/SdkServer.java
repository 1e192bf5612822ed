// Stand-in for the bundled SDK's servers (cn.solrelin): the update check and promotion
// (dc.update-service.example), the purchase statistics (stats.update-service.example), the reward
// servers (reward.rewardhost.example, help.rewardhost.example, help.reward.example, help.rewards.example,
// gameact.rewardhost.example) and the ranking (rank.example). One HTTP server on 127.0.0.1:80, to which
// stubs/hosts points those names; each answer is computed from the request and what the server holds.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SdkServer {
	public static final String HOST_UPDATE = "dc.update-service.example";

	// What the update server holds (start() resets it): a version code below iMinVer must update
	// (status 4), below iLatestVer may update (1); a package in setBanned is an unauthorised copy (3);
	// iPromoDisplay != 0 promotes another game in that display form (2); version iRateVer is asked for a
	// comment (5); otherwise 0. App keys not in setKeys get an answer that is not XML.
	public static int iLatestVer, iMinVer, iRateVer, iPromoDisplay;
	public static final Set<String> setKeys = Collections.synchronizedSet(new HashSet<String>());
	public static final Set<String> setBanned = Collections.synchronizedSet(new HashSet<String>());
	// the servers are down: every request is answered 503 (as by a proxy in front of them)
	public static boolean bDown;

	// What the servers recorded: every request ("host/path?query"), and the query values of each
	// purchase the statistics server was told of.
	public static final List<String> arrRequests = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Map<String, String>> arrPurchases = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	// Rewards of the reward list: id -> "type_count|type_count"; r3 asks to install OUT_PKG first.
	private static final Map<String, String> REWARDS = Map.of("r1", "1_100", "r2", "1_50|2_3", "r3", "1_200");
	public static final String OUT_PKG = "com.example.othergame";

	private static final Set<String> setClaimed = new HashSet<String>();
	private static final Map<String, String> mapInstalled = new HashMap<String, String>();
	// "game/difficulty" -> player id -> [name, best score]
	private static final Map<String, Map<String, String[]>> mapScores = new HashMap<String, Map<String, String[]>>();

	private static HttpServer server;

	// starts the server with what it holds reset; does nothing while it runs
	public static synchronized void start() throws IOException, InterruptedException {
		if (server != null)
			return;
		reset();
		for (int i = 0;; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
				break;
			} catch (BindException e) {// another run holds port 80: wait for it
				if (i == 300)
					throw e;
				Thread.sleep(1000);
			}
		}
		server.createContext("/", SdkServer::handle);
		server.start();
	}

	public static synchronized void reset() {
		iLatestVer = 1;
		iMinVer = 0;
		iRateVer = 0;
		iPromoDisplay = 0;
		bDown = false;
		setKeys.clear();
		setKeys.add("tribalhero");
		setBanned.clear();
		arrRequests.clear();
		arrPurchases.clear();
		setClaimed.clear();
		mapInstalled.clear();
		mapScores.clear();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
		String sQuery = ex.getRequestURI().getRawQuery();
		Map<String, String> q = new HashMap<String, String>();
		if (sQuery != null)
			for (String kv : sQuery.split("&"))
				q.put(dec(kv.replaceAll("=.*", "")), kv.contains("=") ? dec(kv.substring(kv.indexOf('=') + 1)) : "");
		String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
		for (int i = 0; i < p.length; i++)
			p[i] = dec(p[i]);
		arrRequests.add(host + ex.getRequestURI());
		String body;
		synchronized (SdkServer.class) {
			body = bDown ? null : answer(host, ex.getRequestURI().getPath(), p, q);
		}
		byte[] b = (body == null ? bDown ? "service unavailable" : "not found" : body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (body == null ? "text/plain" : body.startsWith("<?xml")
				? "text/xml" : body.startsWith("{") ? "application/json" : body.startsWith("<html") ? "text/html"
				: "text/plain") + "; charset=utf-8");
		ex.sendResponseHeaders(bDown ? 503 : body == null ? 404 : 200, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private static String answer(String host, String path, String[] p, Map<String, String> q) {
		switch (host) {
		case HOST_UPDATE:
			return p[0].equals("ver") ? update(p) : p[0].equals("store") ? "ok" : null;
		case "stats.update-service.example":
			if (!path.equals("/tongji/pay.php"))
				return null;
			arrPurchases.add(q);
			return "ok";
		case "reward.rewardhost.example":
			return rewardList(p);
		case "help.rewardhost.example":
		case "help.reward.example":
		case "help.rewards.example":
			return help(host, path, q);
		case "gameact.rewardhost.example":
			return task(q);
		case "rank.example":
			return rank(path, q);
		}
		return null;
	}

	// /ver[/debug]/uuid/appkey/versioncode/language/package/mac/sdkversion/channel
	private static String update(String[] p) {
		int o = p[1].equals("debug") ? 2 : 1;
		String sKey = p[o + 1], sPkg = p[o + 4];
		int iVer = Integer.parseInt(p[o + 2]);
		if (!setKeys.contains(sKey))
			return "unknown app key: " + sKey;
		int iStatus = setBanned.contains(sPkg) ? 3 : iVer < iMinVer ? 4 : iVer < iLatestVer ? 1
				: iPromoDisplay != 0 ? 2 : iVer == iRateVer ? 5 : 0;
		String[] arrTitle = { "Version " + iVer + " is the latest", "Version " + iLatestVer + " is out, update now?",
				"A new game from us", "This copy of " + sPkg + " is not authorised. Download the real one.",
				"Version " + iVer + " is too old, version " + iLatestVer + " is required",
				"Enjoying the game? Leave a comment" };
		String sLink = iStatus == 5 ? "market://details?id=" + sPkg
				: "http://" + HOST_UPDATE + "/download/" + sPkg + "_" + iLatestVer + ".apk";
		String sPromo = "";
		if (iStatus == 2)
			sPromo = "<promotion><display>" + iPromoDisplay + "</display><item><title>Get Tribal Hero 2</title>"
					+ "<link>http://" + HOST_UPDATE + "/download/com.example.tribalhero2.apk</link>"
					+ "<description><![CDATA[<a href=\"http://" + HOST_UPDATE + "/direct/sdk/version/promotion/\">"
					+ "Tribal Hero 2</a> <a href=\"http://" + HOST_UPDATE + "/close/sdk/version/promotion/\">X</a>]]>"
					+ "</description><width>240</width><height>160</height><position>20,30</position>"
					+ "<store>http://" + HOST_UPDATE + "/store/com.example.tribalhero2?from=" + sPkg + "</store></item></promotion>";
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><channel><title>" + esc(arrTitle[iStatus])
				+ "</title><link>" + sLink + "</link><status>" + iStatus + "</status><description>"
				+ esc(arrTitle[iStatus]) + "</description>" + sPromo + "</channel></rss>";
	}

	// /list/device/appkey/package/version/api/language/1, /reward/device/appkey/rewardid/package/...,
	// /outstatus/device/rewardid/package/1|2/installed
	private static String rewardList(String[] p) {
		if (p[0].equals("list")) {
			StringBuilder sb = new StringBuilder("<h3>Rewards</h3>");
			for (String sId : new TreeMap<String, String>(REWARDS).keySet())
				sb.append(sId.equals("r3") ? "<p>Install " + OUT_PKG + ": <a href=\"javascript:reward.downLoadOut('http://"
						+ HOST_UPDATE + "/download/" + OUT_PKG + ".apk','r3','" + OUT_PKG + "')\">download</a> "
						+ "<a href=\"javascript:reward.fetchOut('r3','" + OUT_PKG + "')\">claim</a></p>"
						: "<p>" + REWARDS.get(sId) + " <a href=\"javascript:reward.fetch('" + sId + "')\">claim</a></p>");
			sb.append(link("reward.sendLoginReward('" + p[2] + "','" + p[1] + "')", "Login gift"));
			return page("Rewards", sb.toString());
		} else if (p[0].equals("outstatus")) {
			mapInstalled.put(p[1] + "/" + p[2], p[5]);
			return "ok";
		} else if (p[0].equals("reward")) {
			String sId = p[3];
			if (!REWARDS.containsKey(sId))
				return rewardXml(0, "No such reward", null);
			if (sId.equals("r3") && !"1".equals(mapInstalled.get(p[1] + "/" + sId)))
				return rewardXml(0, "Install " + OUT_PKG + " first", null);
			return claim("reward/" + p[1] + "/" + sId, 1, 0, REWARDS.get(sId));
		}
		return null;
	}

	// the activity pages and award calls of the help.* hosts; help.rewardhost.example (RewardActivity)
	// answers 1 / 0, the others 200 / 102 (already claimed) / 103 (unknown game)
	private static String help(String host, String path, Map<String, String> q) {
		boolean bOld = host.equals("help.rewardhost.example");
		String g = q.get("game"), id = q.get("id"), call = "reward.%s('" + g + "','" + id + "'%s)";
		if (path.endsWith("/index.php")) {
			if (path.contains("/loginaward/"))
				return page("Login gift", link(String.format(call, "sendLoginReward", ""), "Claim today's gift"));
			if (path.contains("/consume/"))
				return page("Spending rewards", link(String.format(call, "sendConsumeReward", ",'10'"), "Spent 10")
						+ link(String.format(call, "sendConsumeReward", ",'50'"), "Spent 50"));
			if (path.contains("/christmas/"))
				return page("Christmas draw", link(String.format(call, "sendChristmasReward", ",'20131225'"), "Draw")
						+ link(String.format(call, "sendPurpleDiamond", ""), "Purple diamonds"));
			return null;
		}
		if (!setKeys.contains(g))
			return rewardXml(bOld ? 0 : 103, "Illegal request", null);
		int iOk = bOld ? 1 : 200, iNo = bOld ? 0 : 102;
		if (path.equals("/activity/loginaward/getLoginAward.php"))
			return claim(host + "/login/" + g + "/" + id, iOk, iNo, "1_50");
		if (path.equals("/activity/consume/getConsumeAward.php"))
			return claim(host + "/consume/" + g + "/" + id + "/" + q.get("m"), iOk, iNo, "1_" + Integer.parseInt(q.get("m")) * 10);
		if (path.equals("/activity/christmas/award.php"))
			return claim(host + "/christmas/" + g + "/" + id + "/" + q.get("ts"), iOk, iNo, "2_1|1_30");
		if (path.equals("/activity/christmas/getInfo.php"))
			return claim(host + "/diamond/" + g + "/" + id, iOk, iNo, "3_10");
		return null;
	}

	// /index.php?action=Activity.index|Activity.reward&game=&id=[&channel=|&rid=], JSON answers
	private static String task(Map<String, String> q) {
		String g = q.get("game"), id = q.get("id");
		if ("Activity.index".equals(q.get("action")))
			return page("Tasks", link("reward.getLeidianReward('http://gameact.rewardhost.example/index.php?action=Activity.reward&game="
					+ enc(g) + "&id=" + enc(id) + "&rid=t1')", "Thunder task reward"));
		if (!"Activity.reward".equals(q.get("action")))
			return null;
		int iStatus = !setKeys.contains(g) ? 103 : setClaimed.add("task/" + g + "/" + id + "/" + q.get("rid")) ? 200 : 102;
		return "{\"status\":" + iStatus + ",\"info\":\"" + (iStatus == 200 ? "Task reward claimed" : iStatus == 102
				? "Already claimed" : "Illegal request") + "\",\"data\":{\"rewards\":\"1_80|2_2\"}}";
	}

	private static String rank(String path, Map<String, String> q) {
		String sBoard = q.get("game") + "/" + q.get("difficulty");
		if (!setKeys.contains(q.get("game")))
			return null;
		if (path.equals("/service/setusernews.php")) {
			Map<String, String[]> m = mapScores.computeIfAbsent(sBoard, k -> new HashMap<String, String[]>());
			String[] old = m.get(q.get("id"));
			if (old == null || Integer.parseInt(old[1]) < Integer.parseInt(q.get("top")))
				m.put(q.get("id"), new String[] { q.get("name"), q.get("top") });
			return "ok";
		}
		if (!path.equals("/app/index.php"))
			return null;
		List<String[]> arr = new ArrayList<String[]>();
		for (Map.Entry<String, String[]> e : mapScores.getOrDefault(sBoard, new HashMap<String, String[]>()).entrySet())
			arr.add(new String[] { e.getValue()[0], e.getValue()[1], e.getKey() });
		int iSign = "asc".equals(q.get("sort")) ? 1 : -1;
		arr.sort((a, b) -> iSign * Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1])));
		StringBuilder sb = new StringBuilder("<ol>");
		for (String[] a : arr)
			sb.append(a[2].equals(q.get("id")) ? "<li class=\"me\">" : "<li>").append(esc(a[0])).append(" ").append(a[1]).append("</li>");
		return page("Ranking", sb.append("</ol>").toString());
	}

	// a reward granted once per key (device and id), then answered as already claimed
	private static String claim(String sKey, int iOk, int iNo, String sRewards) {
		return setClaimed.add(sKey) ? rewardXml(iOk, "Reward claimed", sRewards) : rewardXml(iNo, "Already claimed", null);
	}

	private static String rewardXml(int iStatus, String sTitle, String sRewards) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss><status>" + iStatus
				+ "</status><title>" + esc(sTitle) + "</title>");
		if (sRewards != null) {
			sb.append("<reward>");
			for (String s : sRewards.split("\\|"))
				sb.append("<item><type>").append(s.split("_")[0]).append("</type><value>").append(s.split("_")[1])
						.append("</value></item>");
			sb.append("</reward>");
		}
		return sb.append("</rss>").toString();
	}

	private static String page(String sTitle, String sBody) {
		return "<html><head><meta charset=\"utf-8\"><title>" + sTitle + "</title></head><body>" + sBody + "</body></html>";
	}

	private static String link(String sJs, String sText) {
		return "<p><a href=\"javascript:" + sJs + "\">" + sText + "</a></p>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
