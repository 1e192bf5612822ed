/*
 * Groups device and app helpers: a network check, an HTTP reachability probe, a manifest meta-data
 * lookup, a day count between a date string and today, resource lookup by prefixed name, and
 * device identifiers built from the Android ID, the telephony device ID and the SIM serial. The
 * only shared state is RANDOM_UDID, a UUID drawn once when the class loads, which getUDID falls
 * back to.
 */
package cn.solrelin.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * 工具包
 * 
 */
public class EMUtil {

	/**
	 * 获取当前网络状态
	 * 
	 * @param ctx
	 * @return
	 */
	public static boolean checkConnected(Context ctx) {
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that case counts as not
		// connected.
		NetworkInfo info = conMgr.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		}
		return false;
	}

	public static boolean connect(String url) {

		URL ul;
		try {
			// Only an HTTP 200 response counts as success. Any other status code, a malformed URL
			// or an I/O error returns false.
			ul = new URL(url);
			HttpURLConnection httpConnection = (HttpURLConnection) ul
					.openConnection();

			httpConnection.connect();

			int iCode = httpConnection.getResponseCode();
			httpConnection.disconnect();
			if (iCode == HttpURLConnection.HTTP_OK) {
				return true;
			} else {
				return false;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * 获取appkey
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAppKey(Context ctx) {
		try {
			// Reads the string stored under "appKey" in the application's manifest meta-data.
			// getString returns null when that key is absent.
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
					ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			return bundle.getString("appKey");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取指定日期与当前日期之间相隔的天数
	 * 
	 * @param startDate
	 *            起始日期
	 * @return 天数
	 */
	public static int getDaysBetween(String startDate) {
		// The date must be in yyyy-MM-dd form and is parsed in the default time zone. Only the day
		// of year and the year are compared below, so the time of day does not matter.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date start = null;
		try {
			start = df.parse(startDate);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Calendar startDateCal = Calendar.getInstance();
		Calendar endDateCal = Calendar.getInstance();
		startDateCal.setTime(start);
		// flag restores the sign after the swap, so a start date in the future gives a negative
		// count.
		int flag = 1;
		// 恒保持startDateCal时间早于endDateCal
		if (startDateCal.after(endDateCal)) {
			Calendar temp = startDateCal;
			startDateCal = endDateCal;
			endDateCal = temp;
			flag = -1;
		}

		// 获取两个日期所相隔的天数
		int days = endDateCal.get(Calendar.DAY_OF_YEAR)
				- startDateCal.get(Calendar.DAY_OF_YEAR);
		int year = endDateCal.get(Calendar.YEAR);
		// 如果时间不在同一年份
		if (startDateCal.get(Calendar.YEAR) != year) {
			// Across years, the day-of-year difference is corrected by adding the full length of
			// each year from the earlier year up to the later one. For example, a start on day 364
			// of a 365-day year and an end on day 2 of the next year give 2 - 364 = -362, plus
			// 365, which is 3.
			Calendar tempCal = (Calendar) startDateCal.clone();
			do {
				days += tempCal.getActualMaximum(Calendar.DAY_OF_YEAR);
				tempCal.add(Calendar.YEAR, 1);
			} while (tempCal.get(Calendar.YEAR) != year);
		}
		return days * flag;
	}

	/**
	 * 根据硬件特征码获取设备ID
	 * 
	 * @param cxt
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceID(Context cxt) {
		final TelephonyManager tm = (TelephonyManager) cxt
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取到硬件特征码
		final String tmDevice, tmSerial, androidId;
		// Concatenating with "" turns a null ID into the text "null", so hashCode can always be
		// called.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						cxt.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
		// The UUID's high 64 bits come from the Android ID hash. The low 64 bits combine the
		// device ID hash, shifted into the upper 32 bits, with the SIM serial hash OR-ed in.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}

	/**
	 * 根据名称获取资源的ID
	 * 
	 * @param context
	 *            上下文context
	 * @param resPrefix
	 *            资源前缀
	 * @param pos
	 *            位置
	 * @param defType
	 *            资源类型
	 * @return 如果找到则返回id，否则返回0
	 */
	public static int getResIDByName(Context context, String resPrefix,
			int pos, String defType) {
		// getIdentifier returns 0 when no resource of that type has the name. For example, prefix
		// "icon" with pos 5 looks up "icon5".
		int res = 0;
		res = context.getResources().getIdentifier(
				String.format("%s%d", resPrefix, pos), defType,
				context.getPackageName());
		return res;
	}

	/**
	 * Drawn once when the class is loaded, so every getUDID call in this process that falls back
	 * to it returns the same value.
	 */
	private static final String RANDOM_UDID = UUID.randomUUID().toString();

	/**
	 * 获取设备UUID
	 * 
	 * @param mContext
	 * @return
	 */
	public static String getUDID(Context mContext) {
		// Locks on the Context that is passed in, so concurrent calls with the same Context run
		// one at a time.
		synchronized (mContext) {
			final String androidId = Settings.Secure.getString(
					mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

			// Use the Android ID unless it's broken, in which case fallback on
			// deviceId, unless it's not available, then fallback on a random
			// number
			try {
				String uuid;
				String id;
				// The name-based UUID (MD5) is the same for the same ID on every call; the random
				// fallback is drawn once, so it is the same on every call too.
				if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
					uuid = UUID.nameUUIDFromBytes(
							androidId.getBytes("utf8"))
							.toString();
				} else {
					// Falls back to the telephony device ID when the Android ID is null or equals
					// the excluded constant.
					id = ((TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getDeviceId();
					uuid = (id != null) ? UUID.nameUUIDFromBytes(
							id.getBytes("utf8")).toString() : RANDOM_UDID;
				}
				return uuid;
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw new RuntimeException(e);
			}
		}
	}

	public static String getUserName(Context cxt) {
		final TelephonyManager tm = (TelephonyManager) cxt
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 获取到硬件特征码
		final String tmDevice;
		// Returns the raw telephony device ID, which can be null.
		tmDevice = tm.getDeviceId();
		return tmDevice;
	}
}
