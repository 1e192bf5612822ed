/*
 * Shows the level-selection screen for one scene, which is passed in as the "scene" extra, and
 * lays out ten level buttons whose state comes from the progress saved in the application. One
 * click listener handles every button by its integer tag. The hero-info tag opens
 * HeroInfoActivity. A level tag either starts TempActivity with the chosen level and scene or, for
 * the third level of scene 0 without activation, opens an activation dialog. Tag -1 from that
 * dialog starts payment when a network is available, and a successful payment saves activation and
 * goes straight into that gated level. Background sound starts shortly after the window gains
 * focus and pauses when it loses focus.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.pay.PayInterface;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.PayUtil;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

public class LevelActivity extends Activity implements PayInterface
{
	/**
	 * Filled in initView, where button index i gets tag i, so an index, its tag and its level
	 * number all match.
	 */
	private Button[] btn_lv;
	
	private Button btn_heroInfo;
	
	private int iCurScene;
	/**
	 * Holds the tag of the last clicked button, so besides a level index 0..9 it can also be 100
	 * or -1.
	 */
	private int iChooseLv = 0;
	
	/**
	 * The level tags equal the array indexes set by setTag(i) in initView, and 100 stays clear of
	 * both 0..9 and the -1 activation tag.
	 */
	private final int TAG_BTN_HEROINFO = 100;
	private final int TAG_BTN_LV1 = 0;
	private final int TAG_BTN_LV2 = 1;
	private final int TAG_BTN_LV3 = 2;
	private final int TAG_BTN_LV4 = 3;
	private final int TAG_BTN_LV5 = 4;
	private final int TAG_BTN_LV6 = 5;
	private final int TAG_BTN_LV7 = 6;
	private final int TAG_BTN_LV8 = 7;
	private final int TAG_BTN_LV9 = 8;
	private final int TAG_BTN_LV10 = 9;
	
	private Dialog dialog;

	private View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			SoundManager.getInstance().playGameSound(4);
			
			// Locked buttons get no tag and no listener, so every click that reaches here carries
			// an Integer tag.
			iChooseLv = (Integer)v.getTag();
			
			switch (iChooseLv)
			{
			case TAG_BTN_HEROINFO:			//人物信息
				Intent intent_info = new Intent(LevelActivity.this,HeroInfoActivity.class);
				startActivity(intent_info);
				break;
				
			case TAG_BTN_LV1:
			case TAG_BTN_LV2:
			case TAG_BTN_LV3:
			case TAG_BTN_LV4:
			case TAG_BTN_LV5:
			case TAG_BTN_LV6:
			case TAG_BTN_LV7:
			case TAG_BTN_LV8:
			case TAG_BTN_LV9:
			case TAG_BTN_LV10:
				
				// The third button of scene 0 is gated. A missing "activation" pref defaults to
				// "false", which keeps the gate closed until paySuccess stores "true".
				if(iCurScene == 0 && iChooseLv == 2 && ((AppGame)getApplication()).getStringPrefSec("activation","false").equals("false"))
				{
					showDialog();
				}
				else
				{
					Intent intent = new Intent(LevelActivity.this,TempActivity.class);
					intent.putExtra("beforegameactivity", true);
					intent.putExtra("curlevel", iChooseLv);
					intent.putExtra("curscene", iCurScene);			//scene当前场景选择下标
					startActivity(intent);
					// Finishing after the start removes this screen from the back stack.
					finish();
				}
				
				break;
				
			// Only the activation button built in showDialog carries tag -1.
			case -1:
				
				ConnectivityManager	moniter = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE); 
				NetworkInfo info = moniter.getActiveNetworkInfo();
				
				// Payment is offered only when there is an active network that reports itself
				// available; otherwise a toast explains the network error.
				if(info != null && info.isAvailable())
				{
					PayUtil.showPayDialog(LevelActivity.this, 0);
				}
				else
				{
					String msg = getResources().getString(R.string.networkerror_help);
					Toast.makeText(LevelActivity.this, msg, Toast.LENGTH_LONG).show();
				}
				
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A scene outside 0..4 sets no layout, and the lookups in initView then find no views.
		iCurScene = getIntent().getIntExtra("scene", 0);
		
		if(iCurScene == 0)
		{
			setContentView(R.layout.activity_level_0);
		}
		else if(iCurScene == 1)
		{
			setContentView(R.layout.activity_level_1);
		}
		else if(iCurScene == 2)
		{
			setContentView(R.layout.activity_level_2);
		}
		else if(iCurScene == 3)
		{
			setContentView(R.layout.activity_level_3);
		}
		else if(iCurScene == 4)
		{
			setContentView(R.layout.activity_level_4);
		}
		
		initView();
		
		// Another screen can open the activation dialog directly by passing activation=1.
		if(getIntent().getIntExtra("activation", 0) == 1)
		{
			showDialog();
		}
	}

	private void initView()
	{
		// The comparisons below read lv[0] as the furthest scene reached and lv[1] as the furthest
		// level index reached within that scene.
		int[] lv = ((AppGame)getApplication()).getCurSceneLV();
		Resources res = getResources();
		
		//人物信息
		btn_heroInfo = (Button)findViewById(R.id.btn_heroinfo);
		btn_heroInfo.setTag(TAG_BTN_HEROINFO);
		btn_heroInfo.setOnClickListener(onClick);
		
		ImageView imv_role = (ImageView)findViewById(R.id.iv_heroinfo_anim);
		Animation myAnimation = AnimationUtils.loadAnimation(this, R.anim.my_alpha_action);
		imv_role.startAnimation(myAnimation);
		
		btn_lv = new Button[10];
		
		ImageView[] imv = new ImageView[10];
		
		float fw = 0.0f; // 屏幕宽的比例
		float fh = 0.0f; // 屏幕高的比例

		Display display = getWindowManager().getDefaultDisplay();
		// The scale factors are relative to an 800x480 design size, so a 1280x720 screen gives fw
		// 1.6 and fh 1.5.
		fw = (float) display.getWidth() / 800.0f;
		fh = (float) display.getHeight() / 480.0f;
		
		for(int i=0; i<btn_lv.length; i++)
		{
			String temp_lv = String.format("btn_lv_%d", i+1);
			int id_lv = res.getIdentifier(temp_lv, "id", getPackageName());
			
			btn_lv[i] = (Button)findViewById(id_lv);
			
			// Button ids run from btn_lv_1 to btn_lv_10, but image ids run from iv_lv_0 to
			// iv_lv_9, hence the different offsets.
			String temp_imv = String.format("iv_lv_%d", i);
			int id_imv = res.getIdentifier(temp_imv, "id", getPackageName());
			
			imv[i] = (ImageView)findViewById(id_imv);
			
			RelativeLayout.LayoutParams lp_btn = (RelativeLayout.LayoutParams)btn_lv[i].getLayoutParams();
			// Example: leftMargin 150, fw 1.6 and fDensity 2.0 give 150 * 1.6 / 1.333, which is
			// 180 after truncation.
			lp_btn.leftMargin = (int)(lp_btn.leftMargin * fw / (Tools.fDensity / (float)1.5));
			lp_btn.topMargin = (int)(lp_btn.topMargin * fh / (Tools.fDensity / (float)1.5));
			
			btn_lv[i].setLayoutParams(lp_btn);
			
			// Earlier scenes are fully open and later ones fully locked. In the current scene,
			// with lv = {1, 3} and scene 1, buttons 0-2 are done, button 3 is new and buttons 4-9
			// are locked without a tag or listener.
			if(iCurScene < lv[0])
			{
				btn_lv[i].setTag(i);
				btn_lv[i].setOnClickListener(onClick);
				btn_lv[i].setBackgroundResource(R.drawable.btn_level_selected);
			}
			else if(iCurScene == lv[0])
			{
				if(i < lv[1])
				{
					btn_lv[i].setTag(i);
					btn_lv[i].setOnClickListener(onClick);
					btn_lv[i].setBackgroundResource(R.drawable.btn_level_selected);
				}
				else if(i == lv[1])
				{
					btn_lv[i].setTag(i);
					btn_lv[i].setOnClickListener(onClick);
					btn_lv[i].setBackgroundResource(R.drawable.btn_level_new);
					imv[i].setVisibility(View.INVISIBLE);
				}
				else
				{
					btn_lv[i].setBackgroundResource(R.drawable.btn_level_item_lock);
					imv[i].setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				btn_lv[i].setBackgroundResource(R.drawable.btn_level_item_lock);
				imv[i].setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			switch (msg.what)
			{
			// Message 1000 comes from onWindowFocusChanged after a 100 ms delay.
			case 1000:
				SoundManager.getInstance().playBgSound(LevelActivity.this,6);
				break;
			}
		}	
	};
	
	private void showDialog()
	{
		dialog = new Dialog(this,R.style.dialog1);
		LayoutInflater mInflater=getLayoutInflater(); 
		View layout=mInflater.inflate(R.layout.activation, null);
		// The dialog content is sized to the full screen size stored in Tools.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Tools.iScreen_Width,Tools.iScreen_Height);
		dialog.setContentView(layout,layoutParams);
		// Touching outside cannot cancel the dialog, but the key listener below still dismisses it
		// on back and consumes the search key.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH)
				{
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
				}
				return false; // 默认返回 false
			}
		});
		
		Button btn_activation = (Button)dialog.findViewById(R.id.btn_activation);
		// This reuses the shared listener, whose -1 case starts the payment flow.
		btn_activation.setTag(-1);
		btn_activation.setOnClickListener(onClick);
		
		dialog.show();
	}

	@Override
	protected void onDestroy()
	{
		btn_lv = null;
		btn_heroInfo = null;
		
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		dialog = null;
		
		setContentView(R.layout.null_layout);
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back always returns to SceneActivity and closes this screen before the default
			// handling runs.
			Intent intent = new Intent(LevelActivity.this,SceneActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if (hasFocus)
		{
			mHandler.sendEmptyMessageDelayed(1000,100);	
		}
		else
		{
			// The background sound pauses whenever the window loses focus and restarts through
			// mHandler once focus returns.
			SoundManager.getInstance().pauseBgSound(6);
		}
	}

	/**
	 * Saves activation, resets "verification" to "false", and then always starts level index 2 of
	 * scene 0, whatever iChooseLv holds.
	 */
	@Override
	public void paySuccess(int orderID)
	{
		((AppGame)getApplication()).setStringPrefSec("activation", "true");
		((AppGame)getApplication()).setStringPrefSec("verification", "false");
		
		Intent intent = new Intent(LevelActivity.this,TempActivity.class);
		intent.putExtra("beforegameactivity", true);
		intent.putExtra("curlevel", 2);
		intent.putExtra("curscene", 0);			//scene当前场景选择下标
		startActivity(intent);
		finish();
	}
	
	@Override
	public void payFailed(int orderID){}
}
