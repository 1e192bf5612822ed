// Stand-in for the Umeng analytics service (com.umeng.analytics.MobclickAgent): the calls the app makes
// are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	/**
	 * Ignored here, as every call logs; in Umeng's SDK this flag switches its log output.
	 */
	public static void setDebugMode(boolean b) {
		Log.d(TAG, "setDebugMode " + b);
	}

	public static void openActivityDurationTrack(boolean b) {
		Log.d(TAG, "openActivityDurationTrack " + b);
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig");
	}

	public static void onPageStart(String page) {
		Log.d(TAG, "onPageStart " + page);
	}

	public static void onPageEnd(String page) {
		Log.d(TAG, "onPageEnd " + page);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
