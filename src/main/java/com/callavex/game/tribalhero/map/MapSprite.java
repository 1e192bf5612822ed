/*
 * Stretches the activity's background bitmap to fill the screen. The constructor builds a scale
 * matrix once from bmpBg's size, and drawMap reuses it on every draw.
 */
package com.callavex.game.tribalhero.map;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.utils.Tools;

public class MapSprite {
	public float fX = 0.0f;
	public float fY = 0.0f;
	private GameActivity act;
	private Matrix matrix;

	public MapSprite(GameActivity act) {
		this.act = act;
		matrix = new Matrix();
		int W = this.act.bmpBg.getWidth();
		int H = this.act.bmpBg.getHeight();
		// The scale is non-uniform, e.g. an 800x480 bitmap on a 1280x720 screen gives 1.6 and 1.5.
		// The float cast avoids integer division.
		matrix.setScale((float)Tools.iScreen_Width / W, (float)Tools.iScreen_Height / H);
	}

	public void drawMap(Canvas canvas) {
		canvas.drawBitmap(act.bmpBg, matrix, null);
	}
}
