/*
 * Static logging helpers under one fixed tag: e always writes an error log, while v writes a
 * verbose log only when the app's "debug" meta-data flag allows it.
 */
package cn.solrelin.android.pay.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class PayLog {
	public final static String TAG = "SOLRELIN_PAY";
	
	public static void e(String msg) {
		Log.e(TAG, msg);
	}
	
	public static void v(Context context, String msg) {
		boolean bDebug = true;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// A missing key yields false and suppresses output, while a failed package lookup
			// leaves bDebug true.
			bDebug = bundle.getBoolean("debug");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(bDebug){
			Log.v(TAG, msg);
		}
	}
}
