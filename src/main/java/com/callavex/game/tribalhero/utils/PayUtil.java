/*
 * Confirms a purchase in a dialog, then orders it through EMMMBillingManager and reports the
 * outcome to the calling Activity, which must implement PayInterface. The name and price come from
 * two string arrays indexed by the item id. A stored "verification" flag marks the purchase as
 * running until billing answers.
 */
package com.callavex.game.tribalhero.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.solrelin.android.pay.common.OnPayFinishListener;
import cn.solrelin.android.pay.mmbilling.EMMMBillingManager;

import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.pay.PayInterface;

/**
 * 计费: 0 激活, 1~3 弓箭, 4~8 礼包, 9 复活, 10~13 卡片, 14 主界面礼包
 */
public class PayUtil {
	// 计费代码 = 前缀 + 两位计费点序号(支付id + 1)
	private static final String PAYCODE_HEAD = "300008845600";

	public static void showPayDialog(final Activity act, final int id) {
		// id indexes both arrays, so they must stay aligned and hold at least id+1 entries.
		final String sName = act.getResources().getStringArray(R.array.daoju)[id];
		final String sPrice = act.getResources().getStringArray(R.array.shopitemprice)[id];
		// Not cancelable, so the back key cannot close it; Cancel reports payFailed.
		new AlertDialog.Builder(act)
				.setTitle(sName)
				.setMessage("价格: " + sPrice + "元")
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						pay(act, id, sName, sPrice);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((PayInterface) act).payFailed(id);
					}
				}).show();
	}

	private static void pay(final Activity act, final int id, String sName, String sPrice) {
		final AppGame app = (AppGame) act.getApplication();
		// Set before ordering so that AppGame.doVerification returns false in the meantime. In the
		// call below, a price of "2" becomes 200 cents, and id 14 gives pay code suffix 15 through
		// %02d of id+1.
		app.setStringPrefSec("verification", "true");// 支付进行中
		// 单价以分计
		EMMMBillingManager.getInstance().pay(act, id, Math.round(Float.parseFloat(sPrice) * 100),
				String.format("%s%02d", PAYCODE_HEAD, id + 1), sName,
				new OnPayFinishListener() {
					@Override
					public void onPayFinish(final int iResult) {
						// The outcome is handled on the UI thread, so the flag reset and the
						// PayInterface callbacks run there.
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								app.setStringPrefSec("verification", "false");
								// Only result 1 counts as paid; any other code is a failure.
								if (iResult == 1)
									((PayInterface) act).paySuccess(id);
								else
									((PayInterface) act).payFailed(id);
							}
						});
					}
				});
	}
}
