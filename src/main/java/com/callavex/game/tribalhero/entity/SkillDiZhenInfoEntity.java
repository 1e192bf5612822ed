/*
 * Loads one level of this skill from static tables of 10 entries, indices 0 to 9. Cooldown 30,
 * duration 3 and range 500 are constants that ignore the level.
 */
package com.callavex.game.tribalhero.entity;

public class SkillDiZhenInfoEntity {
	public int iLowDem;//最小攻击
	public int iHighDem;//最大攻击
	public int iNeedHeroLv;//所需英雄等级
	public int iColdTime;//冷却时间（秒）
	public int iDuration;//技能持续时间（秒）
	public int iUpdateGold;//升级所需金币
	public int iRange;//作用范围

	public static int[] hero_level = new int[] { 2, 4, 7, 10, 13, 15, 18,
			20, 23, 25 };
	public static int[] high_damage = new int[]{
		120, 180, 250, 350, 450, 650, 700, 900, 950, 1100 };
	public static int[] low_damage = new int[]{
		100, 130, 200, 300, 400, 550, 650, 800, 900, 1000 };
	/**
	 * The entry at index 9 is 0. For example, index 0 needs hero level 2, deals 100 to 120 damage
	 * and costs 80 gold to upgrade.
	 */
	public static int[] update_god = new int[]{
		80, 250, 600, 1200, 1700, 2800, 3500, 4800, 6000, 0 };
	/**
	 * @param ilv：技能等级（取值^0~9，依次一一对应）
	 */
	public void setSkillEntity(int ilv)
	{
		this.iNeedHeroLv=hero_level[ilv];
		this.iLowDem=low_damage[ilv];
		this.iHighDem=high_damage[ilv];
		this.iColdTime=30;
		this.iDuration=3;
		this.iUpdateGold=update_god[ilv];
		this.iRange=500;
		
	}
	public SkillDiZhenInfoEntity() {
	}
}
