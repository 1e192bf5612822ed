/*
 * Callback that hands over the list of reward items obtained at once.
 */
package cn.solrelin.reward;

import java.util.ArrayList;

public interface OnGetRewardListener {
	public void onGetReward(ArrayList<RewardItem> arrReward);
}
