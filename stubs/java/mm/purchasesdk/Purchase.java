// Stand-in for the China Mobile MM billing service (mm.purchasesdk.Purchase). No money moves here:
// init answers onInitFinish(100); every order answers unpaid (a failure code, no order data) unless
// a test sets bTestPaid, which makes it answer paid with order data. Answers come on the main looper.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int BILL_CANCEL_FAIL = 401;

	// Only tests set this
	public static boolean bTestPaid = false;

	private static Purchase purchase;
	private static int iOrder;

	public static Purchase getInstance() {
		if (purchase == null)
			purchase = new Purchase();
		return purchase;
	}

	public void setAppInfo(String appId, String appKey, int type) {
	}

	public void init(Context context, final OnPurchaseListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	public void order(Context context, String paycode, OnPurchaseListener listener) {
		order(context, paycode, 1, "", false, listener);
	}

	public void order(Context context, final String paycode, int count, String userData,
			boolean next, final OnPurchaseListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				if (!bTestPaid) {
					listener.onBillingFinish(BILL_CANCEL_FAIL, null);
					return;
				}
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(OnPurchaseListener.ORDERID, "stand-in-" + (++iOrder));
				map.put(OnPurchaseListener.PAYCODE, paycode);
				map.put(OnPurchaseListener.TRADEID, "trade-" + iOrder);
				listener.onBillingFinish(ORDER_OK, map);
			}
		});
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "init ok";
		case ORDER_OK:
			return "order ok";
		default:
			return "billing failed (" + code + ")";
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
