/*
 * Pairs a reward type with a count; both are plain ints with no checks.
 */
package cn.solrelin.reward;

public class RewardItem {
	private int type;	// 奖励类型
	private int count;	// 数量

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
