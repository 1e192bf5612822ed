/*
 * Stores a sprite frame's source rectangle, its sprite position and its picture size, all set by
 * the constructor.
 */
package com.callavex.game.tribalhero.entity;

/**
 * 精灵帧区域的截取坐标信息
 */
public class SpritePosInfo
{
	public int frameX;
	public int frameY;
	public int frameW;
	public int frameH;
	public int sprX;
	public int sprY;
	public int picH;
	public int picW;

	
	public SpritePosInfo(int A_frameX,int A_frameY,int A_frameW,int A_frameH,int A_sprX,int A_sprY,int A_picW,int A_picH)
	{
		frameX=A_frameX;
		frameY=A_frameY;
		frameW=A_frameW;
		frameH=A_frameH;
		sprX=A_sprX;
		sprY=A_sprY;
		// The constructor takes picture width before height, which differs from the order the
		// fields are declared.
		picH=A_picH;
		picW=A_picW;
	}
}
