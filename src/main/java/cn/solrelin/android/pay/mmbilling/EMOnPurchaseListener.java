/*
 * Connects a purchase SDK's callbacks to the app's pay listener for one product. When SDK
 * initialization finishes, it places the order for the stored pay code. When billing finishes, it
 * reports the result: with order data it starts a background report thread carrying the product
 * id, unit price and statistics message, then signals success. The no-arg constructor leaves the
 * context null, so onInitFinish places no order.
 */
package cn.solrelin.android.pay.mmbilling;

import android.content.Context;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.connec.ConnecThread;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class EMOnPurchaseListener implements OnPurchaseListener {

	public EMOnPurchaseListener() {
	}

	public EMOnPurchaseListener(Context mContext, int iProid, int iUnivalent,
			String sPayCode, String tongjiMsg, OnPayFinishListener payListener) {
		this.mContext = mContext;
		this.sPayCode = sPayCode;
		this.iProid = iProid;
		this.iUnivalent = iUnivalent;
		this.payListener = payListener;
		this.tongjiMsg = tongjiMsg;
	}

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
		if (arg1 == null) {// 没有订单数据: 未付费
			payListener.onPayFinish(0);
			return;
		}
		// The report runs on its own thread, so this callback returns without waiting for it.
		new ConnecThread(mContext,
				1003, iProid,
				iUnivalent, 1, 1, tongjiMsg).start();
		// Success is signalled as soon as the thread is started, not when the report completes.
		payListener.onPayFinish(1);
	}

	@Override
	public void onInitFinish(int code) {
		// Only status 100 marks the shared billing manager as initialized, yet the order below is
		// tried for any status.
		if (code == 100)
			EMMMBillingManager.getInstance().bInit = true;

		if (mContext != null)
			try {
				// Passing this listener routes the billing result back to onBillingFinish.
				Purchase.getInstance().order(mContext, sPayCode, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onQueryFinish(int arg0, HashMap arg1) {
	}

	@Override
	public void onUnsubscribeFinish(int arg0) {
	}

	private String tongjiMsg;
	private int iProid;
	private int iUnivalent;
	private String sPayCode;
	private Context mContext;
	private OnPayFinishListener payListener;
}
