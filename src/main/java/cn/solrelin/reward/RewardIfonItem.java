/*
 * Holds the status code and title parsed from a reward response. RewardActivity gives the listener
 * the reward list only when status equals STATE_PRICIE_OK, and shows the title in every case.
 */
package cn.solrelin.reward;

public class RewardIfonItem {
	public static final int STATE_PRICIE_NO = 0;
	public static final int STATE_PRICIE_OK = 1;

	public static final int STATE_CHOUJIANG_END = 101;// 全部已经领完
	public static final int STATE_CHOUJIANG_YILINGQU = 102;// 已经领取
	public static final int STATE_CHOUJIANG_FEIFAQINGQIU = 103;// 非法请求
	public static final int STATE_CHOUJIANG_NOJIANGLI = 104;// 无奖励
	public static final int STATE_CHOUJIANG_SUCESS = 200;// 领取奖励
	
	private int status;			// 状态   
	//1-领取成功，0-领取失败
	private String sTitle = "";	
	public int getStatus() {
		return status;
	}
	public String getsTitle() {
		return sTitle;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setsTitle(String sTitle) {
		this.sTitle = sTitle;
	}
	
}
