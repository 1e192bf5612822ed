/*
 * Wraps the Purchase billing SDK behind a lazily created singleton. pay packs the order details
 * into a purchase listener. When bInit is true it orders at once; otherwise it hands that listener
 * to init instead. init reads the app id and channel code from the manifest meta-data and
 * registers them with the SDK before initialising it.
 */
package cn.solrelin.android.pay.mmbilling;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.solrelin.android.pay.common.OnPayFinishListener;

import mm.purchasesdk.Purchase;

public class EMMMBillingManager {
	private static EMMMBillingManager manager = null;

	/**
	 * Read by pay to choose between ordering directly and initialising first.
	 */
	public boolean bInit;

	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static EMMMBillingManager getInstance() {
		if (manager == null)
			manager = new EMMMBillingManager();
		return manager;
	}

	public void init(Context context) {
		// The public form passes a listener built without any order details.
		init(context, new EMOnPurchaseListener());
	}

	// 初始化结束时 listener 的 onInitFinish 会置 bInit, 带订单的 listener 随即下单
	private void init(Context context, EMOnPurchaseListener listener) {
		String MM_APP_ID = null;
		String MM_CHANNEL_CODE = null;
		try {
			Bundle bundle = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			MM_APP_ID = bundle.getString("MM_APP_ID");
			MM_CHANNEL_CODE = bundle.getString("MM_CHANNEL_CODE").substring(2);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// setAppInfo runs before init; an exception from either is printed and swallowed, so
			// the caller sees no error.
			Purchase.getInstance().setAppInfo(MM_CHANNEL_CODE, MM_APP_ID, 1);
			Purchase.getInstance().init(context, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pay(Context context, int iProid, int iUnivalent, String sPayCode,
			String tongjiMsg, OnPayFinishListener payListener) {
		EMOnPurchaseListener listener = new EMOnPurchaseListener(context, iProid,
				iUnivalent, sPayCode, tongjiMsg, payListener);
		if (bInit) {
			try {
				// An exception while ordering is only printed, and payListener is not called from
				// this method.
				Purchase.getInstance().order(context, sPayCode, listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			init(context, listener);
		}
	}
}
