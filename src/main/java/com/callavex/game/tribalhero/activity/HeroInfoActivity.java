/*
 * Shows the hero's screen: attack and HP at the current and next level, an experience bar cut from
 * a bitmap, the coin count, and a list of four skills that can be unlocked or upgraded with coins.
 * initTools builds the skill list from saved levels and lock flags, and initView fills the views
 * from that list and from saved preferences. One click listener serves every button and branches
 * on its Integer tag: tags 0 to 3 are skill-list positions, and the larger tags are the shop, the
 * two skill-info buttons and the dialog close button. A purchase lowers iMoney and records
 * spending and achievements, then either unlocks the skill or raises its level through skillLvUp
 * and skillUpdate, and the adapter redraws.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.entity.HeroInfoEntity;
import com.callavex.game.tribalhero.entity.SkillDiZhenInfoEntity;
import com.callavex.game.tribalhero.entity.SkillDiciInfoEntity;
import com.callavex.game.tribalhero.entity.SkillEntity;
import com.callavex.game.tribalhero.entity.SkillHuoyuInfoEntity;
import com.callavex.game.tribalhero.entity.SkillLuoShiInfoEntity;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

import java.util.ArrayList;

public class HeroInfoActivity extends Activity {
	/**
	 * Set in initTools, which onCreate runs before initView, so every later method can rely on it.
	 */
	private AppGame app; //用户数据
	/**
	 * Taken from app.getHeroLv(). onClick compares iHeroLv + 1 with a skill's required hero level,
	 * so the stored value is one below the level shown to the player.
	 */
	private int iHeroLv; //英雄等级
	/**
	 * Local copy of the coins, loaded in initView. onClick lowers it on each purchase and then
	 * saves it, and the adapter compares each price against it to pick the price colour.
	 */
	private int iMoney; //金币
	private Typeface tf; //字体
	private ArrayList<SkillEntity> list; //技能列表对象
	//组件
	private ListView lv_skill; //listview
	private Button btn_shop; //商店
	private Button btn_skill1; //技能1
	private Button btn_skill2; //技能2
	/**
	 * Each of these paired views (plain and "Bian") is given the same text, a few lines apart.
	 */
	private TextView tvMoneyBian; //金币
	private TextView tvMoney; //金币
	private TextView tvCurLVBian; 
	private TextView tvCurLV;
	private TextView tvNextLVBian;
	private TextView tvNextLV;
	private TextView tvHeroLVBian; //英雄等级
	private TextView tvHeroLV; //英雄等级
	/**
	 * Holds the last skill-info dialog so that the close button and onDestroy can dismiss it.
	 */
	private Dialog dialog; //dialog
	//技能信息对象
	private SkillLuoShiInfoEntity luoShiInfo;
	private SkillDiZhenInfoEntity dizhenInfo;
	private SkillHuoyuInfoEntity huoyuInfo;
	private SkillDiciInfoEntity diciInfo;
	
	//按钮事件TAG
	final int TAG_BTN_SHOP = 11;
	final int TAG_BTN_SKILL1 = 12;
	final int TAG_BTN_SKILL2 = 13;
	final int TAG_DIALOG_CANCEL = 14;
	
	/**
	 * Message ids for handler, sent from onClick once the saved hero level passes the skill's
	 * gate.
	 */
	final int MSG_SKILL1 = 1;
	final int MSG_SKILL2 = 2;
	//属性组件
	private TextView tv_curattack;
	private TextView tv_curblood;
	private TextView tv_nextattack;
	private TextView tv_nextblood;
	private ImageView img_exp;
	
	//dilog事件
	private Handler handler = new Handler(){

		// Each message builds a new dialog from info_skill_dialog. The two cases differ only in
		// the image and the description text, and both tag the close button so onClick can dismiss
		// the dialog.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SoundManager.getInstance().playGameSound(4); //按钮音效
			switch (msg.what) {
			//必杀
			case MSG_SKILL1:
				dialog = new Dialog(HeroInfoActivity.this, R.style.dialog1);
				dialog.setContentView(R.layout.info_skill_dialog);
				((ImageView)dialog.findViewById(R.id.iv_skillname)).setBackgroundResource(R.drawable.baoji);
				((TextView)dialog.findViewById(R.id.tv_skillintroduce)).setText("有一定几率让主角的下一次攻击产生双倍伤害");
				((Button)dialog.findViewById(R.id.btn_cancel)).setOnClickListener(onClick);
				((Button)dialog.findViewById(R.id.btn_cancel)).setTag(TAG_DIALOG_CANCEL);
				dialog.show();
				break;
			//击退
			case MSG_SKILL2:
				dialog = new Dialog(HeroInfoActivity.this, R.style.dialog1);
				dialog.setContentView(R.layout.info_skill_dialog);
				((ImageView)dialog.findViewById(R.id.iv_skillname)).setBackgroundResource(R.drawable.jitui);
				((TextView)dialog.findViewById(R.id.tv_skillintroduce)).setText("有一定几率让主角的下一次攻击击退敌兵一定距离");
				((Button)dialog.findViewById(R.id.btn_cancel)).setOnClickListener(onClick);
				((Button)dialog.findViewById(R.id.btn_cancel)).setTag(TAG_DIALOG_CANCEL);
				dialog.show();
				break;

			default:
				break;
			}
		}
		
	};
	
	 /**
	  * Reads the "skill_lv" preference as four dash-separated levels, with a default of "0-0-0-0".
	  * A non-numeric part makes Integer.valueOf throw NumberFormatException, and fewer than four
	  * parts makes an index throw. For "2-0-1-0", the first skill is built at level 2 and the
	  * third at level 1. Each info object is loaded at its saved level, and its damage range,
	  * upgrade price and required hero level are copied into a SkillEntity.
	  */
	 private void initTools(){
		app = (AppGame)getApplication();
		//解析数据
		list = new ArrayList<SkillEntity>();
		String strSkllLv = app.getStringPrefSec("skill_lv", "0-0-0-0");
		String[] arrSkillLv = strSkllLv.split("-");
		SkillEntity diZhen = null;
		SkillEntity huoYu = null;
		SkillEntity luoShi = null;
		SkillEntity diCi = null;
		//地震技能
		dizhenInfo = new SkillDiZhenInfoEntity();
		dizhenInfo.setSkillEntity(Integer.valueOf(arrSkillLv[0]));
		// The list position is the skill index used everywhere: 0 uses dizhenInfo, 1 huoyuInfo, 2
		// luoShiInfo and 3 diciInfo. That position must also match arrSkillLv, arrLock,
		// R.array.skillname, the skillUpdate switch, the achievement ids and the skillN_1
		// drawables.
		int[] arrLock = app.getAllSkillLock();
		// The two branches differ only in the lock argument. A stored flag of 0 stays 0 (locked),
		// and any other stored value becomes 1 (unlocked).
		if(arrLock[0] == 0) {
			diZhen = new SkillEntity(getResources().getStringArray(R.array.skillname)[0], 
					String.format("%s%d~%d%s","对敌人造成",dizhenInfo.iLowDem,dizhenInfo.iHighDem ,"点伤害"), 
					Integer.valueOf(arrSkillLv[0]),
					dizhenInfo.iUpdateGold,
					0,
					dizhenInfo.iNeedHeroLv);
		} else {
			diZhen = new SkillEntity(getResources().getStringArray(R.array.skillname)[0], 
					String.format("%s%d~%d%s","对敌人造成",dizhenInfo.iLowDem,dizhenInfo.iHighDem ,"点伤害"), 
					Integer.valueOf(arrSkillLv[0]),
					dizhenInfo.iUpdateGold,
					1,
					dizhenInfo.iNeedHeroLv);
		} 
		
		
		// The order of these add calls fixes each skill's list position.
		list.add(diZhen);
		//火雨技能
		huoyuInfo = new SkillHuoyuInfoEntity();
		huoyuInfo.setSkillInfoEntity(Integer.valueOf(arrSkillLv[1]));
		if(arrLock[1] == 0) {
			huoYu = new SkillEntity(getResources().getStringArray(R.array.skillname)[1],
					String.format("%s%d~%d%s","对敌人造成",huoyuInfo.iLowDem,huoyuInfo.iHighDem,"点伤害"), 
					Integer.valueOf(arrSkillLv[1]),
					huoyuInfo.iUpdateGold,
					0,
					huoyuInfo.iNeedHeroLv);
		} else {
			huoYu = new SkillEntity(getResources().getStringArray(R.array.skillname)[1],
					String.format("%s%d~%d%s","对敌人造成",huoyuInfo.iLowDem,huoyuInfo.iHighDem,"点伤害"), 
					Integer.valueOf(arrSkillLv[1]),
					huoyuInfo.iUpdateGold,
					1,
					huoyuInfo.iNeedHeroLv);
		}
		
		list.add(huoYu);
		//落石技能
		luoShiInfo = new SkillLuoShiInfoEntity();
		luoShiInfo.setSkillInfoEntity(Integer.valueOf(arrSkillLv[2]));
		if(arrLock[2] == 0) {
			luoShi = new SkillEntity(getResources().getStringArray(R.array.skillname)[2],
					String.format("%s%d~%d%s","对敌人造成",luoShiInfo.iLowDem,luoShiInfo.iHighDem,"点伤害"), 
					Integer.valueOf(arrSkillLv[2]),
					luoShiInfo.iUpdateGold,
					0,
					luoShiInfo.iNeedHeroLv);
		} else {
			luoShi = new SkillEntity(getResources().getStringArray(R.array.skillname)[2],
					String.format("%s%d~%d%s","对敌人造成",luoShiInfo.iLowDem,luoShiInfo.iHighDem,"点伤害"), 
					Integer.valueOf(arrSkillLv[2]),
					luoShiInfo.iUpdateGold,
					1,
					luoShiInfo.iNeedHeroLv);
		}
		
		list.add(luoShi);
		//地刺技能
		diciInfo = new SkillDiciInfoEntity();
		diciInfo.setSkillInfoEntity(Integer.valueOf(arrSkillLv[3]));
		if(arrLock[3] == 0) {
			diCi = new SkillEntity(getResources().getStringArray(R.array.skillname)[3], 
					String.format("%s%d~%d%s","对敌人造成",diciInfo.iLowDem,diciInfo.iHighDem ,"点伤害"), 
					Integer.valueOf(arrSkillLv[3]),
					diciInfo.iUpdateGold,
					0,
					diciInfo.iNeedHeroLv);
		} else {
			diCi = new SkillEntity(getResources().getStringArray(R.array.skillname)[3], 
					String.format("%s%d~%d%s","对敌人造成",diciInfo.iLowDem,diciInfo.iHighDem ,"点伤害"), 
					Integer.valueOf(arrSkillLv[3]),
					diciInfo.iUpdateGold,
					1,
					diciInfo.iNeedHeroLv);
		} 
		
		list.add(diCi);
	}
	
	/**
	 * The level label, the skill buttons and the experience bar use the "hero_lv" preference
	 * (iSavedLv). The attack and HP figures use app.getHeroLv() instead.
	 */
	private void initView(){
		int iSavedLv = Integer.valueOf(app.getStringPrefSec("hero_lv", "0"));
		tvMoneyBian = (TextView)findViewById(R.id.tv_top_right_money_bian);
		tvMoney = (TextView)findViewById(R.id.tv_top_right_money);
		tvCurLVBian = (TextView)findViewById(R.id.tv_cur_lv_bian);
		tvCurLV = (TextView)findViewById(R.id.tv_cur_lv);
		tvNextLVBian = (TextView)findViewById(R.id.tv_next_lv_bian);
		tvNextLV = (TextView)findViewById(R.id.tv_next_lv);
		tvHeroLVBian = (TextView)findViewById(R.id.tv_hero_l_b);
		tvHeroLV = (TextView)findViewById(R.id.tv_hero_l);
		lv_skill = (ListView)findViewById(R.id.lv_skill);
		
		tv_curattack = (TextView)findViewById(R.id.tv_cur_attackvalue);
		iHeroLv = app.getHeroLv();
		HeroInfoEntity curHero = new HeroInfoEntity();
		curHero.setHeroInfo(iHeroLv);
		HeroInfoEntity nextHero = new HeroInfoEntity();
		// Level 29 is treated as the last level, so the "next" column repeats the current stats
		// instead of asking for level 30.
		if(iHeroLv == 29) {
			nextHero.setHeroInfo(iHeroLv);
		} else {
			nextHero.setHeroInfo(iHeroLv + 1);
		}
		
		// Attack is shown as the integer mean of the damage range. For example, 10 and 15 give
		// (25) / 2 = 12.
		tv_curattack.setText("攻击力:" + (curHero.iLowDem + curHero.iHighDem) / 2);
		tv_curblood = (TextView)findViewById(R.id.tv_cur_totalblood);
		tv_curblood.setText("生命值:" + curHero.iHP);
		
		tv_nextattack = (TextView)findViewById(R.id.tv_next_attackvalue);
		tv_nextblood = (TextView)findViewById(R.id.tv_next_totalblood);
		tv_nextattack.setText("攻击力:" + (nextHero.iLowDem + nextHero.iHighDem) / 2);
		tv_nextblood.setText("生命值:" + nextHero.iHP);
		
		img_exp = (ImageView)findViewById(R.id.img_hero_exp);
		// The experience target comes from iSavedLv's entry, not from the curHero built from
		// iHeroLv.
		HeroInfoEntity cur = new HeroInfoEntity();
		cur.setHeroInfo(iSavedLv);
		int needExp = cur.iUpEXP;
		int exp = Integer.valueOf(app.getStringPrefSec("hero_cur_exp", "0"));
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_hero_exp);
		// The bar's full width is 230 times the density factor, scaled by progress. For example,
		// exp 50 of 200 at a density of 2 gives 0.25 * 230 * 2 = 115 pixels.
		int width = (int)((float)exp / needExp * 230 * Tools.DENSITY_LOCAL);
		Log.v("qq", exp + "," + needExp);
		Log.v("qq", width + "," + bitmap.getWidth());
		Log.v("qq", ((float)exp / needExp) + "," + bitmap.getWidth());
		// createBitmap rejects a width of 0 or one wider than the source, so width is clamped to
		// 1..width. A needExp of 0 gives NaN (clamped up to 1) or Infinity (clamped down to the
		// full width).
		if(width < 1) {
			width = 1;
		} else if(width > bitmap.getWidth()) {
			width = bitmap.getWidth();
		}
		// The crop starts at the left edge and keeps the full height, so the bar fills from left
		// to right as exp grows.
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0,  0,  width,  bitmap.getHeight());
		img_exp.setImageBitmap(bitmap2);
		// At the full width createBitmap gives back the source itself, which the bar then shows.
		if(bitmap2 != bitmap) {
			bitmap.recycle();
		}
		
		//技能布局
		lv_skill.setAdapter(skillAdapter);
		//按钮布局
		btn_shop = (Button)findViewById(R.id.btn_shop);
		btn_shop.setTag(TAG_BTN_SHOP);
		btn_shop.setOnClickListener(onClick);
		//技能
		btn_skill1 = (Button)findViewById(R.id.btn_skill1);
		btn_skill1.setTag(TAG_BTN_SKILL1);
		btn_skill2 = (Button)findViewById(R.id.btn_skill2);
		btn_skill2.setTag(TAG_BTN_SKILL2);
		// Skill button 1 needs a saved level of 1 or more, and button 2 needs 2 or more. Since the
		// label shows the saved level plus one, onClick's messages name levels 2 and 3.
		if(iSavedLv >= 1) {
			btn_skill1.setBackgroundResource(R.drawable.btn_skill1_selector);
		} else {
			btn_skill1.setBackgroundResource(R.drawable.info_skill_lock);
		}
		btn_skill1.setOnClickListener(onClick);
		if(iSavedLv >= 2) {
			btn_skill2.setBackgroundResource(R.drawable.btn_skill2_selector);
		} else {
			btn_skill2.setBackgroundResource(R.drawable.info_skill_lock);
		}
		btn_skill2.setOnClickListener(onClick);
		//设置字体
		tf = Typeface.createFromAsset(getAssets(), "fonts/Impact.ttf");
		tvMoneyBian.setTypeface(tf);
		tvMoney.setTypeface(tf);
		tvCurLV.setTypeface(tf);
		tvCurLVBian.setTypeface(tf);
		tvNextLV.setTypeface(tf);
		tvNextLVBian.setTypeface(tf);
		tvHeroLV.setTypeface(tf);
		tvHeroLVBian.setTypeface(tf);
		//设置描边
		Tools.miaobian(tvMoneyBian, Tools.DENSITY_LOCAL * 3);
		Tools.miaobian(tvCurLVBian, Tools.DENSITY_LOCAL * 3);
		Tools.miaobian(tvNextLVBian, Tools.DENSITY_LOCAL * 3);
		Tools.miaobian(tvHeroLVBian, Tools.DENSITY_LOCAL * 3);
		//设置金币
		iMoney = app.getCoin();
		tvMoney.setText(" " + iMoney + " ");
		tvMoneyBian.setText(" " + iMoney + " ");
		// Shown level = saved level + 1, so a saved 0 appears as 1.
		tvHeroLV.setText(" " + (iSavedLv + 1) + " ");
		tvHeroLVBian.setText(" " + (iSavedLv + 1) + " ");
	}
	
	//按钮处理事件
	private View.OnClickListener onClick = new View.OnClickListener(){

		// Every button, including the adapter's per-row buttons, shares this listener. A view with
		// no tag or a non-Integer tag makes the cast throw. For a skill, the checks run in this
		// order: enough coins, then below the top level, then enough hero level. Money is spent
		// only after all three pass.
		@Override
		public void onClick(View v) {
			SoundManager.getInstance().playGameSound(4); //按钮音效
			//如果是技能项
			int iTag = (Integer)v.getTag();
			// Tags 0 to 3 come from getView, which sets each row button's tag to its list
			// position.
			if(iTag < 4){
				//判断拥有的钱数
				if(iMoney >= list.get(iTag).getPrice()){
					//判断技能ID
					switch (iTag) {
					// A stored skill level of 9 or more refuses the purchase. The hero gate
					// refuses when iHeroLv + 1 is below the requirement: a hero at stored level 0
					// with a requirement of 2 gives 1 < 2, so it is refused. The "unlock" wording
					// is used when the requirement equals 2 here (3 for the other skills); any
					// other requirement gets the "upgrade" wording.
					case 0:
						if(app.getSkillLv(iTag) >= 9) {
							Toast.makeText(HeroInfoActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
							return;
						}
						if((iHeroLv + 1) < list.get(iTag).getiNeedHeroLV()) {
							if(list.get(iTag).getiNeedHeroLV() == 2) {
								Toast.makeText(HeroInfoActivity.this, "解锁需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(HeroInfoActivity.this, "升级需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							}
							return;
						}
						break;
					case 1:
						if(app.getSkillLv(iTag) >= 9) {
							Toast.makeText(HeroInfoActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
							return;
						}
						if((iHeroLv + 1) < list.get(iTag).getiNeedHeroLV()) {
							if(list.get(iTag).getiNeedHeroLV() == 3) {
								Toast.makeText(HeroInfoActivity.this, "解锁需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(HeroInfoActivity.this, "升级需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							}
							return;
						}
						break;
					case 2:
						if(app.getSkillLv(iTag) >= 9) {
							Toast.makeText(HeroInfoActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
							return;
						}
						if((iHeroLv + 1) < list.get(iTag).getiNeedHeroLV()) {
							if(list.get(iTag).getiNeedHeroLV() == 3) {
								Toast.makeText(HeroInfoActivity.this, "解锁需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(HeroInfoActivity.this, "升级需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							}
							return;
						}
						break;
					case 3:
						if(app.getSkillLv(iTag) >= 9) {
							Toast.makeText(HeroInfoActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
							return;
						}
						if((iHeroLv + 1) < list.get(iTag).getiNeedHeroLV()) {
							if(list.get(iTag).getiNeedHeroLV() == 3) {
								Toast.makeText(HeroInfoActivity.this, "解锁需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(HeroInfoActivity.this, "升级需要英雄等级" + list.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
							}
							return;
						}
						break;

					default:
						break;
					}
					//购买成功
					iMoney -= list.get(iTag).getPrice();
					// Total coins ever spent, kept across sessions. Each purchase adds its price
					// before the achievement brackets are checked.
					int iUsedCoin = app.getUsedCoin() + list.get(iTag).getPrice();
					app.saveUsedCoin(iUsedCoin);
					//判断成就
					if(iUsedCoin > 0 && iUsedCoin < 500) {
						app.saveAchieve(1, AchieveActivity.TAG_STATE_ABLE);
					}
					if(iUsedCoin >= 500 && iUsedCoin < 1000) {
						app.saveAchieve(2, AchieveActivity.TAG_STATE_ABLE);
					}
					if(iUsedCoin >= 1000 && iUsedCoin < 3000) {
						app.saveAchieve(3, AchieveActivity.TAG_STATE_ABLE);
					}
					if(iUsedCoin >= 3000 && iUsedCoin < 5000) {
						app.saveAchieve(4, AchieveActivity.TAG_STATE_ABLE);
					}
					if(iUsedCoin >= 5000) {
						app.saveAchieve(5, AchieveActivity.TAG_STATE_ABLE);
					}
					app.saveUsedCoin(iUsedCoin);
					
					// Lock 0 means the purchase unlocks the skill. Its level and price stay the
					// same, so the first upgrade after that costs the same as the unlock did.
					if(list.get(iTag).getLock() == 0) {
						//解锁
						list.get(iTag).setLock(1);
						app.saveSkillLock(iTag, 1);
						Toast.makeText(HeroInfoActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
					} else {
						//升级
						skillLvUp(iTag);
					}
					// The coins are saved and both coin labels updated on both the unlock path and
					// the upgrade path.
					app.saveCoin(iMoney);
					tvMoney.setText(" " + iMoney + " ");
					tvMoneyBian.setText(" " + iMoney + " ");
					skillAdapter.notifyDataSetChanged();
				} else {
					//不够钱
					if(list.get(iTag).getLock() == 1) {
						// Lock 1 means the failed purchase was an upgrade. Otherwise it was an
						// unlock.
						Toast.makeText(HeroInfoActivity.this, "金币不足"+",升级失败" , Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(HeroInfoActivity.this, "金币不足"+",解锁失败" , Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				switch (iTag) {
				//商店
				case TAG_BTN_SHOP:
					// The "beforegame" extra is set to true for ShopActivity.
					Intent intent = new Intent(HeroInfoActivity.this, ShopActivity.class);
					intent.putExtra("beforegame", true);
					startActivity(intent);
					break;
					//必杀
				case TAG_BTN_SKILL1:
					// The preference is read again at click time rather than taken from the value
					// initView used.
					if(Integer.valueOf(app.getStringPrefSec("hero_lv", "0")) >= 1) {
						handler.sendEmptyMessage(MSG_SKILL1);
					} else {
						Toast.makeText(HeroInfoActivity.this, "该技能解锁需要英雄等级达到2级", Toast.LENGTH_LONG).show();
					}
					break;
				//击退
				case TAG_BTN_SKILL2:
					if(Integer.valueOf(app.getStringPrefSec("hero_lv", "0")) >= 2) {
						handler.sendEmptyMessage(MSG_SKILL2);
					} else {
						Toast.makeText(HeroInfoActivity.this, "该技能解锁需要英雄等级达到3级", Toast.LENGTH_LONG).show();
					}
					break;
				//取消dialog
				case TAG_DIALOG_CANCEL:
					// Checking isShowing first means a second close click, or a click with no
					// dialog yet, does nothing.
					if(dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					break;

				default:
					break;
				}
			}
		}
	};
	
	//升级
	private void skillLvUp(int iIndex) {
		// Reads the stored level, saves level + 1, and rebuilds the list entry through skillUpdate
		// before the adapter is told to redraw.
		int iCurLv = app.getSkillLv(iIndex);
		int iNextLv = iCurLv + 1;
		//设置跟新数据
		app.saveSkillLv(iIndex, iNextLv);
		skillUpdate(iIndex, iNextLv);
		Toast.makeText(HeroInfoActivity.this, "升级成功", Toast.LENGTH_SHORT).show();
		skillAdapter.notifyDataSetChanged();
		//判断成就
		if(iNextLv + 1 == Tools.iSkillMaxLv) {
			if(iIndex == 0) {
				app.saveAchieve(26, AchieveActivity.TAG_STATE_ABLE);
			} else if(iIndex == 1) {
				app.saveAchieve(25, AchieveActivity.TAG_STATE_ABLE);
			} else if(iIndex == 2) {
				app.saveAchieve(28, AchieveActivity.TAG_STATE_ABLE);
			} else if(iIndex == 3) {
				app.saveAchieve(27, AchieveActivity.TAG_STATE_ABLE);
			}
		}
	}
	
	//更新
	private void skillUpdate(int iIndex,int iNextLv) {
		
		// Reloads the matching info object at the new level. The entry then gets the new level,
		// the damage text, the next upgrade price and the required hero level, and its lock is set
		// to 1.
		switch (iIndex) {
		case 0:
			dizhenInfo.setSkillEntity(iNextLv);
			SkillEntity dizhen = list.get(iIndex);
			dizhen.setLv(iNextLv);
			dizhen.setIntroduce(String.format("%s%d~%d%s","对敌人造成",dizhenInfo.iLowDem,dizhenInfo.iHighDem ,"点伤害"));
			dizhen.setLock(1);
			dizhen.setPrice(dizhenInfo.iUpdateGold);
			dizhen.setiNeedHeroLV(dizhenInfo.iNeedHeroLv);
			break;
		case 1:
			huoyuInfo.setSkillInfoEntity(iNextLv);
			SkillEntity huoyu = list.get(iIndex);
			huoyu.setLv(iNextLv);
			huoyu.setIntroduce(String.format("%s%d~%d%s","对敌人造成",huoyuInfo.iLowDem,huoyuInfo.iHighDem,"点伤害"));
			huoyu.setLock(1);
			huoyu.setPrice(huoyuInfo.iUpdateGold);
			huoyu.setiNeedHeroLV(huoyuInfo.iNeedHeroLv);
			break;
		case 2:
			luoShiInfo.setSkillInfoEntity(iNextLv);
			SkillEntity luoshi = list.get(iIndex);
			luoshi.setLv(iNextLv);
			luoshi.setIntroduce(String.format("%s%d~%d%s","对敌人造成",luoShiInfo.iLowDem,luoShiInfo.iHighDem,"点伤害"));
			luoshi.setLock(1);
			luoshi.setPrice(luoShiInfo.iUpdateGold);
			luoshi.setiNeedHeroLV(luoShiInfo.iNeedHeroLv);
			break;
		case 3:
			diciInfo.setSkillInfoEntity(iNextLv);
			SkillEntity dici = list.get(iIndex);
			dici.setLv(iNextLv);
			dici.setIntroduce(String.format("%s%d~%d%s","对敌人造成",diciInfo.iLowDem,diciInfo.iHighDem ,"点伤害"));
			dici.setLock(1);
			dici.setPrice(diciInfo.iUpdateGold);
			dici.setiNeedHeroLV(diciInfo.iNeedHeroLv);
			break;

		default:
			break;
		}
		
	}
	
	//技能适配器
	private BaseAdapter skillAdapter = new BaseAdapter() {
		// One holder field is shared by every getView call. Each call sets it before reading it,
		// either from a newly inflated row or from the recycled row's tag.
		ViewHolder holder;
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the SkillEntity. Row data is read from list directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and styled. Recycled rows keep their fonts and styling
			// and take the holder stored in their tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(HeroInfoActivity.this).inflate(R.layout.skill_item, null);
				holder.img = (ImageView)convertView.findViewById(R.id.img_skill);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_skill_name);
				holder.tv_introduce = (TextView)convertView.findViewById(R.id.tv_skill_introduce);
				holder.tv_price = (TextView)convertView.findViewById(R.id.tv_skill_price);
				holder.tv_lv = (TextView)convertView.findViewById(R.id.tv_skill_lv);
				holder.tv_name2 = (TextView)convertView.findViewById(R.id.tv_skill_name_bian);
				holder.tv_introduce2 = (TextView)convertView.findViewById(R.id.tv_skill_introduce_bian);
				holder.tv_price2 = (TextView)convertView.findViewById(R.id.tv_skill_price_bian);
				holder.tv_lv2 = (TextView)convertView.findViewById(R.id.tv_skill_lv_bian);
				holder.img_icon = (ImageView)convertView.findViewById(R.id.img_coin);
				holder.tv_lv.setTypeface(tf);
				holder.tv_lv2.setTypeface(tf);
				holder.tv_price.setTypeface(tf);
				holder.tv_price2.setTypeface(tf);
				Tools.miaobian(holder.tv_name2, 3 * Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_price2, 3* Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_lv2, 3* Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_introduce2, 3* Tools.DENSITY_LOCAL);
				holder.btn_upgrade = (Button)convertView.findViewById(R.id.btn_upgrade);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The drawable name comes from the position plus one, so position 0 looks up
			// "skill1_1".
			String strImg = String.format("skill%01d_1", position + 1);
			int iResId = getResources().getIdentifier(strImg, "drawable", getPackageName());
			holder.img.setImageResource(iResId);
			// The price gets one colour when the skill costs more than the current iMoney and
			// another when it is affordable. The colour is recomputed on every redraw, so it
			// follows purchases.
			if(list.get(position).getPrice() > iMoney){
				holder.tv_price.setTextColor(getResources().getColor(R.color.hero_info_hong));
			}else{
				holder.tv_price.setTextColor(getResources().getColor(R.color.hero_info_huang));
			}
			holder.tv_name.setText(list.get(position).getName());
			holder.tv_introduce.setText(list.get(position).getIntroduce());
			// A price of 0 hides both the price text and the coin icon.
			if(list.get(position).getPrice() == 0) {
				holder.tv_price.setVisibility(View.GONE);
				holder.img_icon.setVisibility(View.GONE);
			} else {
				holder.tv_price.setVisibility(View.VISIBLE);
				holder.tv_price.setText(" " + list.get(position).getPrice() + " ");
				holder.img_icon.setVisibility(View.VISIBLE);
			}
			// Levels are stored from 0 and shown from 1.
			holder.tv_lv.setText((list.get(position).getLv() + 1) +"");
			holder.tv_name2.setText(list.get(position).getName());
			holder.tv_introduce2.setText(list.get(position).getIntroduce());
			if(list.get(position).getPrice() == 0) {
				holder.tv_price2.setVisibility(View.GONE);
			} else {
				holder.tv_price2.setVisibility(View.VISIBLE);
				holder.tv_price2.setText(" " + list.get(position).getPrice() + " ");
			}
			
			holder.tv_lv2.setText((list.get(position).getLv() + 1) +"");
			// This tag is the list index that onClick uses to find the skill.
			holder.btn_upgrade.setTag(position);
			holder.btn_upgrade.setOnClickListener(onClick);
			//判断是否解锁
			if(list.get(position).getLock() == 1) {
				// Lock 1 shows the upgrade background. Otherwise the row shows the unlock
				// background.
				holder.btn_upgrade.setBackgroundResource(R.drawable.btn_upgrade_selector);
			} else {
				holder.btn_upgrade.setBackgroundResource(R.drawable.btn_unlocked_selector);
			}
			//判断是否满级
			if((app.getSkillLv(position) + 1) >= Tools.iSkillMaxLv) {
				// Reads the saved level from app and overrides the lock-based background once the
				// shown level reaches Tools.iSkillMaxLv.
				holder.btn_upgrade.setBackgroundResource(R.drawable.info_btn_max);
			}
			return convertView;
		}
		
	};
	
	/**
	 * Caches each row's views. Every plain view has a twin ending in 2, and both are given the
	 * same text.
	 */
	private static class ViewHolder {
		ImageView img;
		ImageView img_icon;
		TextView tv_name;
		TextView tv_introduce;
		TextView tv_price;
		TextView tv_lv;
		TextView tv_name2;
		TextView tv_introduce2;
		TextView tv_price2;
		TextView tv_lv2;
		Button btn_upgrade;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_heroinfo);
		initTools();
		initView();
	}
	
	/**
	 * Dismisses any open dialog before dropping the reference, then switches the content to
	 * null_layout before calling super.
	 */
	@Override
	protected void onDestroy() {
		lv_skill = null;
		tv_curattack = null;
		tv_curblood = null;
		tv_nextattack = null;
		tv_nextblood = null;
		img_exp = null;
		list.clear();
		list = null;
		app = null;
		btn_shop = null;
		btn_skill1 = null;
		btn_skill2 = null;
		tvMoney = null;
		tvMoneyBian = null;
		tvCurLV = null;
		tvCurLVBian = null;
		tvNextLV = null;
		tvNextLVBian = null;
		tvHeroLV = null;
		tvHeroLVBian = null;
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		tf = null;
		dizhenInfo = null;
		huoyuInfo = null;
		luoShiInfo = null;
		diciInfo = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			SoundManager.getInstance().playBgSound(this, 6);
		} else {
			SoundManager.getInstance().pauseBgSound(6);
		}
	}

}
