/*
 * Reports one purchase to a statistics server on its own thread. The constructor only stores the
 * context and the figures. run fills the query template with the app key, device id, package name
 * and those figures, then passes the URL to EMUtil.connect. Call start, not run, to keep the
 * request off the caller's thread.
 */
package cn.solrelin.android.pay.connec;

import android.content.Context;
import android.net.Uri;

import cn.solrelin.util.EMUtil;

/**
 * 统计: 把一次购买报给统计服务器
 */
public class ConnecThread extends Thread {
	private static final String URL_TONGJI = "http://stats.update-service.example/tongji/pay.php?appkey=%s&device=%s&package=%s&type=%d&proid=%d&univalent=%d&num=%d&status=%d&msg=%s";

	private Context mContext;
	private int iType;
	private int iProid;
	private int iUnivalent;
	private int iNum;
	private int iStatus;
	private String sMsg;

	public ConnecThread(Context context, int iType, int iProid, int iUnivalent,
			int iNum, int iStatus, String sMsg) {
		this.mContext = context;
		this.iType = iType;
		this.iProid = iProid;
		this.iUnivalent = iUnivalent;
		this.iNum = iNum;
		this.iStatus = iStatus;
		this.sMsg = sMsg;
	}

	@Override
	public void run() {
		// Only the app key, device id and message are URI-encoded; the package name and the
		// integers go in as they are, in template order.
		EMUtil.connect(String.format(URL_TONGJI, Uri.encode(EMUtil.getAppKey(mContext)),
				Uri.encode(EMUtil.getDeviceID(mContext)), mContext.getPackageName(), iType,
				iProid, iUnivalent, iNum, iStatus, Uri.encode(sMsg)));
	}
}
