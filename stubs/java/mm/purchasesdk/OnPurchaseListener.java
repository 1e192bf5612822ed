// Stand-in for the China Mobile MM billing SDK's listener interface (mm.purchasesdk.OnPurchaseListener):
// the eight callbacks the billing service answers through.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
	// keys of the order data handed to onBillingFinish
	public static final String ORDERID = "OrderId";
	public static final String PAYCODE = "Paycode";
	public static final String TRADEID = "TradeID";

	public void onInitFinish(int code);

	public void onBillingFinish(int code, HashMap arg1);

	public void onQueryFinish(int code, HashMap arg1);

	public void onUnsubscribeFinish(int code);

	public void onBeforeApply();

	public void onAfterApply();

	public void onBeforeDownload();

	public void onAfterDownload();
}
