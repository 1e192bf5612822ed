/*
 * Application subclass that keeps game state in two private preference files. Counts and flags go
 * to the first as ints or booleans. Skill levels, hero level and the purchase-in-progress flag
 * live as strings in the second. Indexed values use a key prefix plus the index, and unset keys
 * read as 0. onCreate loads the card values into arrKpian, and savekapian writes the file and the
 * array together so the two stay equal. Every save uses commit, which writes synchronously.
 */
package com.callavex.game.tribalhero.utils;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * 应用类: 保存游戏存档(SharedPreferences)
 */
public class AppGame extends Application {
	private static final String PREF_GAME = "tribalhero";
	private static final String PREF_SEC = "tribalhero_sec";

	// 当前关卡和场景(GameActivity 设置, 怪物强度用)
	public int iCurLevel, iCurScene;
	// 四张卡片: 0 双倍金币, 1 三倍金币, 2 双倍经验, 3 三倍经验; 0 为未购买
	public int[] arrKpian;
	// 怪物编号
	private int iDiguaiID;

	@Override
	public void onCreate() {
		super.onCreate();
		arrKpian = getAllKapian();
	}

	private SharedPreferences pref() {
		return getSharedPreferences(PREF_GAME, MODE_PRIVATE);
	}

	/**
	 * Reads key0 to key(num-1); for example, getInts("achieve_", 29) returns 29 zeros on a fresh
	 * install.
	 */
	private int[] getInts(String key, int num) {
		SharedPreferences p = pref();
		int[] arr = new int[num];
		for (int i = 0; i < num; i++) {
			arr[i] = p.getInt(key + i, 0);
		}
		return arr;
	}

	private void saveInt(String key, int value) {
		pref().edit().putInt(key, value).commit();
	}

	// 金币
	public int getCoin() {
		return pref().getInt("coin", 0);
	}

	public void saveCoin(int coin) {
		saveInt("coin", coin);
	}

	// 已花费金币
	public int getUsedCoin() {
		return pref().getInt("used_coin", 0);
	}

	public void saveUsedCoin(int coin) {
		saveInt("used_coin", coin);
	}

	// 成就 29 个: 0 未完成, 1 可领取, 2 已领取
	public int[] getAchieve() {
		return getInts("achieve_", 29);
	}

	// 状态只升不降
	public void saveAchieve(int id, int state) {
		// For example, a stored 1 with state 0 keeps 1, while state 2 replaces it.
		if (state > pref().getInt("achieve_" + id, 0)) {
			saveInt("achieve_" + id, state);
		}
	}

	// 技能等级, 存为 "a-b-c-d"
	public int[] getAllSkillLv() {
		// For example, "3-0-5-1" gives {3,0,5,1}; fewer than four parts, or a part that is not a
		// number, throws.
		String[] arr = getStringPrefSec("skill_lv", "0-0-0-0").split("-");
		int[] lv = new int[4];
		for (int i = 0; i < lv.length; i++) {
			lv[i] = Integer.valueOf(arr[i]);
		}
		return lv;
	}

	public int getSkillLv(int index) {
		return getAllSkillLv()[index];
	}

	public void saveSkillLv(int index, int lv) {
		// The other three levels are read back first so only one slot changes; index must be 0 to
		// 3.
		int[] arr = getAllSkillLv();
		arr[index] = lv;
		setStringPrefSec("skill_lv", arr[0] + "-" + arr[1] + "-" + arr[2] + "-" + arr[3]);
	}

	// 英雄等级
	public int getHeroLv() {
		// A stored value that is not a number throws NumberFormatException.
		return Integer.valueOf(getStringPrefSec("hero_lv", "0"));
	}

	// 技能解锁: 0 未解锁, 1 已解锁
	public int[] getAllSkillLock() {
		return getInts("skill_lock_", 4);
	}

	public void saveSkillLock(int index, int lock) {
		saveInt("skill_lock_" + index, lock);
	}

	// 三种特殊箭的数量
	public int[] getAllWeaponCount() {
		return getInts("weapon_count_", 3);
	}

	public void saveWeaponCount(int index, int count) {
		saveInt("weapon_count_" + index, count);
	}

	// 特殊箭使用次数
	public int[] getAllUsedWeaponCount() {
		return getInts("used_weapon_", 3);
	}

	public void saveUsedWeaponCount(int index, int count) {
		saveInt("used_weapon_" + index, count);
	}

	// 技能使用次数
	public int[] getAllUsedSkillCount() {
		return getInts("used_skill_", 4);
	}

	public void saveUsedSkillCount(int index, int count) {
		saveInt("used_skill_" + index, count);
	}

	// 已解锁的最远场景和关卡
	public int[] getCurSceneLV() {
		SharedPreferences p = pref();
		// Element 0 is the scene and element 1 the level, both 0 when unset.
		return new int[] { p.getInt("cur_scene", 0), p.getInt("cur_level", 0) };
	}

	public void saveCurSceneLV(int scene, int level) {
		// Both values go in one edit so they are committed together.
		pref().edit().putInt("cur_scene", scene).putInt("cur_level", level).commit();
	}

	// 卡片
	public int[] getAllKapian() {
		return getInts("kapian_", 4);
	}

	public void savekapian(int index, int value) {
		saveInt("kapian_" + index, value);
		// arrKpian must already exist, which onCreate ensures.
		arrKpian[index] = value;
	}

	// 主菜单礼包
	public boolean getGift() {
		return pref().getBoolean("gift", false);
	}

	public void saveGift() {
		pref().edit().putBoolean("gift", true).commit();
	}

	// 音乐开关
	public boolean getMusicFlag() {
		return pref().getBoolean("music", true);
	}

	public void setMusicFlag(boolean flag) {
		pref().edit().putBoolean("music", flag).commit();
		// Also updates SoundManager's static flag so playback checks see the change without
		// reading preferences.
		SoundManager.bMusicFlag = flag;
	}

	// 音效开关
	public boolean getSoundFlag() {
		return pref().getBoolean("sound", true);
	}

	public void setSoundFlag(boolean flag) {
		pref().edit().putBoolean("sound", flag).commit();
		SoundManager.bSoundFlag = flag;
	}

	// 每只怪物一个新编号
	public int getDiguaiID() {
		// Post-increment returns the current number and then advances it, so ids start at 0; the
		// counter lives only in memory.
		return iDiguaiID++;
	}

	// 重要数据
	public String getStringPrefSec(String key, String def) {
		return getSharedPreferences(PREF_SEC, MODE_PRIVATE).getString(key, def);
	}

	public void setStringPrefSec(String key, String value) {
		getSharedPreferences(PREF_SEC, MODE_PRIVATE).edit().putString(key, value).commit();
	}

	// 没有正在进行的购买时为 true
	public boolean doVerification() {
		// False only while the stored string is exactly "true", which PayUtil writes before
		// ordering and resets in its callback.
		return !"true".equals(getStringPrefSec("verification", "false"));
	}
}
