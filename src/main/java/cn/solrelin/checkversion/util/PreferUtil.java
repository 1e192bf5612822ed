/*
 * Reads and writes string and boolean values in one private shared-preferences file named
 * checkVersion. Callers pass a key, and the tag constants declared here are available as keys.
 */
package cn.solrelin.checkversion.util;

import android.content.Context;

public class PreferUtil {
	private final static String PREFER_FILE = "checkVersion";
	public final static String PREFER_TAG_SINFO = "sInfo";
	public final static String PREFER_TAG_BNORMAL = "bNormal";
	
	public static void saveStrValue(Context context, String sTag, String sValue){
		// commit() writes synchronously before returning. Mode 0 is private to the app.
		context.getSharedPreferences(PREFER_FILE, 0).edit().putString(sTag, sValue).commit();
	}
	
	public static void saveBoolValue(Context context, String sTag, boolean bValue){
		context.getSharedPreferences(PREFER_FILE, 0).edit().putBoolean(sTag, bValue).commit();
	}
	
	public static boolean getBoolValue(Context context, String sTag){
		// A key that was never saved reads as true.
		return context.getSharedPreferences(PREFER_FILE, 0).getBoolean(sTag, true);
	}

	public static String getStrValue(Context context, String sTag){
		// A key that was never saved reads as an empty string.
		return context.getSharedPreferences(PREFER_FILE, 0).getString(sTag, "");
	}
	
}
