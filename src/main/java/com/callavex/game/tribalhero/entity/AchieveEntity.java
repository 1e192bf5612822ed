/*
 * Holds one achievement's name, description, condition value, coin reward and image id, all set by
 * the constructor and read through public fields.
 */
package com.callavex.game.tribalhero.entity;

public class AchieveEntity {
	public String sAchieveName;//成就名
	public String sAchieveInfo;//成就描述
	public int iAchieveState;//达成条件
	public int iAchieveCoin;//奖励
	public int iImgId;
	public AchieveEntity(String sAchieveName,String sAchieveInfo,int iAchieveState,int iAchieveCoin,int iImgId)
	{
		this.sAchieveName=sAchieveName;
		this.sAchieveInfo=sAchieveInfo;
		this.iAchieveState=iAchieveState;
		this.iAchieveCoin=iAchieveCoin;
		this.iImgId=iImgId;
		
	}
}
