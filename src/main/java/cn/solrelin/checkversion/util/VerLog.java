/*
 * Writes verbose logs under one fixed tag. The two-argument form logs only when its first argument
 * equals "/debug/".
 */
package cn.solrelin.checkversion.util;

import android.util.Log;

public class VerLog {
	public final static String LOG_TAG = "VENDOR_VERSION";
	
	public static void v(String sLog){
		Log.v(LOG_TAG, sLog);
	}
	
	public static void v(String sTAG, String sLog){
		if(sTAG.equals("/debug/")){
			Log.v(LOG_TAG, sLog);
		}
	}
}
