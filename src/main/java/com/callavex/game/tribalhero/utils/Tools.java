/*
 * Static values shared between screens and the game loop, plus a helper that turns a TextView's
 * text into an outline.
 */
package com.callavex.game.tribalhero.utils;

import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * 界面与游戏共用的静态数据
 */
public class Tools {
	// 屏幕高度 / 320
	public static float DENSITY_LOCAL;
	// 系统屏幕密度
	public static float fDensity;
	// 怪物停下攻击的X坐标
	public static float iEndX;
	public static int iScreen_Width, iScreen_Height;
	// 技能图标左边和下边的间隔(乘以 DENSITY_LOCAL)
	public static int iLeftSpace = 5;
	public static int iBottonSpace = 5;
	// 技能最高等级(0..9)
	public static int iSkillMaxLv = 10;
	// 三种特殊箭的数量
	public static int[] iWeaponCounts;
	public static Paint mPaint;
	public static boolean bPaused;
	public static boolean bPausePressed;

	/**
	 * 文字描边
	 */
	public static void miaobian(TextView tv, float width) {
		// This changes the view's own paint, so all of its text draws as outline strokes of that
		// width.
		TextPaint paint = tv.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
	}
}
