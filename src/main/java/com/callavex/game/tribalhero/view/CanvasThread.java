/*
 * Fixed-rate game loop: each pass locks the surface, runs logic then draw on the game view, posts
 * the canvas and sleeps out the rest of the 50 ms frame. Clearing bThreadFlag ends the loop after
 * the current pass.
 */
package com.callavex.game.tribalhero.view;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * 游戏主循环: 每秒 20 次逻辑和绘制
 */
public class CanvasThread extends Thread {
	private static final int FRAME_TIME = 50;

	public volatile boolean bThreadFlag;
	private SurfaceHolder holder;
	private GameViewCanvas gameView;

	public CanvasThread(SurfaceHolder holder, GameViewCanvas gameView) {
		this.holder = holder;
		this.gameView = gameView;
		bThreadFlag = true;
	}

	@Override
	public void run() {
		while (bThreadFlag) {
			long lStart = System.currentTimeMillis();
			Canvas canvas = holder.lockCanvas();
			// lockCanvas gives null when the surface is not ready; that pass then skips logic as
			// well as drawing.
			if (canvas != null) {
				try {
					gameView.logic();
					gameView.draw(canvas);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// For example, a 30 ms pass sleeps 20 ms, and a pass over 50 ms starts the next one at
			// once.
			long lWait = FRAME_TIME - (System.currentTimeMillis() - lStart);
			if (lWait > 0) {
				try {
					Thread.sleep(lWait);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
