package cn.solrelin.android.pay.common;

public interface OnPayFinishListener {
	// 1 = 支付成功, 其他 = 失败
	public void onPayFinish(int iResult);
}
