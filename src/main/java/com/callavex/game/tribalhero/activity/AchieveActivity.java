/*
 * Shows the achievement list and lets the player claim each finished achievement's coin reward.
 * initData builds one AchieveEntity per stored achievement state, pairing it by index with name,
 * introduction and coin-reward resource arrays and an achieve_<i> drawable. The anonymous adapter
 * draws each row from that entity's state. The row button's click handler adds the reward to the
 * coin count and saves both the coins and the new state through AppGame before redrawing the list.
 * The back key reopens MainActivity, and window focus starts or pauses background sound.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callavex.game.tribalhero.MainActivity;
import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.entity.AchieveEntity;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

import java.util.ArrayList;

public class AchieveActivity extends Activity {	
	/**
	 * Per-achievement states, read from and saved to AppGame by index. They are checked in the
	 * adapter's switch and in the claim handler.
	 */
	public static final int TAG_STATE_UNABLE = 0;	//成就未完成
	public static final int TAG_STATE_ABLE = 1;		//可以领取状态
	public static final int TAG_STATE_USED = 2;		//已领取状态
	
	private ListView lv_achieve;
	private ArrayList<AchieveEntity> list;
	private TextView tv_Top_money_bian;
	private TextView tv_Top_money;
	private AppGame app;
	
	private TextView tvAcieveTop;
	private TextView tvAcieveTopBian;
	/**
	 * Working copy of the coin count. It is read once in initData, raised on each claim and
	 * written back with saveCoin, and both top money TextViews show it.
	 */
	private int iMoney;
	
	private void initData() { // 数据初始化
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Impact.ttf");
		list = new ArrayList<AchieveEntity>();

		// 获取金钱资源并赋值
		tv_Top_money_bian = (TextView) findViewById(R.id.tv_top_money_bian);
		tv_Top_money = (TextView) findViewById(R.id.tv_top_money);
		tv_Top_money_bian.setTypeface(tf);
		tv_Top_money.setTypeface(tf);
		Tools.miaobian(tv_Top_money_bian, Tools.DENSITY_LOCAL * 3.0f);
		iMoney = app.getCoin();
		tv_Top_money_bian.setText(iMoney + "");
		tv_Top_money.setText(iMoney + "");
		
		final Resources resources = this.getResources();		
		/* 创建成就资源 */
		// 装载成就资源
		final int[] achieve = app.getAchieve();
		final String[] arrName = resources.getStringArray(R.array.achievename);
		final String[] arrIntro = resources.getStringArray(R.array.achieveintroduce);
		final int[] arrEarn = resources.getIntArray(R.array.achievecoin);
		// The loop count comes from the stored state array, so the three resource arrays must have
		// at least that many entries or indexing throws ArrayIndexOutOfBoundsException. For
		// example, 5 states use indices 0 to 4 and drawables achieve_0 to achieve_4.
		for (int i = 0; i < achieve.length; i++) {
			String imgid = String.format("achieve_%d", i);
			// getIdentifier returns 0 when no drawable has this name, and that 0 is then stored as
			// the row's image id.
			int iAchieveImg = this.getResources().getIdentifier(imgid,"drawable", getPackageName());
			AchieveEntity achieveEntity = new AchieveEntity(arrName[i],arrIntro[i], achieve[i], arrEarn[i], iAchieveImg);
			list.add(achieveEntity);
		}
	}

	private void initView() { // 控件初始化
		this.lv_achieve = (ListView) this.findViewById(R.id.lv_achieve);
		// The adapter and listener are field initializers, so they already exist when onCreate
		// reaches this point.
		lv_achieve.setAdapter(achieveAdapter);
		lv_achieve.setOnItemClickListener(itemClick);	
		
		tvAcieveTop = (TextView)findViewById(R.id.tv_achieve_top);
		tvAcieveTopBian= (TextView)findViewById(R.id.tv_achieve_top_bian);
		Tools.miaobian(tvAcieveTopBian, 3.0f);
		// Vertical gradient from y=0 to y=20 pixels between the two level colors; CLAMP repeats
		// the end colors beyond that span.
		LinearGradient txtColor = new LinearGradient(0, 0, 0, 20,
        		getResources().getColor(R.color.hero_level_1), 
        		getResources().getColor(R.color.hero_level_2), Shader.TileMode.CLAMP);
		tvAcieveTop.getPaint().setShader(txtColor);		
	}	

	/**
	 * Cached on each row view's tag and reused when the ListView recycles that row.
	 */
	private class ViewHolder {
		TextView  tv_achieve_introduce;
		Button    btn_achieve_able;
		ImageView iv_achieve_img;
		TextView  tv_achieve_able_bian;
		TextView  tv_achieve_able;
		TextView  tv_earnicon_bian;
		TextView  tv_earnicon;
		ImageView iv_ach_icon;		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achieve);		
		// app must be set before initData, which reads coins and achievements from it.
		app = (AppGame) this.getApplicationContext();
		initData();
		// This runs after initData because setting the adapter calls getCount, which needs list.
		initView();
	}

	@Override
	protected void onDestroy() {
		// Drops view and data references and clears the list. A late adapter call after this would
		// hit the null list.
		lv_achieve = null;
		list.clear();
		list = null;
		tv_Top_money_bian = null;
		tv_Top_money = null;
		app = null;
		
		tvAcieveTop = null;
		tvAcieveTopBian = null;
		
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	/**
	 * Row clicks do nothing; rewards are claimed only through each row's button.
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() { // 列表项点击

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		}
	};

	private View.OnClickListener onClick = new View.OnClickListener() { // 单击事件监听

		@Override
		public void onClick(View v) {
			SoundManager.getInstance().playGameSound(4);
			// The position comes from the tag set in getView, so it indexes the same list entry
			// the row shows.
			int position = (Integer) v.getTag();
			// 如果是可领取状态，点击后领取金币
			if (list.get(position).iAchieveState == TAG_STATE_ABLE ) {
				iMoney += list.get(position).iAchieveCoin;
				tv_Top_money_bian.setText(iMoney + "");
				tv_Top_money.setText(iMoney + "");
				app.saveCoin(iMoney);
				list.get(position).iAchieveState = TAG_STATE_USED;
				// Redraws the rows so the claimed row switches to its claimed look at once.
				achieveAdapter.notifyDataSetChanged();
				app.saveAchieve(position, TAG_STATE_USED);
			}
		}
	};

	private BaseAdapter achieveAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the AchieveEntity.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(AchieveActivity.this).inflate(R.layout.achievement_item, null);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The child views are looked up again on every call, even when the holder came from a
			// recycled row.
			viewHolder.tv_achieve_introduce = (TextView) convertView.findViewById(R.id.tv_achieve_introduce);
			viewHolder.btn_achieve_able = (Button) convertView.findViewById(R.id.btn_achieve_able);
			viewHolder.iv_achieve_img = (ImageView) convertView.findViewById(R.id.iv_achieve_img);
			viewHolder.tv_achieve_able_bian = (TextView) convertView.findViewById(R.id.tv_achieve_able_bian);
			viewHolder.tv_achieve_able = (TextView) convertView.findViewById(R.id.tv_achieve_able);
			viewHolder.tv_earnicon_bian = (TextView) convertView.findViewById(R.id.tv_earnicon_bian);
			viewHolder.tv_earnicon = (TextView) convertView.findViewById(R.id.tv_earnicon);
			viewHolder.iv_ach_icon = (ImageView) convertView.findViewById(R.id.iv_ach_icon);
			viewHolder.tv_earnicon_bian.setText(new StringBuilder().append(list.get(position).iAchieveCoin).toString());
			viewHolder.tv_earnicon.setText(new StringBuilder().append(list.get(position).iAchieveCoin).toString());
			Tools.miaobian(viewHolder.tv_earnicon_bian, 3.0f);
			convertView.setTag(viewHolder);

			viewHolder.iv_achieve_img.setBackgroundResource(list.get(position).iImgId);
			viewHolder.tv_achieve_introduce.setText(list.get(position).sAchieveInfo);
			// The position tag is read back by onClick to find which entry to claim.
			viewHolder.btn_achieve_able.setTag(position);
			viewHolder.btn_achieve_able.setOnClickListener(onClick);
			
			// A recycled row may still carry another state's styling, so reset it first: drop the
			// claimable label's gradient shader and restore the default text colors…
			viewHolder.tv_achieve_able.getPaint().setShader(null);
			viewHolder.tv_achieve_able_bian.setTextColor(getResources().getColor(R.color.txtskill));
			viewHolder.tv_achieve_able.setTextColor(getResources().getColor(android.R.color.white));
			// ...and the fixed label height of the claimed state.
			viewHolder.tv_achieve_able_bian.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.tv_achieve_able.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			viewHolder.tv_achieve_able.requestLayout();
			// Only the claimable branch sets a gradient shader and only the claimed branch fixes
			// the label height, which is why both are reset above.
			switch (list.get(position).iAchieveState) {
				case TAG_STATE_UNABLE: //未完成
					viewHolder.btn_achieve_able.setBackgroundResource(R.drawable.btn_achieve_noget);
					viewHolder.tv_achieve_able_bian.setText("未完成");
					viewHolder.tv_achieve_able.setText("未完成");
					viewHolder.tv_achieve_able_bian.setTextColor(getResources().getColor(R.color.txtskill));
					viewHolder.tv_achieve_able.setTextColor(getResources().getColor(android.R.color.white));
					Tools.miaobian(viewHolder.tv_achieve_able_bian, 3.0f);
					viewHolder.iv_ach_icon.setVisibility(View.VISIBLE);
					viewHolder.tv_earnicon_bian.setVisibility(View.VISIBLE);
					viewHolder.tv_earnicon.setVisibility(View.VISIBLE);
					break;
				case TAG_STATE_ABLE: //可以领取
					viewHolder.tv_achieve_able_bian.setText("领取");
					viewHolder.tv_achieve_able.setText("领取");
					viewHolder.tv_achieve_able_bian.setTextColor(getResources().getColor(R.color.txtskill));
					// Uses the same gradient as the screen title.
					LinearGradient txtColor = new LinearGradient(0, 0, 0, 20,
			        		getResources().getColor(R.color.hero_level_1), 
			        		getResources().getColor(R.color.hero_level_2), Shader.TileMode.CLAMP);
					viewHolder.tv_achieve_able.getPaint().setShader(txtColor);					
			        Tools.miaobian(viewHolder.tv_achieve_able_bian, 3.0f);		
					viewHolder.btn_achieve_able.setBackgroundResource(R.drawable.btn_achieve_get_selector);
					viewHolder.iv_ach_icon.setVisibility(View.VISIBLE);
					viewHolder.tv_earnicon_bian.setVisibility(View.VISIBLE);
					viewHolder.tv_earnicon.setVisibility(View.VISIBLE);
					break;
				case TAG_STATE_USED: //已经领取
					viewHolder.tv_achieve_able_bian.setText("已领取");
					viewHolder.tv_achieve_able.setText("已领取");
					viewHolder.tv_achieve_able.setTextColor(getResources().getColor(android.R.color.white));
					viewHolder.btn_achieve_able.setBackgroundResource(R.drawable.btn_achieve_geted);
					// A claimed reward has nothing left to show, so the coin icon and amount are
					// hidden. The other two branches must make them visible again for recycled
					// rows.
					viewHolder.iv_ach_icon.setVisibility(View.GONE);
					viewHolder.tv_earnicon_bian.setVisibility(View.GONE);
					viewHolder.tv_earnicon.setVisibility(View.GONE);
					// 将文字高度设为固定值
					{
						ViewGroup.LayoutParams layoutParams = viewHolder.tv_achieve_able_bian.getLayoutParams();
						// Layout heights are in pixels, so this is 75 px whatever the screen
						// density.
						layoutParams.height = 75;
						viewHolder.tv_achieve_able_bian.setLayoutParams(layoutParams);
						 layoutParams = viewHolder.tv_achieve_able.getLayoutParams();
						layoutParams.height = 75;
						viewHolder.tv_achieve_able.setLayoutParams(layoutParams);
					}
					break;

				// Any other state value keeps the reset styling plus whatever text and button
				// background the recycled row already had.
				default:
					break;
			}

			return convertView;
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back reopens MainActivity with the "backmian" flag set and closes this screen. The
			// event is still passed on to super.
			Intent intent = new Intent(AchieveActivity.this, MainActivity.class);
			intent.putExtra("backmian", true);
			startActivity(intent);
			AchieveActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Background track 6 plays only while this window has focus and is paused when focus is
		// lost.
		if (hasFocus) {
			SoundManager.getInstance().playBgSound(this, 6);
		} else {
			SoundManager.getInstance().pauseBgSound(6);
		}

	}

}
