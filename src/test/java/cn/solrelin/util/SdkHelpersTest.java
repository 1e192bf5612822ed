/*
 * Exercises the cn.solrelin.util helpers from the outside, the way a calling app would, under
 * Robolectric with two local servers that the class starts once. A normal HttpServer serves fixed
 * status codes and the files in FILES, honouring a Range start. A raw socket server announces a
 * full body but sends only half, so downloads are cut mid-stream. The tests check, in turn,
 * resumable downloads and unpacking, bitmap decoding and decryption, connectivity checks, and
 * device and app identifiers. Callbacks that land on the main looper are only seen after idle()
 * drains it, so each download helper calls idle() before returning.
 */
package cn.solrelin.util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.callavex.game.tribalhero.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

/** cn.solrelin.util as an app calling the SDK uses it; the zips come from servers started here. */
@RunWith(RobolectricTestRunner.class)
public class SdkHelpersTest {
	/**
	 * Used both as the DES key for the encrypted fixtures and as the password handed to the
	 * decrypt helpers, so the two must stay equal.
	 */
	private static final String KEY = "solrelin";
	private static final int BLUE = 0x3366cc, RED = 0xcc2222;
	/**
	 * Filled with seeded random bytes in startServers, so the same content is zipped on each run.
	 */
	private static final byte[] BIG = new byte[5000];
	private static byte[] PACK;
	/**
	 * Shared by both servers: the path tail after the route prefix is looked up here by name.
	 */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
	/**
	 * Last Range header seen by the /f/ handler, or null; volatile because the server thread
	 * writes it and the test thread reads it.
	 */
	private static volatile String sLastRange;
	private static HttpServer server;
	private static ServerSocket dropServer;
	private static String sBase, sDropBase;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServers() throws IOException {
		// Seed 7 keeps the contents fixed between runs.
		new Random(7).nextBytes(BIG);
		// "maps/" with null content is a directory entry; PACK therefore holds a folder, a nested
		// binary and a small text file.
		PACK = zip("maps/", null, "maps/big.bin", BIG, "readme.txt", "hi".getBytes(UTF_8));
		FILES.put("pack.zip", PACK);
		FILES.put("broken.zip", "not a zip at all".getBytes(UTF_8));
		// Port 0 picks any free port; sBase records the real one after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /code/N answers status N; /f/NAME serves a file, from the Range start when asked
		server.createContext("/code/", ex -> {
			// "/code/" is six characters, so "/code/404" parses to 404; a length of -1 means no
			// body is sent.
			ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().substring(6)), -1);
			ex.close();
		});
		server.createContext("/f/", ex -> {
			// Strips "/f/" (three characters) to get the FILES key.
			byte[] b = FILES.get(ex.getRequestURI().getPath().substring(3));
			String range = ex.getRequestHeaders().getFirst("Range");
			sLastRange = range;
			if (b == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				// Removes every non-digit, so "bytes=100-" becomes 100; only an open-ended single
				// range is understood.
				int start = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				// 206 with the remaining length when a range was asked for, otherwise 200 with the
				// whole file.
				ex.sendResponseHeaders(range == null ? 200 : 206, b.length - start);
				ex.getResponseBody().write(b, start, b.length - start);
			}
			ex.close();
		});
		server.start();
		sBase = "http://127.0.0.1:" + server.getAddress().getPort();
		// Sends half of what it announces, then hangs up: /eof/NAME ends the body early (the JVM's
		// client reads an end), /err/NAME cuts a chunked body (the client reads an error, as
		// Android's client does for a short body).
		dropServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!dropServer.isClosed()) {
				try (Socket s = dropServer.accept()) {
					BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
					// A request line such as "GET /eof/pack.zip HTTP/1.1" splits into "GET", "",
					// "eof", "pack.zip", ..., so index 2 is the kind and index 3 the file name.
					String[] arr = r.readLine().split("[ /]");
					int start = 0;
					// Reads headers up to the blank line that ends them, picking up the Range
					// start the same way the HttpServer handler does.
					for (String l; !(l = r.readLine()).isEmpty();) {
						if (l.toLowerCase().startsWith("range:")) start = Integer.parseInt(l.replaceAll("\\D", ""));
					}
					byte[] b = FILES.get(arr[3]);
					// Worked example: a 1000-byte file asked from byte 100 announces 900 bytes but
					// sends 450.
					int half = (b.length - start) / 2;
					String head = "HTTP/1.1 206 Partial Content\r\nContent-Length: " + (b.length - start) + "\r\n";
					boolean err = arr[2].equals("err");
					OutputStream o = s.getOutputStream();
					// For err the header block also declares chunked encoding and opens one chunk
					// of half bytes in hex; no closing zero-length chunk ever follows.
					o.write((err ? head + "Transfer-Encoding: chunked\r\n\r\n" + Integer.toHexString(half) + "\r\n" : head + "\r\n").getBytes(UTF_8));
					o.write(b, start, half);
					// Ends the chunk for err; for eof nothing more is sent and the socket closes
					// short of the announced length.
					o.write(err ? "\r\n".getBytes(UTF_8) : new byte[0]);
					o.flush();
				} catch (IOException e) {
					// closed at the end
				}
			}
		});
		// Daemon so the accept loop cannot keep the JVM alive; closing dropServer makes accept
		// throw, and the loop condition then ends it.
		t.setDaemon(true);
		t.start();
		sDropBase = "http://127.0.0.1:" + dropServer.getLocalPort();
	}

	@AfterClass
	public static void stopServers() throws IOException {
		server.stop(0);
		dropServer.close();
	}

	/**
	 * Takes alternating name and content arguments; a null content leaves the entry empty, as used
	 * for directory names ending in "/". An odd count fails on the missing content.
	 */
	private static byte[] zip(Object... arr) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try (ZipOutputStream zo = new ZipOutputStream(bo)) {
			for (int i = 0; i < arr.length; i += 2) {
				zo.putNextEntry(new ZipEntry((String) arr[i]));
				if (arr[i + 1] != null) zo.write((byte[]) arr[i + 1]);
			}
		}
		return bo.toByteArray();
	}

	private static byte[] image(int w, int h, int rgb, String format) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Every pixel gets the same colour, so checking pixel (0, 0) checks the whole image.
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) im.setRGB(x, y, rgb);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ImageIO.write(im, format, bo);
		return bo.toByteArray();
	}

	/**
	 * Encrypts with the provider's default mode and padding for "DES", keyed from KEY's bytes; the
	 * code under test must decrypt the same way.
	 */
	private static byte[] des(byte[] b) throws Exception {
		Cipher c = Cipher.getInstance("DES");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes())));
		return c.doFinal(b);
	}

	/**
	 * Creates missing parent folders first so nested paths like "maps/a.txt" can be written
	 * directly.
	 */
	private static File write(File f, byte[] b) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), UTF_8);
	}

	/**
	 * Width and height are compared as one string so a failure shows both. An rgb of 0 skips the
	 * colour check, which the tests use for JPEGs since their colours may shift; otherwise the
	 * alpha byte is forced to opaque to match getPixel's ARGB value.
	 */
	private static void assertBmp(Bitmap bm, int w, int h, int rgb) {
		assertEquals(w + "x" + h, bm.getWidth() + "x" + bm.getHeight());
		if (rgb != 0) assertEquals(0xff000000 | rgb, bm.getPixel(0, 0));
	}

	/**
	 * Runs every task queued on the paused main looper, so results posted there are delivered
	 * before assertions.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records each callback; a field left null means that callback never came.
	 */
	static class Dl extends DownLoadThread {
		final List<Float> arrProgress = new ArrayList<>();
		Float fPause;
		Boolean bResult;

		Dl(Context ctx, String url, File dir) {
			// "pack.zip" is the local file name, so a partial file of that name in dir is what
			// gets resumed.
			super(ctx, url, dir.getPath(), "pack.zip");
		}

		@Override public void onProgess(float process) { arrProgress.add(process); }
		@Override public void downLoadFinish(boolean result) { bResult = result; }
		@Override public void downLoadPause(float process) { fPause = process; }
	}

	private static Dl download(String url, File dir) throws InterruptedException {
		// Built on a fresh Activity as context; join waits at most 20 seconds, so a hung download
		// surfaces as a missing callback rather than a stuck test.
		Dl t = new Dl(Robolectric.buildActivity(Activity.class).get(), url, dir);
		t.start();
		t.join(20000);
		idle();
		return t;
	}

	@Test
	public void downLoadThreadPausesOnADroppedConnectionThenResumesAndUnpacks() throws Exception {
		// Starts with only the first 100 bytes on disk, so the first request must resume from byte
		// 100.
		File dir = tmp.newFolder("scene"), file = write(new File(dir, "pack.zip"), Arrays.copyOf(PACK, 100));
		long len = 100;
		for (String kind : new String[] {"eof", "err"}) {
			Dl t = download(sDropBase + "/" + kind + "/pack.zip", dir);
			// Each drop delivers half of what was left: for a 1000-byte pack, 100 grows to 550,
			// then to 775.
			len += (PACK.length - len) / 2;
			assertEquals(kind, len, file.length());
			// The pause value is the share of the file on disk, and finish is not called after a
			// drop.
			assertEquals(kind, (Float) ((float) len / PACK.length), t.fPause);
			assertNull(kind, t.bResult);
		}
		Dl t = download(sBase + "/f/pack.zip", dir);
		// The final request resumes exactly where the second drop left the file.
		assertEquals("bytes=" + len + "-", sLastRange);
		assertEquals(Boolean.TRUE, t.bResult);
		assertNull(t.fPause);
		assertTrue(t.arrProgress.size() > 1);
		// Progress must rise strictly from the resumed share and end at exactly 1, and the
		// finished file must then be unpacked next to itself.
		float prev = (float) len / PACK.length;
		for (float f : t.arrProgress) {
			assertTrue(f > prev);
			prev = f;
		}
		assertEquals(1f, prev, 0f);
		assertArrayEquals(PACK, Files.readAllBytes(file.toPath()));
		assertArrayEquals(BIG, Files.readAllBytes(new File(dir, "maps/big.bin").toPath()));
		assertEquals("hi", read(new File(dir, "readme.txt")));
	}

	@Test
	public void downLoadThreadReportsFalseForABadAddressOrABrokenZip() throws Exception {
		// Covers a 404, a refused port, a malformed URL and a body that is not a zip; each must
		// end with false and never with a pause.
		for (String url : new String[] {sBase + "/f/missing.zip", "http://127.0.0.1:1/pack.zip", "no address", sBase + "/f/broken.zip"}) {
			Dl t = download(url, tmp.newFolder());
			assertEquals(url, Boolean.FALSE, t.bResult);
			assertNull(url, t.fPause);
		}
	}

	private static List<Object> runTask(String url) throws Exception {
		List<Object> arr = new ArrayList<>();
		// Entries arrive in callback order: progress floats, then a final "success" or "failed".
		DownloadTask task = new DownloadTask(url, "scene2", "monster") {
			@Override public void downLoadSuccess() { arr.add("success"); }
			@Override public void downLoadFailed() { arr.add("failed"); }
			@Override public void onProgess(float process) { arr.add(process); }
		};
		task.execute(url);
		// Waits up to 20 seconds for the background work; idle then runs whatever was posted to
		// the main looper after it.
		task.get(20, TimeUnit.SECONDS);
		idle();
		return arr;
	}

	@Test
	public void downloadTaskUnpacksIntoExternalStorageOrReportsAFailure() throws Exception {
		List<Object> arr = runTask(sBase + "/f/pack.zip");
		assertTrue(arr.size() > 3);
		assertEquals(Arrays.asList(1f, "success"), arr.subList(arr.size() - 2, arr.size()));
		// The task stores under external storage at solrelin/<second arg>/<third arg> and names
		// the zip after the third arg.
		File dir = new File(Environment.getExternalStorageDirectory(), "solrelin/scene2/monster");
		assertArrayEquals(PACK, Files.readAllBytes(new File(dir, "monster.zip").toPath()));
		assertArrayEquals(BIG, Files.readAllBytes(new File(dir, "maps/big.bin").toPath()));
		assertEquals("hi", read(new File(dir, "readme.txt")));
		// A 404 fails before any progress is reported.
		assertEquals(Collections.singletonList("failed"), runTask(sBase + "/f/missing.zip"));
		arr = runTask(sBase + "/f/broken.zip");
		// A broken zip downloads fully (progress 1) and fails only at unpacking.
		assertEquals(Arrays.asList(1f, "failed"), arr.subList(arr.size() - 2, arr.size()));
	}

	@Test
	public void upZipFileUnpacksEveryEntryButLeavesExistingFilesAndSkipsZipSlip() throws Exception {
		File root = tmp.newFolder("root"), out = new File(root, "out");
		write(new File(out, "keep.txt"), "old".getBytes(UTF_8));
		// Includes two directory entries, a nested file, a name clashing with the existing
		// keep.txt, and two entries whose paths climb above out.
		File z = write(new File(root, "in.zip"), zip("empty/", null, "maps/", null, "maps/a.txt", "A".getBytes(UTF_8),
				"deep/er/b.txt", "B".getBytes(UTF_8), "keep.txt", "new".getBytes(UTF_8),
				"../evil.txt", "x".getBytes(UTF_8), "maps/../../out2/evil.txt", "x".getBytes(UTF_8)));
		UpZipUtil.upZipFile(z, out.getPath());
		assertTrue(new File(out, "empty").isDirectory());
		assertEquals("A", read(new File(out, "maps/a.txt")));
		assertEquals("B", read(new File(out, "deep/er/b.txt")));
		// The existing file keeps its old content rather than taking the zip's "new".
		assertEquals("old", read(new File(out, "keep.txt")));
		// "../evil.txt" and "maps/../../out2/evil.txt" would both resolve into root; only in.zip
		// and out being there shows neither was written.
		assertEquals(new HashSet<>(Arrays.asList("in.zip", "out")), new HashSet<>(Arrays.asList(root.list())));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-hdpi")
	public void decodeBmpScalesDrawablesAndFilesToTheScreen() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// hdpi with a 480dp height gives 480 × 1.5 = 720 pixels.
		assertEquals(720, ctx.getResources().getDisplayMetrics().heightPixels);
		// drawables: 720 / (320 * 1.5) = 1.5; files: 720 / 480 = 1.5 scaled, 1.5 / 1.5 = 1 unscaled
		Bitmap[] arr = new Bitmap[3], arrScaled = new Bitmap[3];
		EMBitmapUtil.decodeBmp(ctx, arr, "achieve_", false);
		EMBitmapUtil.decodeBmp(ctx, arrScaled, "achieve_", true);
		for (int i = 0; i < 3; i++) {
			// Scaling multiplies each drawable's natural size by 1.5, rounded.
			assertBmp(arrScaled[i], Math.round(arr[i].getWidth() * 1.5f), Math.round(arr[i].getHeight() * 1.5f), 0);
		}
		File dir = tmp.newFolder("pics");
		write(new File(dir, "achieve_0.png"), image(12, 8, BLUE, "png"));
		write(new File(dir, "achieve_1.jpg"), image(10, 6, BLUE, "jpg"));
		Bitmap[] arrAuto = new Bitmap[3];
		EMBitmapUtil.decodeBmpAutoPath(ctx, arrAuto, "achieve_", dir.getPath(), true);
		// The 12 × 8 PNG becomes 18 × 12 at 1.5; the JPEG 10 × 6 becomes 15 × 9.
		assertBmp(arrAuto[0], 18, 12, BLUE);
		assertBmp(arrAuto[1], 15, 9, 0);
		// No achieve_2 file exists in dir, so index 2 falls back to the drawable at the same
		// scaled size.
		assertBmp(arrAuto[2], arrScaled[2].getWidth(), arrScaled[2].getHeight(), 0);
		EMBitmapUtil.decodeBmpAutoPath(ctx, arrAuto, "achieve_", dir.getPath(), false);
		assertBmp(arrAuto[0], 12, 8, BLUE);
		assertBmp(arrAuto[1], 10, 6, 0);
		assertBmp(arrAuto[2], arr[2].getWidth(), arr[2].getHeight(), 0);

		// from the card: the png wins over a jpg of the same name
		write(new File(dir, "p0.png"), image(12, 8, BLUE, "png"));
		write(new File(dir, "p0.jpg"), image(4, 4, RED, "jpg"));
		write(new File(dir, "p1.jpg"), image(10, 6, RED, "jpg"));
		Bitmap[] arrCard = new Bitmap[2];
		EMBitmapUtil.decodeBmpFromSDCard(ctx, arrCard, "p", dir.getPath(), true);
		assertBmp(arrCard[0], 18, 12, BLUE);
		assertBmp(arrCard[1], 15, 9, 0);
		EMBitmapUtil.decodeBmpFromSDCard(ctx, arrCard, "p", dir.getPath(), false);
		assertBmp(arrCard[0], 12, 8, BLUE);
		assertBmp(arrCard[1], 10, 6, 0);
	}

	@Test
	public void decryptBitmapsWithDesOrBySkippingBytesThenRecycleThem() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// skipped is the same PNG behind five leading zero bytes.
		byte[] blue = image(12, 8, BLUE, "png"), skipped = new byte[5 + blue.length];
		System.arraycopy(blue, 0, skipped, 5, blue.length);
		File dir = tmp.newFolder("card");
		File enc = write(new File(dir, "pic.data"), des(blue)), skip = write(new File(dir, "skip.data"), skipped);
		assertBmp(EMBitmapUtil.decryptBitmapFromSDCard(app, 1, KEY, true, enc.getPath()), 12, 8, BLUE);
		// The second argument is a scale factor: 2 turns 12 × 8 into 24 × 16.
		assertBmp(EMBitmapUtil.decryptBitmapFromSDCard(app, 2, KEY, true, enc.getPath()), 24, 16, BLUE);
		// With false the password is read as a byte count to skip: "5" drops the five leading
		// zeros.
		assertBmp(EMBitmapUtil.decryptBitmapFromSDCard(app, 1, "5", false, skip.getPath()), 12, 8, BLUE);

		// the app's assets: an asset-only package added to an AssetManager
		File apk = write(new File(dir, "assets.zip"), zip("assets/bmp0.data", des(blue),
				"assets/bmp1.data", des(image(6, 4, RED, "png")), "assets/skip.data", skipped));
		// The helpers read assets through the context, so a wrapper returns this manager built
		// over a zip whose entries sit under assets/.
		AssetManager am = new AssetManager();
		am.addAssetPath(apk.getPath());
		Context ctx = new ContextWrapper(app) {
			@Override public AssetManager getAssets() { return am; }
		};
		assertBmp(EMBitmapUtil.decryptBitmap(ctx, 1, "5", false, "skip.data"), 12, 8, BLUE);
		assertBmp(EMBitmapUtil.decryptBitmap(ctx, 1, KEY, true, "bmp1.data"), 6, 4, RED);
		// Loads bmp0..bmp2.data at half size: 12 × 8 gives 6 × 4, 6 × 4 gives 3 × 2, and the
		// absent bmp2 leaves null.
		Bitmap[] arr = EMBitmapUtil.decryptArrBitmap(ctx, 0.5f, KEY, true, 3, "bmp");
		assertBmp(arr[0], 6, 4, BLUE);
		assertBmp(arr[1], 3, 2, RED);
		assertNull(arr[2]);

		// Recycling twice, and passing null or an array with a null slot, must not throw.
		EMBitmapUtil.recyArrBmp(arr);
		EMBitmapUtil.recyArrBmp(arr);
		EMBitmapUtil.recyArrBmp(null);
		assertTrue(arr[0].isRecycled() && arr[1].isRecycled());
	}

	@Test
	public void decryptBitmapWithAWrongPasswordGivesNull() throws Exception {
		File dir = tmp.newFolder("wrong");
		byte[] enc = des(image(12, 8, BLUE, "png"));
		Context app = RuntimeEnvironment.getApplication();
		// Both the file path and the asset path give null rather than an exception for a key that
		// does not match.
		assertNull(EMBitmapUtil.decryptBitmapFromSDCard(app, 1, "notthekey", true, write(new File(dir, "pic.data"), enc).getPath()));
		AssetManager am = new AssetManager();
		am.addAssetPath(write(new File(dir, "assets.zip"), zip("assets/pic.data", enc)).getPath());
		Context ctx = new ContextWrapper(app) {
			@Override public AssetManager getAssets() { return am; }
		};
		assertNull(EMBitmapUtil.decryptBitmap(ctx, 1, "notthekey", true, "pic.data"));
	}

	@Test
	public void checkConnectedAndConnect() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Robolectric's default active network counts as connected; a disconnected network info
		// and no network info both count as not connected.
		assertTrue(EMUtil.checkConnected(ctx));
		ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(EMUtil.checkConnected(ctx));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(EMUtil.checkConnected(ctx));

		// Only a 200 counts as reachable; 204, 404, 500, a refused port and a malformed URL all
		// give false.
		assertTrue(EMUtil.connect(sBase + "/code/200"));
		for (String url : new String[] {sBase + "/code/204", sBase + "/code/404", sBase + "/code/500", "http://127.0.0.1:1/", "no address"}) {
			assertFalse(url, EMUtil.connect(url));
		}
	}

	@Test
	public void deviceAndAppInfo() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("tribalhero", EMUtil.getAppKey(ctx));
		// The prefix and index form the resource name "achieve_3"; an unknown name gives 0.
		assertEquals(R.drawable.achieve_3, EMUtil.getResIDByName(ctx, "achieve_", 3, "drawable"));
		assertEquals(0, EMUtil.getResIDByName(ctx, "achieve_", 99, "drawable"));

		LocalDate today = LocalDate.now();
		for (LocalDate d : new LocalDate[] {LocalDate.of(today.getYear() - 1, 12, 31), LocalDate.of(2020, 2, 29),
				today.minusDays(1), today}) {
			// The count is today minus the given date, checked across a year end, a leap day,
			// yesterday and today.
			assertEquals(d.toString(), ChronoUnit.DAYS.between(d, today), EMUtil.getDaysBetween(d.toString()));
		}
		// A date 400 days ahead gives a negative count.
		assertEquals(-400, EMUtil.getDaysBetween(today.plusDays(400).toString()));

		// no Android ID and no IMEI (as on this host): a random id, the same on each call
		String id = EMUtil.getUDID(ctx);
		// The id parses as a UUID and a second call returns the same value.
		assertEquals(id, UUID.fromString(EMUtil.getUDID(ctx)).toString());
		assertNull(EMUtil.getUserName(ctx));
		String imei = "860000000000001", serial = "89860000000000000001", aid = "a1b2c3d4e5f60708";
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setDeviceId(imei);
		shadowOf(ctx.getSystemService(TelephonyManager.class)).setSimSerialNumber(serial);
		assertEquals(imei, EMUtil.getUserName(ctx));
		String byImei = UUID.nameUUIDFromBytes(imei.getBytes(UTF_8)).toString();
		// Once an IMEI exists, the id is the name-based UUID of its UTF-8 bytes.
		assertEquals(byImei, EMUtil.getUDID(ctx));
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// With this particular Android ID stored, the IMEI-based result is kept.
		assertEquals(byImei, EMUtil.getUDID(ctx));
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, aid);
		// Any other Android ID takes precedence over the IMEI.
		assertEquals(UUID.nameUUIDFromBytes(aid.getBytes(UTF_8)).toString(), EMUtil.getUDID(ctx));
		assertEquals(EMUtil.getUDID(ctx), EMUtil.getUDID(ctx));

		// getDeviceID: Android ID hash high, IMEI hash and SIM serial hash low
		UUID dev = UUID.fromString(EMUtil.getDeviceID(ctx));
		assertEquals(aid.hashCode(), dev.getMostSignificantBits());
		// The IMEI hash fills the upper 32 bits of the low half; the SIM serial hash, widened to
		// long, is ORed in.
		assertEquals(((long) imei.hashCode() << 32) | serial.hashCode(), dev.getLeastSignificantBits());
		assertEquals(dev.toString(), EMUtil.getDeviceID(ctx));
	}
}
