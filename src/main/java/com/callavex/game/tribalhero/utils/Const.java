package com.callavex.game.tribalhero.utils;

import java.util.Random;

/**
 * 游戏常量
 */
public class Const {
	// 游戏状态: 8000 进行中, 8002 加载中, 8003 结束, 8005 显示帮助, 9000 重玩, 9001 回到场景, 9002 下一关
	public static int GAME_STATE;

	public static final Random RANDOM = new Random();

	// 15种怪物各状态的帧数(0 行走, 1 攻击, 2 死亡), 与 assets/monster_N.json 一致
	public static final int[] MONSTER_PICMAX_RUN = { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };
	public static final int[] MONSTER_PICMAX_ATTACT = { 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6 };
	public static final int[] MONSTER_PICMAX_DEAD = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
}
