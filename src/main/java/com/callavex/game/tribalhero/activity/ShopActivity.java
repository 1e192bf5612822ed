/*
 * Runs the shop screen with two tabs: one-off money cards bought once and kept, and tool cards for
 * arrow packs that can be bought again. initTools reads coins, arrow counts and owned cards from
 * the AppGame context, and initView then builds both card lists from parallel arrays. A buy click
 * opens PayUtil's dialog with a numeric id and locks further clicks. paySuccess turns that id into
 * a handler message, and the handler saves the purchase and updates the matching card. payFailed
 * only unlocks.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callavex.game.tribalhero.MainActivity;
import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.pay.PayInterface;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.PayUtil;
import com.callavex.game.tribalhero.utils.ScrollLayout;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

public class ShopActivity extends Activity implements PayInterface{

	/**
	 * Offsets added to a payment id to form handler message codes: tool ids 1..8 become
	 * 1001..1008, and money ids 10..13 become 2000..2003.
	 */
	private final int MSG_PAY_TAG_TOOL = 1000;//道具购买标签
	private final int MSG_PAY_TAG_MONEY = 2000;//积分商城购买标签
	private ScrollLayout scroll;
	private RelativeLayout rlMoney;
	private AppGame app;
	private TextView tv_Shop_title_bian, tv_Shop_title,tv_Top_money_bian,tv_Top_money;
	private Button btnTools,btnMoney;
	private LinearLayout llTools;
	private HorizontalScrollView hsv_tools;
	private int iMoney;
	private boolean bMoney;//是否点击了积分商城
	/**
	 * Set once a pay dialog is opened and cleared only by payFailed or paySuccess, so a second buy
	 * click has no effect while a payment is pending.
	 */
	private boolean bMyFlag = false;//购买请求锁
	/**
	 * Counts of the three arrow types, shown as "n/999" on the first three tool cards and raised
	 * by the handler after a purchase.
	 */
	private int[] iNum;

	public ShopActivity() {
	}
	/**
	 * iPrice is indexed by tool card 0..7, and iPrice2 by money card 0..3.
	 */
	private String[] iPrice = new String[]{"2.00","2.00","2.00","4.00","6.00","8.00","9.00","10.00"};
	private String[] iPrice2 = new String[]{"3.00","6.00","3.00","6.00"};

	/**
	 * Parallel to iPrice2 and to the owned flags from getAllKapian; the money loop runs over
	 * arrImgId.length, so all of them need at least four entries.
	 */
	int[] arrImgId = {R.drawable.shop_money_0, R.drawable.shop_money_1, R.drawable.shop_money_2, R.drawable.shop_money_3};
	String[] arrStringDec = {
			"游戏中获得双倍金币","游戏中获得三倍金币",
			"游戏中获得双倍经验","游戏中获得三倍经验"};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			SoundManager.getInstance().playBgSound(this, 6);
		} else {
			SoundManager.getInstance().pauseBgSound(6);
		}
	}

	/**
	 * Must run before initView, which reads app, iMoney and iNum.
	 */
	private void initTools() {
		app = (AppGame) getApplicationContext();
		iMoney = app.getCoin();
		iNum = app.getAllWeaponCount();
	}

	private void initView() {
		Typeface tfImpact = Typeface.createFromAsset(getAssets(),"fonts/Impact.ttf");
		rlMoney = (RelativeLayout)findViewById(R.id.rl_money);
		llTools = (LinearLayout)findViewById(R.id.ll_tools);
		tv_Shop_title_bian = (TextView)findViewById(R.id.tv_shop_title_bian);
		tv_Shop_title = (TextView)findViewById(R.id.tv_shop_title);
		tv_Top_money_bian = (TextView)findViewById(R.id.tv_top_money_bian);
		tv_Top_money = (TextView)findViewById(R.id.tv_top_money);
		btnTools = (Button) findViewById(R.id.btn_tools);
		btnMoney = (Button) findViewById(R.id.btn_money);
		
		btnMoney.setOnClickListener(mClick);
		btnTools.setOnClickListener(mClick);
		hsv_tools = (HorizontalScrollView)findViewById(R.id.hsv_tools);
		hsv_tools.setVisibility(View.GONE);
		// 按屏幕高度比例调整按钮上边距
		float PvsM = getWindowManager().getDefaultDisplay().getHeight() / 600.0f;
		RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) btnTools.getLayoutParams();
		rl1.topMargin = (int) (rl1.topMargin * PvsM);
		btnTools.setLayoutParams(rl1);
		RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) btnMoney.getLayoutParams();
		rl2.topMargin = (int) (rl2.topMargin * PvsM);
		btnMoney.setLayoutParams(rl2);
		
		rlMoney = (RelativeLayout)findViewById(R.id.rl_money);
		scroll = (ScrollLayout)findViewById(R.id.scroll);
		tv_Top_money_bian.setTypeface(tfImpact);
		tv_Top_money.setTypeface(tfImpact);
		Tools.miaobian(tv_Shop_title_bian, 3*Tools.DENSITY_LOCAL);
		Tools.miaobian(tv_Top_money_bian, 3*Tools.DENSITY_LOCAL);
		// The coin count is written to both the outlined copy and the plain copy, which are drawn
		// over each other.
		tv_Top_money_bian.setText(""+iMoney);
		tv_Top_money.setText(""+iMoney);
		// Vertical gradient over the first 20 pixels of text; CLAMP keeps the end colour below
		// that.
		LinearGradient lg1 = new LinearGradient(0, 0, 0, 20,getResources().getColor(R.color.hero_level_1),getResources().getColor(R.color.hero_level_2),Shader.TileMode.CLAMP);        
		tv_Shop_title.getPaint().setShader(lg1);

		int[] iKapian = app.getAllKapian();
		
		final LayoutInflater mInflater = getLayoutInflater();
		RelativeLayout[] rl = new RelativeLayout[arrImgId.length];
		for (int i = 0; i < arrImgId.length; i++) {
			rl[i] = (RelativeLayout) mInflater.inflate(R.layout.moneylist_item, null);
			final Button btnItem = (Button) rl[i].findViewById(R.id.btn_item);
			TextView tv_Buy_bian = (TextView) rl[i].findViewById(R.id.tv_buy_bian);
			TextView tv_Buy = (TextView) rl[i].findViewById(R.id.tv_buy);
			TextView tv_Buy_Money = (TextView) rl[i].findViewById(R.id.tv_buy_moneynum);
			TextView tv_Item_Dec = (TextView) rl[i].findViewById(R.id.tv_item_dec);
			ImageView iv_Money_Icon = (ImageView) rl[i].findViewById(R.id.iv_money_icon);
			final ImageView iv_Money_Got = (ImageView) rl[i].findViewById(R.id.iv_money_got);
			
			iv_Money_Icon.setBackgroundResource(arrImgId[i]);
			tv_Item_Dec.setText(arrStringDec[i]);
			tv_Buy_Money.setTypeface(tfImpact);
			tv_Buy_Money.setText("￥"+iPrice2[i]);
			Tools.miaobian(tv_Buy_bian, 3*Tools.DENSITY_LOCAL);
			// A zero flag means the card is not owned, so it gets the gradient and a click
			// listener tagged with its index; an owned card is greyed out, shows the got mark and
			// cannot be clicked.
			if (iKapian[i]==0) {
				tv_Buy.getPaint().setShader(lg1);
				iv_Money_Got.setVisibility(View.INVISIBLE);
				btnItem.setTag(i);
				btnItem.setOnClickListener(mClick);
			}else{
				tv_Buy.setTextColor(getResources().getColor(R.color.shop_gray_0));
				tv_Buy_bian.setTextColor(getResources().getColor(R.color.shop_gray_1));
				tv_Buy_Money.setTextColor(getResources().getColor(R.color.shop_gray_1));
				btnItem.setBackgroundResource(R.drawable.btn_buy_2);
				iv_Money_Got.setVisibility(View.VISIBLE);
				btnItem.setClickable(false);
			}
			// The card is added as child i of the scroll, and the handler relies on this when it
			// calls getChildAt(i) to grey the card after a purchase.
			scroll.addView(rl[i]);
		}
		scroll.scrollToScreen(1);

		int[] IconId = { R.drawable.weapon1_2, R.drawable.weapon2_2, R.drawable.weapon3_2,
				R.drawable.btn_gift1, R.drawable.btn_gift1, R.drawable.btn_gift1, R.drawable.btn_gift1, R.drawable.btn_gift1 };
		String[] arrItemName = { "寒冰箭X50", "穿刺箭X50", "散射箭X50","道具小礼包","道具中礼包","道具大礼包","道具超级礼包","道具豪华礼包" };
		String[] arrDec = { "发射的箭能减速", "发射的箭能穿刺敌人","发射三根不同方向的箭",
				"获得寒冰箭、穿刺箭、散射箭各40", "获得寒冰箭、穿刺箭、散射箭各60", "获得寒冰箭、穿刺箭、散射箭各80","获得寒冰箭、穿刺箭、散射箭各90",
				"获得寒冰箭、穿刺箭、散射箭各100"};
		
		// Eight tool cards, parallel to IconId, arrItemName, arrDec and iPrice; each buy button is
		// tagged with its index.
		final RelativeLayout[] rlTool = new RelativeLayout[8];
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
		LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 23;
		for (int i = 0; i < rlTool.length; i++) {
			rlTool[i] = (RelativeLayout)mInflater.inflate(R.layout.toolslist_item, null);
			ImageView iv_Money_Icon = (ImageView) rlTool[i].findViewById(R.id.iv_money_icon);
			TextView tv_Item_Name = (TextView) rlTool[i].findViewById(R.id.tv_item_name);
			TextView tv_Item_Dec = (TextView) rlTool[i].findViewById(R.id.tv_item_dec);
			TextView tv_Item_Dec_Num = (TextView) rlTool[i].findViewById(R.id.tv_item_dec_num);
			TextView tv_Buy= (TextView) rlTool[i].findViewById(R.id.tv_buy);
			TextView tv_Buy_bian= (TextView) rlTool[i].findViewById(R.id.tv_buy_bian);
			TextView tv_Buy_Money = (TextView) rlTool[i].findViewById(R.id.tv_buy_moneynum);
			final Button btnItem = (Button) rlTool[i].findViewById(R.id.btn_item);
			TextView tvItemName = (TextView)rlTool[i].findViewById(R.id.tv_item_nameBian);
			
			iv_Money_Icon.setBackgroundResource(IconId[i]);
			tv_Item_Name.setText(arrItemName[i]);
			tvItemName.setText(arrItemName[i]);
			Tools.miaobian(tvItemName, 8);
			tv_Item_Dec.setText(arrDec[i]);
			// Only indexes 0..2 are single arrow types with a count; packs hide the count line.
			if (i<3) {
				tv_Item_Dec_Num.setText(iNum[i]+"/999");
			}else{
				tv_Item_Dec_Num.setVisibility(View.GONE);
			}
			tv_Buy_Money.setText(" ￥ "+iPrice[i]);
			tv_Buy.getPaint().setShader(lg1);
			btnItem.setTag(i);
			btnItem.setOnClickListener(mClick);
			Tools.miaobian(tv_Buy_bian, 8);
			// Inserting at index i lets the handler reach arrow card j through
			// llTools.getChildAt(j).
			llTools.addView(rlTool[i], i, params);
		}
		btnTools.setBackgroundResource(R.drawable.btn_tools_1);
		// The screen opens on the money tab, matching the hidden tool scroller set earlier.
		bMoney = true;
	}
	
	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoundManager.getInstance().playGameSound(4);
			// The tab buttons switch bMoney, which decides both the id sent on a buy click and
			// which branch the handler runs later.
			switch (v.getId()) {
			case R.id.btn_tools:
				hsv_tools.setVisibility(View.VISIBLE);
				btnTools.setBackgroundResource(R.drawable.btn_tools_0);
				btnMoney.setBackgroundResource(R.drawable.btn_money_1);
				rlMoney.setVisibility(View.GONE);
				llTools.setVisibility(View.VISIBLE);
				bMoney = false;
				break;
			case R.id.btn_money:
				hsv_tools.setVisibility(View.GONE);
				btnTools.setBackgroundResource(R.drawable.btn_tools_1);
				btnMoney.setBackgroundResource(R.drawable.btn_money_0);
				rlMoney.setVisibility(View.VISIBLE);
				bMoney = true;
				break;
			case R.id.btn_item:
				int i = (Integer) v.getTag();
				if( !bMyFlag ){
					if (bMoney) {//点击的是购买券
						// Money card i is sent as pay id i+10, giving 10..13, which paySuccess
						// tells apart with id > 9.
						PayUtil.showPayDialog(ShopActivity.this,i+10);
					}else{
						// An arrow purchase adds 50, so it is refused when the result would pass
						// 999; for example, 960 + 50 = 1010 shows the toast and leaves the lock
						// open.
						if ( i < 3 && iNum[i]+50 > 999 ) {
							Toast.makeText(getApplicationContext(), "箭囊已经满了,请先使用一些弓箭吧~", Toast.LENGTH_LONG).show();
							break;// 没有打开计费, 不上锁
						}else{
							// Tool card i is sent as pay id i+1, giving 1..8.
							PayUtil.showPayDialog(ShopActivity.this,i+1);
						}
					}
					bMyFlag = true;
				}
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Runs purchase effects on the main thread; the branch is picked by the current bMoney flag,
	 * not by the range of msg.what.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (bMoney) {
				// Recovers the money card index; for example, pay id 12 gives 2002, so i = 2,
				// which is saved as owned and greyed out.
				int i = msg.what-MSG_PAY_TAG_MONEY;
				app.savekapian(i, 1);
				RelativeLayout rl = (RelativeLayout)scroll.getChildAt(i);
				ImageView iv_Money_Got = (ImageView)rl.findViewById(R.id.iv_money_got);
				TextView tv_Buy = (TextView) rl.findViewById(R.id.tv_buy);
				TextView tv_Buy_bian = (TextView) rl.findViewById(R.id.tv_buy_bian);
				Button btnItem = (Button) rl.findViewById(R.id.btn_item);
				TextView tv_Buy_Money = (TextView) rl.findViewById(R.id.tv_buy_moneynum);
				tv_Buy.getPaint().setShader(null);
				tv_Buy.setTextColor(getResources().getColor(R.color.shop_gray_0));
				tv_Buy_bian.setTextColor(getResources().getColor(R.color.shop_gray_1));
				tv_Buy_Money.setTextColor(getResources().getColor(R.color.shop_gray_1));
				btnItem.setBackgroundResource(R.drawable.btn_buy_2);	
				iv_Money_Got.setVisibility(View.VISIBLE);
				btnItem.setClickable(false);
			}else{
				int i = msg.what-MSG_PAY_TAG_TOOL;
				// Ids 1..3 are single arrow types and add 50 to one count.
				if( i>0 && i<4 ){
					iNum[i-1] += 50;//相应加50
					app.saveWeaponCount(i-1, iNum[i-1]);
					RelativeLayout rl = (RelativeLayout)llTools.getChildAt(i-1);
					TextView tv_item_dec_num = (TextView)rl.findViewById(R.id.tv_item_dec_num);
					tv_item_dec_num.setText(iNum[i-1]+"/999");
				}else{
					for (int j = 0; j < 3; j++) {
						// Ids 4..8 are packs: iCounts[i-4] is added to all three arrows, so id 5
						// (tool card 4) adds 60 to each and saves each count.
						iNum[j] +=  iCounts[i-4];//相应加
						app.saveWeaponCount(j, iNum[j]);
						RelativeLayout rl = (RelativeLayout)llTools.getChildAt(j);
						TextView tv_item_dec_num = (TextView)rl.findViewById(R.id.tv_item_dec_num);
						tv_item_dec_num.setText(iNum[j]+"/999");
					}
				}
			}
		};
	};

	/**
	 * Pack amounts for pay ids 4..8, in the same order as the pack descriptions.
	 */
	private int[] iCounts = { 40, 60,80,90,100 };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		
		initTools();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Drops references and swaps in an empty layout before super.onDestroy.
		app = null;
		tv_Shop_title_bian = null;
		tv_Shop_title = null;
		tv_Top_money_bian = null;
		tv_Top_money = null;
		llTools = null;
		iPrice = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Opened with the "beforegame" extra, back just closes; otherwise it opens
			// MainActivity with "backmian" set before finishing.
			if (getIntent().getBooleanExtra("beforegame", false)) {
				finish();
			}else{
				Intent mIntent = new Intent(this, MainActivity.class);
				mIntent.putExtra("backmian", true);
				startActivity(mIntent);
				finish();
			}
		}
		// The key event still goes to the superclass after the branch above.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void payFailed(int id) {
		bMyFlag = false;
	}
	
	@Override
	public void paySuccess(int id) {
		// The unlock happens before the message is sent, so the next buy can start at once.
		bMyFlag = false;//解锁
		if (id>9) {
			Message msg = mHandler.obtainMessage();
			// Turns pay id 10..13 into 2000..2003; lower ids become 1000 plus the id.
			msg.what = MSG_PAY_TAG_MONEY + id -10;
			mHandler.sendMessage(msg);
			app.setStringPrefSec("verification", "false");
		}else{
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_PAY_TAG_TOOL + id;
			mHandler.sendMessage(msg);
			app.setStringPrefSec("verification", "false");
		}
	}
}
