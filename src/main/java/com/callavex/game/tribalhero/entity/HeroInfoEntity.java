/*
 * Sets a hero's stats for one level by reading the same index from parallel static tables. Callers
 * must call setHeroInfo after the no-arg constructor, because the fields stay zero until then.
 */
package com.callavex.game.tribalhero.entity;

public class HeroInfoEntity {
	public int iLv;//等级
	public int iLowDem;//最小伤害
	public int iHighDem;//最大伤害
	public int iAttactSpeed;//攻击速度
	public int iHP;//血量
	public int iUpEXP;//升级所需经验
	/**
	 * Each table holds 30 entries, matching levels 0 to 29; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] hit_points = new int[] { 1200, 1600, 2500, 3200, 3850,
			4540, 5230, 5920, 6610, 7300, 7990, 8680, 9370, 10060, 10750,
			11440, 12130, 12820, 13510, 14200, 14890, 15580, 16270, 16960,
			17650, 18340, 19030, 19720, 20410, 21100 };

	public static int[] low_damage = new int[]{
		250, 300, 330, 370, 430, 500, 550, 620, 720, 820, 1000, 1150, 1200,
		1314, 1400, 1486, 1572, 1658, 1744, 1830, 1916, 2002, 2088, 2174, 2260,
		2346, 2432, 2518, 2604, 2690 };
	public static int[] high_damage = new int[]{
		280, 330, 370, 420, 470, 550, 620, 660, 750, 850, 1088, 1176, 1265,
		1353, 1442, 1531, 1619, 1708, 1796, 1885, 1973, 2062, 2151, 2239, 2328,
		2416, 2505, 2594, 2682, 2771 };
	public static int[] update_exp = new int[]{
		350, 410, 600, 1000, 1360, 1860, 2580, 3120, 3780, 4500, 5280, 6180,
		7200, 8340, 9600, 10980, 12540, 14160, 15960, 17940, 20040, 22320,
		24720, 27360, 30180, 33120, 35452, 38070, 40687, 43305 };

	
	/**
	 * @param ilv为英雄初始化级别，按设定运行即可，未增加逻辑更改（ilv取值^0~29）
	 */
	public void setHeroInfo(int ilv)
	{
		// Example: ilv 0 gives HP 1200, damage 250 to 280 and 350 experience needed for the next
		// level.
		this.iLv=ilv;
		this.iHP=hit_points[ilv];
		this.iLowDem=low_damage[ilv];
		this.iHighDem=high_damage[ilv];
		// Attack speed is a constant and does not change with level.
		this.iAttactSpeed=10;
		this.iUpEXP=update_exp[ilv];
	}
	public HeroInfoEntity() {
		
		
	}
}
