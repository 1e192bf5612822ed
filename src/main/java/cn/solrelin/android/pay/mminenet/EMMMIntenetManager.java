/*
 * Keeps one lazily created manager that sets up a purchase SDK from manifest meta-data and places
 * orders through it. pay stores the order details on the shared instance. If the SDK is already
 * initialized, pay orders at once; otherwise it runs init. The init callback marks the manager
 * ready and reports 8 to the login listener but places no order, so the caller must call pay
 * again. A billing result with order data starts a report thread and signals success.
 */
package cn.solrelin.android.pay.mminenet;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import cn.solrelin.android.pay.common.OnLoginFinishListener;
import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.connec.ConnecThread;
import cn.solrelin.android.pay.util.PayLog;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class EMMMIntenetManager {
	/**
	 * Created on the first getInstance call; later calls return it unchanged and ignore their
	 * context argument.
	 */
	private static EMMMIntenetManager manager = null;

	protected OnPayFinishListener payListener;
	protected Context context;
	protected String payCode;
	protected OnLoginFinishListener logListener;
	protected int univalent;
	protected int proid;
	protected int iPayNum;
	protected boolean bInit;
	/**
	 * Assigned in init; pay orders through it only once bInit has been set by the init callback.
	 */
	public static Purchase purchase;

	protected OnPurchaseListener onPurLis;
	protected String tongjiMsg;

	public static EMMMIntenetManager getInstance(Context context) {
		if (manager == null) {
			manager = new EMMMIntenetManager();
			manager.bInit = false;
			manager.proid = 0;
			manager.univalent = 0;
			manager.payCode = null;
			manager.iPayNum = 0;
			manager.payListener = null;
			manager.logListener = null;
			manager.context = context;
			// One listener serves init and every order. It reads the manager's fields when a
			// callback fires, so it sees the values stored by the most recent pay.
			manager.onPurLis = new OnPurchaseListener() {

				@Override
				public void onAfterApply() {
				}

				@Override
				public void onAfterDownload() {
				}

				@Override
				public void onBeforeApply() {
				}

				@Override
				public void onBeforeDownload() {
				}

				@Override
				public void onBillingFinish(int code, HashMap arg1) {
					// A result without order data reaches no listener.
					if (arg1 != null) {
						new ConnecThread(
								manager.context.getApplicationContext(),
								1003,
								manager.proid, manager.univalent, 1, 1,
								manager.tongjiMsg).start();
						manager.payListener.onPayFinish(1);
					}
				}

				@Override
				public void onInitFinish(int code) {
					// The manager is marked ready whatever the status code, and logListener must
					// already be set by init or pay.
					manager.bInit = true;
					manager.logListener.onLoginFinish(8);
					Log.d("mmint", "Init finish, status code = " + code);
					Log.e("qq",
							"初始化结果：" + Purchase.getReason(code));
				}

				@Override
				public void onQueryFinish(int arg0, HashMap arg1) {
				}

				@Override
				public void onUnsubscribeFinish(int arg0) {
				}

			};
		}
		return manager;
	}

	/**
	 * init stores the login listener on the shared instance before the SDK can call back into it.
	 */
	public void init(Context context, OnLoginFinishListener logListener) {
		manager.logListener = logListener;
		String MM_APP_ID = null;
		String MM_CHANNEL_CODE = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			PayLog.e("context.getPackageName()=="
					+ context.getPackageName());
			MM_APP_ID = bundle.getString("MM_APP_ID");
			MM_CHANNEL_CODE = bundle.getString("MM_CHANNEL_CODE");
			// Drops the first two characters, so a value of "XY0001" becomes "0001".
			MM_CHANNEL_CODE = MM_CHANNEL_CODE.substring(2);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		purchase = Purchase.getInstance();
		try {
			// If the meta-data lookup failed, the channel code and app id are still null here.
			purchase.setAppInfo(MM_CHANNEL_CODE, MM_APP_ID, 1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			// The outcome arrives later through onPurLis.onInitFinish.
			purchase.init(context, onPurLis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pay(Activity context, int proid, int univalent, String payCode,
			int iPayNum, String tongjiMsg, OnPayFinishListener payListener,
			OnLoginFinishListener logListener) {
		manager.proid = proid;
		manager.univalent = univalent;
		manager.payCode = payCode;
		manager.iPayNum = iPayNum;
		manager.payListener = payListener;
		manager.logListener = logListener;
		manager.tongjiMsg = tongjiMsg;
		if (bInit) {
			PayLog.e("bInit==true---==");
			try {
				// The shared listener receives the outcome in onBillingFinish.
				purchase.order(context, payCode, 1, "", false, onPurLis);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			PayLog.e("bInit==false");
			// Only initializes; this pay request is not ordered afterwards.
			init(context, logListener);
		}
	}
}
