/*
 * Shows a loading layout and, 500 ms after each resume, starts the next screen chosen by boolean
 * extras on its own intent, then finishes. The first matching flag wins, in the order
 * gameactivity, beforegameactivity, levelactivity, sceneactivity. The level and scene values it
 * needs are copied from its intent, and with no flag set it just finishes. Back and search are
 * swallowed while it waits.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.callavex.game.tribalhero.R;

public class TempActivity extends Activity {

	private final int MSG_GOTO_GAME = 5000;//延迟跳转消息

	public TempActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queued on every resume and removed in onPause, so at most one jump is pending while the
		// screen is in front.
		mHandler.sendEmptyMessageDelayed(MSG_GOTO_GAME, 500);
	}

	@Override
	protected void onPause() {
		// The pending jump is dropped here; the next resume queues it again.
		mHandler.removeMessages(MSG_GOTO_GAME);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes search and back, so the user cannot leave the loading screen
		// before the jump.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intentGetCur = getIntent();
			// The game and pre-game targets both receive curlevel and curscene, which default to 0
			// when missing.
			if (intentGetCur.getBooleanExtra("gameactivity", false)) {
				int iLevel = TempActivity.this.getIntent().getIntExtra("curlevel", 0);
				int iScene = TempActivity.this.getIntent().getIntExtra("curscene", 0);
				
				Intent mIntent = new Intent(TempActivity.this, GameActivity.class);
				mIntent.putExtra("curlevel", iLevel);
				mIntent.putExtra("curscene", iScene);
				startActivity(mIntent);
				finish();
			} else if (intentGetCur.getBooleanExtra("beforegameactivity", false)) {
				int iLevel = TempActivity.this.getIntent().getIntExtra("curlevel", 0);
				int iScene = TempActivity.this.getIntent().getIntExtra("curscene", 0);
				
				Intent mIntent = new Intent(TempActivity.this, BeforeGameActivity.class);
				mIntent.putExtra("curlevel", iLevel);
				mIntent.putExtra("curscene", iScene);
				startActivity(mIntent);
				finish();
			} else if (intentGetCur.getBooleanExtra("levelactivity", false)) {
				// The level screen uses different keys, "scene" and "activation", each defaulting
				// to 0.
				int iScene = TempActivity.this.getIntent().getIntExtra("scene", 0);
				int iActivation = TempActivity.this.getIntent().getIntExtra(
						"activation", 0);
				// 进入关卡选择界面
				Intent mIntent = new Intent(TempActivity.this, LevelActivity.class);
				mIntent.putExtra("scene", iScene);
				mIntent.putExtra("activation", iActivation);
				startActivity(mIntent);
				finish();
			} else if (intentGetCur.getBooleanExtra("sceneactivity", false)) {//场景选择
				Intent mIntent = new Intent(TempActivity.this, SceneActivity.class);
				startActivity(mIntent);
				finish();
			} else {
				// With no known target flag the screen simply closes.
				finish();
			}
		};
	};
}
