/*
 * Single-method callback that hands an integer result code to its implementer.
 */
package cn.solrelin.android.pay.common;

public interface OnLoginFinishListener {
	public void onLoginFinish(int iResult);
}
