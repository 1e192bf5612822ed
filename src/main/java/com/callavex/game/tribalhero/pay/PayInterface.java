/*
 * Callback pair that reports whether payment for the given item ID succeeded or failed.
 */
package com.callavex.game.tribalhero.pay;

public interface PayInterface {

	public void paySuccess(int itemID);
	
	public void payFailed(int itemID);
}
