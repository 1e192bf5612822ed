/*
 * Fills this skill's per-level stats by using the level to index 10-entry static tables. Callers
 * must pass 0 to 9, or an ArrayIndexOutOfBoundsException is thrown.
 */
package com.callavex.game.tribalhero.entity;

public class SkillLuoShiInfoEntity {
	public int iLowDem;//最小攻击
	public int iHighDem;//最大攻击
	public int iNeedHeroLv;//所需英雄等级
	public int iColdTime;//冷却时间（秒）
	public int iDuration;//技能持续时间（秒）
	public int iUpdateGold;//升级所需金币
	public int iRange;//作用范围

	public static int[] hero_level = new int[]{
		3, 4, 6, 9, 12, 14, 17, 20, 22, 25 };
	public static int[] high_damage = new int[]{
		300, 400, 500, 800, 1100, 1300, 1600, 2000, 2200, 2500 };
	public static int[] low_damage = new int[]{
		250, 300, 400, 700, 1000, 1200, 1400, 1700, 2000, 2200 };
	public static int[] update_god = new int[]{
		80, 250, 600, 1200, 1700, 2800, 3500, 4800, 6000, 0 };
	/**
	 * @param ilv：技能等级（取值^0~9，依次一一对应）
	 */
	public void setSkillInfoEntity(int ilv)
	{
		this.iNeedHeroLv=hero_level[ilv];
		this.iLowDem=low_damage[ilv];
		this.iHighDem=high_damage[ilv];
		this.iColdTime=30;
		this.iDuration=3;
		// Index 9 gives 0 gold, index 8 gives 6000 and index 0 gives 80. The damage and hero-level
		// rows match SkillDiciInfoEntity and SkillHuoyuInfoEntity.
		this.iUpdateGold=update_god[ilv];
		this.iRange=500;
		
	}
	public SkillLuoShiInfoEntity() {
	}
}
