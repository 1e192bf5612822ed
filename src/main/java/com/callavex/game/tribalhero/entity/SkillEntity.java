/*
 * Holds a skill's display name, introduction text, level, upgrade price, lock flag and required
 * hero level. The constructor sets them, and afterwards they change only through the setters.
 */
package com.callavex.game.tribalhero.entity;

public class SkillEntity {
	private String name;//技能名字
	private String introduce;//技能介绍
	private int lv;//等级
	private int price;//升级价格
	/**
	 * An int flag exposed as getLock and setLock; the class puts no range on it.
	 */
	private int iLock;//是否锁
	private int iNeedHeroLV;

	public SkillEntity(String name, String introduce, int lv, int price,
			int iLock,int iNeedHeroLV) {
		this.name = name;
		this.introduce = introduce;
		this.lv = lv;
		this.price = price;
		this.iLock = iLock;
		this.iNeedHeroLV=iNeedHeroLV;
	}

	public String getIntroduce() {
		return introduce;
	}

	public int getLock() {
		return iLock;
	}

	public int getLv() {
		return lv;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}

	public int getiNeedHeroLV() {
		return iNeedHeroLV;
	}

	public void setIntroduce(String introduce) {
		this.introduce = introduce;
	}

	public void setLock(int iLock) {
		this.iLock = iLock;
	}

	/**
	 * Stores any value as given; nothing here checks it against iNeedHeroLV or price.
	 */
	public void setLv(int lv) {
		this.lv = lv;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public void setiNeedHeroLV(int iNeedHeroLV) {
		this.iNeedHeroLV = iNeedHeroLV;
	}

	

	

}
