/*
 * Fills an enemy's stats from parallel static tables indexed by level. setEnemyInfoEntity copies
 * one index's row into the public fields and then rescales the speed values.
 */
package com.callavex.game.tribalhero.entity;

public class EnemyInfoEntity {
	public int iMoveSpeed;//移动速度
	public int iAttactSpeed;//攻击速度
	public int iHp;//血量
	public int iLowDem;//最小伤害
	public int iHighDem;//最大伤害
	public int exp;//经验奖励
	public int gold;//金币奖励
	/**
	 * Every table has 15 entries, so valid levels are 0 to 14. The tables are static and public,
	 * so every instance reads the same arrays.
	 */
	public static int[] movement_speed = new int[] {
		140, 140, 140, 170, 130, 160, 150, 180, 180, 100, 110, 120, 100, 100,
		120 };
	public static int[] hit_points = new int[] {
		750, 700, 1000, 1100, 1200, 1100, 1100, 950, 950, 1200, 1200, 1200,
		1500, 1500, 1500 };
	
	public static int[] low_damage = new int[]{
		40, 45, 45, 55, 40, 78, 75, 55, 55, 60, 75, 78, 100, 100, 100 };
	
	public static int[] high_damage = new int[]{
		45, 48, 48, 58, 50, 82, 80, 60, 60, 70, 80, 83, 110, 110, 110};
	
	public static int[] expinf = new int[]{
		13, 20, 25, 30, 50, 70, 100, 100, 120, 120, 150, 190, 300, 300, 300};
	
	public static int[] god = new int[]{
		5, 5, 5, 10, 10, 10, 15, 15, 15, 30, 30, 30, 45, 45, 45};
	public EnemyInfoEntity() {
		
	}
	
	public void setEnemyInfoEntity(int ilv)
	{
		this.iMoveSpeed=movement_speed[ilv];
		this.iHp=hit_points[ilv];
		this.iLowDem=low_damage[ilv];
		this.iHighDem=high_damage[ilv];
		this.exp=expinf[ilv];
		this.gold=god[ilv];
		// Integer division by 40, e.g. level 0 gives 140/40 = 3 and level 9 gives 100/40 = 2.
		this.iMoveSpeed=this.iMoveSpeed/40;
		this.iAttactSpeed=this.iAttactSpeed*20;
	}

}
