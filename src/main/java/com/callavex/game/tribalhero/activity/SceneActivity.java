/*
 * Lets the player pick one of five scenes and opens LevelActivity for it. initView unlocks the
 * buttons whose index is at most the first value of app.getCurSceneLV() and gives them one shared
 * touch listener; locked buttons get only their locked image. A press plays a scale animation, and
 * when it ends it posts TAG_INTENT_TOLEVEL; the handler then starts LevelActivity with the scene
 * index and finishes. The touch listener and the animation callback share bClickable and iGo.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.callavex.game.tribalhero.MainActivity;
import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

public class SceneActivity extends Activity {
	private AppGame app;
	private Button[] btn_scene;
	private TextView[] tvSceneBian;
	private TextView tvSceneTopBian, tvSceneTop;

	private final int TAG_INTENT_TOLEVEL = 2000;
	/**
	 * iGo holds the scene index to open and is -1 until the first press. bClickable controls
	 * whether a new press is accepted.
	 */
	private int iGo;
	private boolean bClickable;

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1000:
					SoundManager.getInstance().playBgSound(SceneActivity.this, 6);
					break;
				case TAG_INTENT_TOLEVEL:
					Intent mIntent = new Intent(SceneActivity.this, LevelActivity.class);
					mIntent.putExtra("scene", msg.arg1);
					startActivity(mIntent);
					finish();
					break;
			}
		};
	};

	private void initView() {
		int[] arrCurLevels = app.getCurSceneLV();
		int[] sceneNO = new int[] { R.drawable.btn_scene_0_1, R.drawable.btn_scene_1_1, R.drawable.btn_scene_2_1, R.drawable.btn_scene_3_1,
				R.drawable.btn_scene_4_1 };
		int[] tvbianTV = new int[] { R.id.tv_scene_1_bian, R.id.tv_scene_2_bian, R.id.tv_scene_3_bian, R.id.tv_scene_4_bian, R.id.tv_scene_5_bian };
		Resources mResources = getResources();
		btn_scene = new Button[5];
		tvSceneBian = new TextView[5];
		for (int i = 0; i < btn_scene.length; i++) {
			tvSceneBian[i] = (TextView) findViewById(tvbianTV[i]);
			Tools.miaobian(tvSceneBian[i], 3.0f);
			// Buttons are looked up by name, btn_scene_1 to btn_scene_5, and the tag keeps the
			// 0-based index.
			int ID = mResources.getIdentifier(String.format("btn_scene_%01d", (i + 1)), "id", getPackageName());
			btn_scene[i] = (Button) findViewById(ID);
			// Indices up to arrCurLevels[0] are playable, so 1 unlocks the first two. The others
			// get no listener and do nothing when touched.
			if (i <= arrCurLevels[0]) {
				btn_scene[i].setTag(i);
				btn_scene[i].setOnTouchListener(ontouch);
				btn_scene[i].setVisibility(View.VISIBLE);
			} else {
				btn_scene[i].setBackgroundResource(sceneNO[i]);
			}
		}
		tvSceneTopBian = (TextView) findViewById(R.id.tv_scene_top_bian);
		tvSceneTop = (TextView) findViewById(R.id.tv_scene_top);
		Tools.miaobian(tvSceneTopBian, 3.0f);
		// The title text gets a vertical gradient over its first 20 pixels, and the end color
		// holds below that.
		LinearGradient linearGradient = new LinearGradient(0, 0, 0, 20, getResources().getColor(R.color.hero_level_1), getResources().getColor(R.color.hero_level_2), Shader.TileMode.CLAMP);
		tvSceneTop.getPaint().setShader(linearGradient);
	}

	private View.OnTouchListener ontouch = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the button's own touch handling run as well.
			int iTag = (Integer) v.getTag();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Because iGo is set to the tag here, the animation's end always sends the open
				// message and never re-enables presses.
				if (bClickable) {
					iGo = iTag;
					Animation mAnimation = AnimationUtils.loadAnimation(SceneActivity.this, R.anim.alpha_scale);
					mAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (iGo != -1) {
								Message msg = mHandler.obtainMessage();
								msg.what = TAG_INTENT_TOLEVEL;
								msg.arg1 = iGo;
								mHandler.sendMessage(msg);
								
							}else {
								bClickable = true;
							}
						}
					});
					btn_scene[iTag].startAnimation(mAnimation);
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A release inside the button locks out later presses. The touch point is relative
				// to the button and is compared with the size of its visible rectangle.
				Rect mRect = new Rect();
				btn_scene[iTag].getGlobalVisibleRect(mRect);
				float x = event.getX();
				float y = event.getY();
				if (x > 0 && x < (mRect.width()) && y < (mRect.height()) && y > 0) {
					if (bClickable) {
						bClickable = false;
						iGo = iTag;
					}
				}
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scene);
		app = (AppGame) getApplication();
		initView();
		bClickable = true;
		iGo = -1;
	}
	
	@Override
	protected void onDestroy() {
		//释放
		btn_scene = null;
		tvSceneBian = null;
		tvSceneTop = null;
		tvSceneTopBian = null;
		app = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainActivity with the backmian extra and finishes this screen, and the key is
		// still passed on to the default handling.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("backmian", true);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		SoundManager.getInstance().pauseBgSound(6);
		super.onPause();
	}

	@Override
	protected void onResume() {
		SoundManager.getInstance().playBgSound(this, 6);
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// When the window gains focus, sound 6 is replayed after 100 ms through the handler; when
		// it loses focus, the sound is paused.
		if (hasFocus) {
			mHandler.sendEmptyMessageDelayed(1000, 100);
		} else {
			SoundManager.getInstance().pauseBgSound(6);
		}
	}
}
