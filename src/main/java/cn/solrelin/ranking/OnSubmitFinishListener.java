/*
 * Callback that reports whether a submission succeeded as one boolean.
 */
package cn.solrelin.ranking;

public interface OnSubmitFinishListener {
	public void onSubmitFinish(boolean bSuccess);
}
