/*
 * Runs the pre-battle screen where the player spends coins on four active skills, buys arrow packs
 * through the pay flow, opens two passive-skill info dialogs, and then starts the chosen level.
 * onCreate calls initTools to load saved skill levels, locks and arrow counts from AppGame into
 * list_skill and iWeaponNum, then initView to bind widgets, draw the experience bar and attach the
 * two adapters. Both lists and every button share the one onClick listener, which tells row
 * buttons (tags 0 to 3) from screen buttons (tags 11 to 17) and uses bWeapon to know which list is
 * showing. Skill purchases change coins and levels in place and persist them through AppGame,
 * while arrow purchases come back through paySuccess as handler messages before the counts are
 * saved and redrawn.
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
import android.view.KeyEvent;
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
import com.callavex.game.tribalhero.pay.PayInterface;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.PayUtil;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

import java.util.ArrayList;

public class BeforeGameActivity extends Activity implements PayInterface{

	/**
	 * True while the arrow list is showing and false on the skill list; onClick reads it to decide
	 * whether a row-button tag indexes iWeaponNum or list_skill.
	 */
	private boolean bWeapon;

	/**
	 * arrWeaponName, arrWeaponIntro and iPrice are parallel arrays over the arrow rows;
	 * weaponAdapter sizes its list from arrWeaponName.length and indexes iPrice and iWeaponNum by
	 * the same position, so those must be at least as long.
	 */
	private String[] arrWeaponName={"寒冰箭X50","穿刺箭X50","散射箭X50"};
	private String[] arrWeaponIntro={"发射的箭能使敌人减速","发射的箭能穿刺一条直线上的敌人","可以一次发射3根箭攻击三个方向"};
	/**
	 * Shown in the arrow rows with a ￥ sign in front.
	 */
	private int[] iPrice={2,2,2};
	/**
	 * Four entries in the fixed order built by initTools; an entry's index is the same index used
	 * for strSkillLv, iSkillLock, app.getSkillLv and the skill row-button tag.
	 */
	private ArrayList<SkillEntity> list_skill;
		 // skill 1 2		baoji jitui
	final int TAG_BTN_SHOP=11;
	/**
	 * Screen-button tags start at 11 so they never collide with row-button tags, which are list
	 * positions 0 to 3; onClick splits the two on iTag<4.
	 */
	final int TAG_BTN_SKILL1=12;
	final int TAG_BTN_SKILL2=13;
	final int TAG_DIALOG_CANCEL=14;
	final int TAG_BTN_SKILL=15;
	final int TAG_BTN_WEAPON=16;
	final int TAG_BTN_BEGIN=17;
	/**
	 * Handler codes for the two passive-skill info dialogs; they sit far below MSG_PAY_TAG, so the
	 * pay codes 4000 to 4002 never overlap them.
	 */
	final int MSG_SKILL1=1;
	final int MSG_SKILL2=2;
	/**
	 * Base of the arrow-purchase messages: paySuccess sends MSG_PAY_TAG+(id-1) and the handler
	 * subtracts the base again to get the arrow index.
	 */
	private final int MSG_PAY_TAG=4000;
	private Button btn_shop,btn_skill1,btn_skill2,btn_weapon,btn_skill,btn_begin;
	private TextView tvMoney,tvMoneyBian,tvCurLV,tvCurLVBian,tvHeroLV,tvHeroLVBian,tv_curattack,tv_curblood;
	private ImageView img_exp,imgSwicher;
	private ListView lv_weapon,lv_skill;
	/**
	 * iHeroLv comes from app.getHeroLv() and drives the skill checks in onClick, while initView
	 * separately reads the "hero_lv" preference for the labels and passive-skill buttons. iMoney
	 * is the in-memory coin balance, written back with app.saveCoin after each skill purchase.
	 */
	private int iHeroLv,iMoney,iScene,iLevel;
	/**
	 * Arrow count per arrow row; reloaded in onResume, and the pay path adds 50 to one slot and
	 * saves it.
	 */
	private int[] iWeaponNum;
	private AppGame app;
		
	/**
	 * Holds the most recent passive-skill dialog; onClick checks it before opening the pay dialog
	 * and onDestroy dismisses it.
	 */
	private Dialog dialog;

	/**
	 * Impact typeface loaded once in initView and reused by both adapters for the level and price
	 * labels.
	 */
	private Typeface tf;

		// skill 定义
	private SkillDiZhenInfoEntity dizhenInfo;
	/**
	 * huoyuInfo, luoShiInfo and diciInfo, like dizhenInfo, hold stats for the skill's current
	 * level; skillUpdate reloads them with the new level before copying damage, price and required
	 * hero level into list_skill.
	 */
	private SkillHuoyuInfoEntity huoyuInfo;
	private SkillLuoShiInfoEntity luoShiInfo;
	private SkillDiciInfoEntity diciInfo;
	


	/**
	 * Reads the level and scene from the Intent (0 when absent), the arrow counts, and the saved
	 * skill levels and locks, then builds one SkillEntity per skill. Must run before initView,
	 * whose adapters read list_skill and iWeaponNum.
	 */
	private void initTools() {
		app=(AppGame) getApplication();
		iLevel=getIntent().getIntExtra("curlevel", 0);
		iScene=getIntent().getIntExtra("curscene", 0);
		
		bWeapon=true;
		iWeaponNum=app.getAllWeaponCount();
		
		list_skill=new ArrayList<SkillEntity>();
		// Skill levels are stored as one dash-joined string, default "0-0-0-0"; each of the four
		// fields goes through Integer.valueOf, so a non-numeric field throws NumberFormatException
		// and fewer than four fields throw ArrayIndexOutOfBoundsException.
		String strSkillLv[]=app.getStringPrefSec("skill_lv","0-0-0-0").split("-");
		int[] iSkillLock=app.getAllSkillLock();
		
		// skill 地震
		dizhenInfo=new SkillDiZhenInfoEntity();
		dizhenInfo.setSkillEntity(Integer.valueOf(strSkillLv[0]));
		SkillEntity myEntity;
		// The two branches differ only in the lock argument: a stored lock of 0 builds a locked
		// entity (0), any other stored value an unlocked one (1). The introduction is the current
		// damage range, so iLowDem 10 and iHighDem 20 format as "对敌人造成10~20点伤害". The same pattern
		// repeats for the other three skills.
		if(iSkillLock[0]==0){
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[0], 
					String.format("%s%d~%d%s", "对敌人造成",dizhenInfo.iLowDem,dizhenInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[0]), dizhenInfo.iUpdateGold,0,dizhenInfo.iNeedHeroLv);
		}else{
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[0], 
					String.format("%s%d~%d%s", "对敌人造成",dizhenInfo.iLowDem,dizhenInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[0]), dizhenInfo.iUpdateGold,1,dizhenInfo.iNeedHeroLv);
		}
		list_skill.add(myEntity);

		// skill 火雨
		huoyuInfo = new SkillHuoyuInfoEntity();
		huoyuInfo.setSkillInfoEntity(Integer.valueOf(strSkillLv[1]));
		if(iSkillLock[1]==0){
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[1], 
					String.format("%s%d~%d%s", "对敌人造成",huoyuInfo.iLowDem,huoyuInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[1]), huoyuInfo.iUpdateGold,0,huoyuInfo.iNeedHeroLv);
		}else{
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[1], 
					String.format("%s%d~%d%s", "对敌人造成",huoyuInfo.iLowDem,huoyuInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[1]), huoyuInfo.iUpdateGold,1,huoyuInfo.iNeedHeroLv);
		}
		list_skill.add(myEntity);

		// skill 落石
		luoShiInfo = new SkillLuoShiInfoEntity();
		luoShiInfo.setSkillInfoEntity(Integer.valueOf(strSkillLv[2]));
		if(iSkillLock[2]==0){
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[2], 
					String.format("%s%d~%d%s", "对敌人造成",luoShiInfo.iLowDem,luoShiInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[2]), luoShiInfo.iUpdateGold,0,luoShiInfo.iNeedHeroLv);
		}else{
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[2], 
					String.format("%s%d~%d%s", "对敌人造成",luoShiInfo.iLowDem,luoShiInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[2]), luoShiInfo.iUpdateGold,1,luoShiInfo.iNeedHeroLv);
		}
		list_skill.add(myEntity);
		
		// skill 地刺
		diciInfo = new SkillDiciInfoEntity();
		diciInfo.setSkillInfoEntity(Integer.valueOf(strSkillLv[3]));
		if(iSkillLock[3]==0){
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[3], 
					String.format("%s%d~%d%s", "对敌人造成",diciInfo.iLowDem,diciInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[3]), diciInfo.iUpdateGold,0,diciInfo.iNeedHeroLv);
		}else{
			myEntity=new SkillEntity(getResources().getStringArray(R.array.skillname)[3], 
					String.format("%s%d~%d%s", "对敌人造成",diciInfo.iLowDem,diciInfo.iHighDem,"点伤害"), 
					Integer.valueOf(strSkillLv[3]), diciInfo.iUpdateGold,1,diciInfo.iNeedHeroLv);
		}
		// list_skill now holds four entries at indices 0 to 3, matching the skill row-button tags
		// that onClick accepts through iTag<4.
		list_skill.add(myEntity);
		


	}
	
	/**
	 * Binds widgets, shows attack and HP for the level from app.getHeroLv(), draws the exp bar and
	 * wires the buttons; the hero-level labels and passive-skill buttons use the "hero_lv"
	 * preference instead.
	 */
	private void initView(){
		int iCurHeroLv = Integer.valueOf(app.getStringPrefSec("hero_lv", "0"));//英雄的当前等级
		tvMoneyBian=(TextView) findViewById(R.id.tv_top_right_money_bian);
		tvMoney=(TextView) findViewById(R.id.tv_top_right_money);
		tvCurLVBian=(TextView) findViewById(R.id.tv_cur_lv_bian);
		tvCurLV=(TextView) findViewById(R.id.tv_cur_lv);
		tvHeroLVBian=(TextView) findViewById(R.id.tv_hero_l_b);
		tvHeroLV=(TextView) findViewById(R.id.tv_hero_l);
		lv_skill=(ListView) findViewById(R.id.lv_skill);
		lv_weapon=(ListView) findViewById(R.id.lv_weapen);
		tv_curattack = (TextView) findViewById(R.id.tv_cur_attackvalue);
		iHeroLv = app.getHeroLv();
		HeroInfoEntity heroInfoEntity = new HeroInfoEntity();
		heroInfoEntity.setHeroInfo(iHeroLv);
		HeroInfoEntity heroNextInfoEntity = new HeroInfoEntity();
		// At level 29 the next-level entity reuses level 29 instead of asking HeroInfoEntity for
		// level 30.
		if(iHeroLv==29){
			heroNextInfoEntity.setHeroInfo(iHeroLv);
		}else{
			heroNextInfoEntity.setHeroInfo(iHeroLv+1);
		}
		tv_curattack.setText("攻击力:"+heroInfoEntity.iLowDem+"~"+heroInfoEntity.iHighDem);
		tv_curblood = (TextView) findViewById(R.id.tv_cur_totalblood);
		tv_curblood.setText("生命值:"+heroInfoEntity.iHP);
		
		img_exp=(ImageView) findViewById(R.id.img_hero_exp);
		imgSwicher=(ImageView) findViewById(R.id.iv_before_swicher);
		
		// 把升级经验图片进行切割(根据比例，切割出对应的宽度)
		HeroInfoEntity entity=new HeroInfoEntity();
		entity.setHeroInfo(iCurHeroLv);// 获得当前英雄信息
		int iUpEXP=entity.iUpEXP;
		int iCurExp=Integer.valueOf(app.getStringPrefSec("hero_cur_exp", "0"));
		int tempWidth=0;
		Bitmap bmpSrc = BitmapFactory.decodeResource(getResources(), R.drawable.info_hero_exp);
		// The bar width is the exp fraction of 230 density-scaled pixels: 50 of 200 exp at density
		// 1.5 gives 0.25*230*1.5 = 86.25, cut to 86. A zero iUpEXP makes the float quotient
		// infinite or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
		tempWidth=(int) ((float)iCurExp/iUpEXP*230*Tools.DENSITY_LOCAL);
		// Clamped to at least 1 because createBitmap rejects a width of 0, and to at most the
		// source width because the crop cannot reach past the source bitmap.
		if(tempWidth < 1)
			tempWidth=1;
		if(tempWidth > bmpSrc.getWidth())
			tempWidth=bmpSrc.getWidth();
		Bitmap bmpRes=Bitmap.createBitmap(bmpSrc, 0, 0, tempWidth, bmpSrc.getHeight());
		img_exp.setImageBitmap(bmpRes);
		// At the full width createBitmap gives back the source itself, which the bar then shows.
		if(bmpRes!=bmpSrc)
			bmpSrc.recycle();
		
		// Both lists use skill_item_before rows; the arrow list starts visible and the skill list
		// is hidden at the end of this method, matching bWeapon=true from initTools.
		lv_skill.setAdapter(skillAdapter);
		lv_weapon.setAdapter(weaponAdapter);
		lv_weapon.setVisibility(View.VISIBLE);
		btn_shop=(Button) findViewById(R.id.btn_shop);
		btn_shop.setTag(TAG_BTN_SHOP);
		btn_shop.setOnClickListener(onClick);
		btn_weapon=(Button) findViewById(R.id.btn_weapen);
		btn_skill=(Button) findViewById(R.id.btn_skill);
		btn_begin=(Button) findViewById(R.id.btn_begin);
		btn_weapon.setTag(TAG_BTN_WEAPON);
		btn_skill.setTag(TAG_BTN_SKILL);
		btn_begin.setTag(TAG_BTN_BEGIN);
		btn_weapon.setOnClickListener(onClick);
		btn_skill.setOnClickListener(onClick);
		btn_begin.setOnClickListener(onClick);

		
		btn_skill1=(Button) findViewById(R.id.btn_skill1);
		btn_skill1.setTag(TAG_BTN_SKILL1);
		btn_skill2=(Button) findViewById(R.id.btn_skill2);
		btn_skill2.setTag(TAG_BTN_SKILL2);
		// Passive-skill buttons look locked below stored hero levels 1 and 2; they stay clickable
		// either way, and onClick repeats the same level check before asking for the info dialog.
		if (iCurHeroLv >= 1){
			btn_skill1.setBackgroundResource(R.drawable.btn_skill1_selector);
		} else {
			btn_skill1.setBackgroundResource(R.drawable.info_skill_lock);
		}
		btn_skill1.setOnClickListener(onClick);
		if (iCurHeroLv >= 2){
			btn_skill2.setBackgroundResource(R.drawable.btn_skill2_selector);
		} else {
			btn_skill2.setBackgroundResource(R.drawable.info_skill_lock);
		}
		btn_skill2.setOnClickListener(onClick);
		
		tf = Typeface.createFromAsset(getAssets(), "fonts/Impact.ttf");
		tvMoneyBian.setTypeface(tf);
		tvMoney.setTypeface(tf);
		tvCurLV.setTypeface(tf);
		tvCurLVBian.setTypeface(tf);
		tvHeroLV.setTypeface(tf);
		tvHeroLVBian.setTypeface(tf);
		// Each value is written to both a label and its ...Bian twin, and only the twins get
		// Tools.miaobian, so coin and level text must be set on both together, as onClick does
		// after a purchase.
		Tools.miaobian(tvMoneyBian, 3.0f * Tools.DENSITY_LOCAL);
		Tools.miaobian(tvCurLVBian, 3.0f * Tools.DENSITY_LOCAL);
		Tools.miaobian(tvHeroLVBian, 3.0f * Tools.DENSITY_LOCAL);
		iMoney=app.getCoin();
		tvMoney.setText(" "+iMoney+" ");
		tvMoneyBian.setText(" "+iMoney+" ");
		tvHeroLV.setText(" "+ (iCurHeroLv+1) +" ");	// 等级数比当前等级多1
		tvHeroLVBian.setText(" "+ (iCurHeroLv+1) +" ");
		lv_skill.setVisibility(View.INVISIBLE);
		
	}
	
	// 升级的方法
	private void skillLvUp(int iIndex) {
		// Reads the stored level from app, adds one, saves it, then calls skillUpdate so the
		// entity shows the new damage, price and required hero level. onClick has already deducted
		// the old price before calling here.
		int iLv = app.getSkillLv(iIndex);// 得到技能等级
			iLv+=1;
			app.saveSkillLv(iIndex, iLv);
			skillUpdate(iIndex, iLv);// 购买以后对数值等级进行更新
			Toast.makeText(this, "升级成功", Toast.LENGTH_SHORT).show();
			// Redraws the row so its button switches to info_btn_max once the stored level plus
			// one reaches Tools.iSkillMaxLv.
			skillAdapter.notifyDataSetChanged();// 通知适配器重绘
			// 升级后达到满级时保存技能满级成就
			if(iLv+1==Tools.iSkillMaxLv){
				// Each skill index maps to its own achievement id, saved as TAG_STATE_ABLE only on
				// the upgrade that makes the stored level plus one equal Tools.iSkillMaxLv.
				if(iIndex==0){//地震
					app.saveAchieve(26, AchieveActivity.TAG_STATE_ABLE);
				}else if(iIndex==1){//火雨
					app.saveAchieve(25, AchieveActivity.TAG_STATE_ABLE);
				}else if(iIndex==2){//落石
					app.saveAchieve(28, AchieveActivity.TAG_STATE_ABLE);
				}else if(iIndex==3){//地刺
					app.saveAchieve(27, AchieveActivity.TAG_STATE_ABLE);
				}
			}
	}
	
	// 技能升级实现具体更新
	private void skillUpdate(int iSkillIndex, int iSkillLv){
		// Reloads the skill's stat object for the new level and copies its values into the
		// matching list_skill entry; an index outside 0 to 3 does nothing. Lock is set to 1
		// because the only caller, skillLvUp, runs only for unlocked skills.
		SkillEntity entity=null;
		switch (iSkillIndex) {
		case 0:// 地震升级
			dizhenInfo.setSkillEntity(iSkillLv);
			entity = list_skill.get(iSkillIndex);
			entity.setLv(iSkillLv);
			entity.setIntroduce(String.format("%s%d~%d%s", "对敌人造成",dizhenInfo.iLowDem,dizhenInfo.iHighDem,"点伤害"));
			entity.setLock(1);
			entity.setPrice(dizhenInfo.iUpdateGold);
			entity.setiNeedHeroLV(dizhenInfo.iNeedHeroLv);
			break;
		case 1:// 火雨升级
			huoyuInfo.setSkillInfoEntity(iSkillLv);
			entity = list_skill.get(iSkillIndex);
			entity.setLv(iSkillLv);
			entity.setIntroduce(String.format("%s%d~%d%s", "对敌人造成",huoyuInfo.iLowDem,huoyuInfo.iHighDem,"点伤害"));
			entity.setLock(1);
			entity.setPrice(huoyuInfo.iUpdateGold);
			entity.setiNeedHeroLV(huoyuInfo.iNeedHeroLv);
			break;
		case 2:// 落石升级
			luoShiInfo.setSkillInfoEntity(iSkillLv);
			entity = list_skill.get(iSkillIndex);
			entity.setLv(iSkillLv);
			entity.setIntroduce(String.format("%s%d~%d%s", "对敌人造成",luoShiInfo.iLowDem,luoShiInfo.iHighDem,"点伤害"));
			entity.setLock(1);
			entity.setPrice(luoShiInfo.iUpdateGold);
			entity.setiNeedHeroLV(luoShiInfo.iNeedHeroLv);
			break;
		case 3:// 地刺升级
			diciInfo.setSkillInfoEntity(iSkillLv);
			entity = list_skill.get(iSkillIndex);
			entity.setLv(iSkillLv);
			entity.setIntroduce(String.format("%s%d~%d%s", "对敌人造成",diciInfo.iLowDem,diciInfo.iHighDem,"点伤害"));
			entity.setLock(1);
			entity.setPrice(diciInfo.iUpdateGold);
			entity.setiNeedHeroLV(diciInfo.iNeedHeroLv);
			break;
		default:
			break;
		}
	}
	
	private View.OnClickListener onClick=new View.OnClickListener() {
		
		public void onClick(View v) {
			SoundManager.getInstance().playGameSound(4);
			// Every view wired to this listener has an Integer tag: row buttons carry their list
			// position and screen buttons carry the TAG_ constants.
			int iTag=(Integer)v.getTag();
			if(iTag<4){
				// The same position tag means an arrow row here and a skill row in the else
				// branch; bWeapon follows the visible list.
				if(bWeapon){
					// No pay dialog opens while a passive-skill dialog is showing.
					if(dialog==null||!dialog.isShowing()){
						// Caps the quiver at 999: with 950 arrows, 950+50 = 1000 exceeds it and
						// only the toast shows, while 949 still allows one pack.
						if((iWeaponNum[iTag]+50)>999){
							Toast.makeText(getApplicationContext(), "箭囊已经满了,请先使用一些弓箭吧~", Toast.LENGTH_LONG).show();
						}else{
							// The pay id is the row plus 1; paySuccess subtracts 1 again, so an id
							// of 2 becomes message 4001 and arrow index 1.
							PayUtil.showPayDialog(BeforeGameActivity.this, iTag+1);
						}
					}
				}
				else{
					// Affordability is checked before the level checks, so a player short of coins
					// gets the coin toast even for a maxed skill.
					if(iMoney>=list_skill.get(iTag).getPrice()){
						//技能升级限制
						switch (iTag) {
						case 0:// 地震
							// A stored level of 9 or higher refuses any further purchase.
							if(app.getSkillLv(iTag)>=9){
								Toast.makeText(BeforeGameActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
								return;
							}
							// The required hero level is compared with iHeroLv+1, the displayed
							// level, so a stored level of 1 passes a requirement of 2 and the
							// empty branch lets the purchase continue after the switch. A
							// requirement of exactly 2 gives the unlock wording, anything else the
							// upgrade wording; the other three skills make the same choice on 3.
							if(iHeroLv+1>=list_skill.get(iTag).getiNeedHeroLV()){
								
							}else{
								if(list_skill.get(iTag).getiNeedHeroLV()==2){
									Toast.makeText(BeforeGameActivity.this, "解锁需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(BeforeGameActivity.this, "升级需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}
								return;
							}
							break;
						case 1:// 火雨
							if(app.getSkillLv(iTag)>=9){
								Toast.makeText(BeforeGameActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
								return;
							}
							if(iHeroLv+1>=list_skill.get(iTag).getiNeedHeroLV()){
								
							}else{
								if(list_skill.get(iTag).getiNeedHeroLV()==3){
									Toast.makeText(BeforeGameActivity.this, "解锁需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(BeforeGameActivity.this, "升级需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}
								return;
							}
							break;
						case 2:// 落石
							if(app.getSkillLv(iTag)>=9){
								Toast.makeText(BeforeGameActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
								return;
							}
							if(iHeroLv+1>=list_skill.get(iTag).getiNeedHeroLV()){
								
							}else{
								if(list_skill.get(iTag).getiNeedHeroLV()==3){
									Toast.makeText(BeforeGameActivity.this, "解锁需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(BeforeGameActivity.this, "升级需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}
								return;
							}
							break;
						case 3://地刺
							if(app.getSkillLv(iTag)>=9){
								Toast.makeText(BeforeGameActivity.this, "已达到最高等级", Toast.LENGTH_SHORT).show();
								return;
							}
							if(iHeroLv+1>=list_skill.get(iTag).getiNeedHeroLV()){
								
							}else{
								if(list_skill.get(iTag).getiNeedHeroLV()==3){
									Toast.makeText(BeforeGameActivity.this, "解锁需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(BeforeGameActivity.this, "升级需要英雄等级"+list_skill.get(iTag).getiNeedHeroLV(), Toast.LENGTH_SHORT).show();
								}
								return;
							}
							break;
						}
						// Coins are deducted at the current price before skillLvUp replaces that
						// price with the next level's.
						iMoney=iMoney-list_skill.get(iTag).getPrice();
						// 计算已经消费的金额
						int iTotalUsedCoin = app.getUsedCoin() + list_skill.get(iTag).getPrice();
						// 将每次的已经消费金额存入缓存中
						app.saveUsedCoin(iTotalUsedCoin);
						// 按累计消费金额保存对应成就
                        if(iTotalUsedCoin>0&&iTotalUsedCoin<500){
                            //第1级
                            app.saveAchieve(1, AchieveActivity.TAG_STATE_ABLE);
                        }
                        // The spending bands do not overlap, so each call saves just the
                        // achievement whose band holds the new total: 480 spent plus a 40-coin
                        // price gives 520, which saves id 2 alone.
                        if(iTotalUsedCoin>=500&&iTotalUsedCoin<1000){
                            //第2级
                            app.saveAchieve(2, AchieveActivity.TAG_STATE_ABLE);
                        }
                        if(iTotalUsedCoin>=1000&&iTotalUsedCoin<3000){
                            //第3级
                        	app.saveAchieve(3, AchieveActivity.TAG_STATE_ABLE);
                        }
                        if(iTotalUsedCoin>=3000&&iTotalUsedCoin<5000){
                            //第4级
                        	app.saveAchieve(4, AchieveActivity.TAG_STATE_ABLE);
                        }
                        if(iTotalUsedCoin>=5000){
                            //第5级
                        	app.saveAchieve(5, AchieveActivity.TAG_STATE_ABLE);
                        }
                        app.saveUsedCoin(iTotalUsedCoin);
						// Lock 0 means locked and 1 means unlocked. The first purchase only
						// unlocks the skill; later purchases go through skillLvUp.
						if(list_skill.get(iTag).getLock()==0){
							list_skill.get(iTag).setLock(1);
							app.saveSkillLock(iTag, 1);
							Toast.makeText(BeforeGameActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
						}else{
							skillLvUp(iTag);
						}
						// The balance is saved and both coin labels redrawn; the skill list is
						// redrawn too, so price colors follow the new balance.
						app.saveCoin(iMoney);
						tvMoney.setText(" "+iMoney+" ");
						tvMoneyBian.setText(" "+iMoney+" ");
						skillAdapter.notifyDataSetChanged();
					}
					else if(list_skill.get(iTag).getLock()==1){
						// Not enough coins: an unlocked skill (lock 1) gets the upgrade-failed
						// toast, a locked one the unlock-failed toast.
						Toast.makeText(BeforeGameActivity.this, "金币不足,升级失败", Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(BeforeGameActivity.this, "金币不足,解锁失败", Toast.LENGTH_SHORT).show();
					}
				}
				
			}else{
				switch (iTag) {
				case TAG_BTN_SHOP:
					// The beforegame extra is passed to ShopActivity; when the player comes back,
					// onResume reloads the arrow counts.
					Intent shopIntent=new Intent(BeforeGameActivity.this, ShopActivity.class);
					shopIntent.putExtra("beforegame", true);
					startActivity(shopIntent);
					break;
				
				case TAG_BTN_SKILL1:
					// Reads the stored hero level again from preferences, shadowing the iHeroLv
					// field; stored level 1 is displayed level 2, the level the toast names.
					int iHeroLv = Integer.valueOf(app.getStringPrefSec("hero_lv", "0"));
					if(iHeroLv>=1){
						// The dialog is built in handler; MSG_SKILL1 selects the first
						// passive-skill dialog.
						handler.sendEmptyMessage(MSG_SKILL1);
					}else{
						Toast.makeText(BeforeGameActivity.this, "该技能解锁需要英雄等级达到2级", Toast.LENGTH_LONG).show();
					}
					
					break;
				case TAG_BTN_SKILL2:
					iHeroLv = Integer.valueOf(app.getStringPrefSec("hero_lv", "0"));
					if(iHeroLv>=2){
						handler.sendEmptyMessage(MSG_SKILL2);
					}else{
						Toast.makeText(BeforeGameActivity.this, "该技能解锁需要英雄等级达到3级", Toast.LENGTH_LONG).show();
					}
					break;
				// Sent by the cancel button inside the passive-skill dialogs, which handler tags
				// with this value.
				case TAG_DIALOG_CANCEL:
					if(dialog!=null&&dialog.isShowing()){
						dialog.dismiss();
					}
					break;
				case TAG_BTN_SKILL:
					// Switching tabs swaps the switcher image, flips which list is visible and
					// sets bWeapon for the next row click.
					imgSwicher.setBackgroundResource(R.drawable.btn_before_1);
					lv_weapon.setVisibility(View.INVISIBLE);
					lv_skill.setVisibility(View.VISIBLE);
					bWeapon=false;
					break;
				case TAG_BTN_WEAPON:
					imgSwicher.setBackgroundResource(R.drawable.btn_before_0);
					lv_weapon.setVisibility(View.VISIBLE);
					lv_skill.setVisibility(View.INVISIBLE);
					bWeapon=true;
					break;
				
				case TAG_BTN_BEGIN:
					// Starts TempActivity with gameactivity=true plus the level and scene this
					// screen received, then finish() removes this screen from the back stack.
					Intent intent=new Intent(BeforeGameActivity.this, TempActivity.class);
					intent.putExtra("gameactivity", true);
					intent.putExtra("curlevel", iLevel);
					intent.putExtra("curscene", iScene);
					startActivity(intent);
					finish();

				default:
					break;
				}
			}
			
			
		}
	};
	/**
	 * Created as a field, so it uses the looper of the thread that builds the activity, the main
	 * thread, and its dialog and list updates run there.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(final android.os.Message msg) {
			super.handleMessage(msg);
			SoundManager.getInstance().playGameSound(4);
			switch (msg.what) {
				case MSG_SKILL1:
					// Each message replaces the dialog field with a new Dialog; its cancel button
					// routes back to onClick through TAG_DIALOG_CANCEL, and setting the tag after
					// the listener is harmless because the tag is read only on click.
					dialog=new Dialog(BeforeGameActivity.this, R.style.dialog1);
					dialog.setContentView(R.layout.info_skill_dialog);
					((ImageView)dialog.findViewById(R.id.iv_skillname)).setBackgroundResource(R.drawable.baoji);
					((TextView)dialog.findViewById(R.id.tv_skillintroduce)).setText("有一定几率让主角的下一次攻击产生双倍伤害");
					((Button)dialog.findViewById(R.id.btn_cancel)).setOnClickListener(onClick);
					((Button)dialog.findViewById(R.id.btn_cancel)).setTag(TAG_DIALOG_CANCEL);
					dialog.show();
					break;
				case MSG_SKILL2:
					dialog=new Dialog(BeforeGameActivity.this, R.style.dialog1);
					dialog.setContentView(R.layout.info_skill_dialog);
					((ImageView)dialog.findViewById(R.id.iv_skillname)).setBackgroundResource(R.drawable.jitui);
					((TextView)dialog.findViewById(R.id.tv_skillintroduce)).setText("有一定几率让主角的下一次攻击击退敌兵一定距离");
					((Button)dialog.findViewById(R.id.btn_cancel)).setOnClickListener(onClick);
					((Button)dialog.findViewById(R.id.btn_cancel)).setTag(TAG_DIALOG_CANCEL);
					dialog.show();
					
					break;
				// Pay messages 4000 to 4002 map to arrow rows 0 to 2; a pack adds 50 arrows, which
				// are saved before the list redraws.
				case MSG_PAY_TAG:
				case MSG_PAY_TAG+1:
				case MSG_PAY_TAG+2:
					int wea=msg.what-MSG_PAY_TAG;
					iWeaponNum[wea]+=50;
					app.saveWeaponCount(wea, iWeaponNum[wea]);
					weaponAdapter.notifyDataSetChanged();
					break;
				default:
					break;
				
			}
		};
	};
	/**
	 * Builds each skill row from list_skill; the holder is stored in the row's tag, so recycled
	 * rows skip the findViewById calls.
	 */
	private BaseAdapter skillAdapter=new BaseAdapter() {
		ViewHolder holder;
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(BeforeGameActivity.this).inflate(R.layout.skill_item_before, null);
				holder.img=(ImageView) convertView.findViewById(R.id.img_skill);
				holder.tv_name=(TextView) convertView.findViewById(R.id.tv_skill_name);
				holder.tv_introduce=(TextView) convertView.findViewById(R.id.tv_skill_introduce);
				holder.tv_price=(TextView) convertView.findViewById(R.id.tv_skill_price);
				holder.tv_lv=(TextView) convertView.findViewById(R.id.tv_skill_lv);
				
				holder.tv_name2=(TextView) convertView.findViewById(R.id.tv_skill_name_bian);
				holder.tv_introduce2=(TextView) convertView.findViewById(R.id.tv_skill_introduce_bian);
				holder.tv_price2=(TextView) convertView.findViewById(R.id.tv_skill_price_bian);
				holder.tv_lv2=(TextView) convertView.findViewById(R.id.tv_skill_lv_bian);
				
				holder.tv_lv.setTypeface(tf);
				holder.tv_lv2.setTypeface(tf);
				holder.tv_price.setTypeface(tf);
				holder.tv_price2.setTypeface(tf);
				
				Tools.miaobian(holder.tv_name2, 3.0f * Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_price2, 3.0f * Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_lv2, 3.0f * Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_introduce2, 3.0f * Tools.DENSITY_LOCAL);
				holder.btn_upgrade=(Button) convertView.findViewById(R.id.btn_upgrade);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			// Row icons are looked up by name: position 0 gives drawable "skill1_1", position 3
			// gives "skill4_1"; getIdentifier returns 0 when no such drawable exists.
			String name="skill"+String.format("%01d_1", position+1);
            int id=getResources().getIdentifier(name, "drawable", getPackageName());
			holder.img.setImageResource(id);
			// The price is red when it exceeds the current balance and yellow otherwise; both
			// branches set a color, so a recycled row never keeps a stale one.
			if(list_skill.get(position).getPrice()>iMoney){
				holder.tv_price.setTextColor(getResources().getColor(R.color.hero_info_hong));
			}else{
				holder.tv_price.setTextColor(getResources().getColor(R.color.hero_info_huang));
			}
			holder.tv_name.setText(list_skill.get(position).getName());
			holder.tv_introduce.setText(list_skill.get(position).getIntroduce());
			// A price of 0 hides the price label here and its twin below.
			if(list_skill.get(position).getPrice()==0){
				holder.tv_price.setVisibility(View.GONE);
			}else{
				holder.tv_price.setVisibility(View.VISIBLE);
                holder.tv_price.setText(" "+list_skill.get(position).getPrice()+" ");
			}
            //+1 显示的等级是比当前等级多1
            holder.tv_lv.setText(String.valueOf(list_skill.get(position).getLv()+1));
            
            holder.tv_name2.setText(list_skill.get(position).getName());
            holder.tv_introduce2.setText(list_skill.get(position).getIntroduce());
			if(list_skill.get(position).getPrice()==0){
				holder.tv_price2.setVisibility(View.GONE);
			}else{
				holder.tv_price2.setVisibility(View.VISIBLE);
				holder.tv_price2.setText(" "+list_skill.get(position).getPrice()+" ");
			}
			holder.tv_lv2.setText(String.valueOf(list_skill.get(position).getLv()+1));
			// The row button's tag is its position, which onClick treats as a skill index while
			// bWeapon is false.
			holder.btn_upgrade.setTag(position);
			holder.btn_upgrade.setOnClickListener(onClick);
			if (list_skill.get(position).getLock()==1) {
				holder.btn_upgrade.setBackgroundResource(R.drawable.btn_upgrade_selector);
			} else {
				holder.btn_upgrade.setBackgroundResource(R.drawable.btn_unlocked_selector);
			}
			// 等级数比当前等级多1
			if(app.getSkillLv(position)+1>=Tools.iSkillMaxLv){
				holder.btn_upgrade.setBackgroundResource(R.drawable.info_btn_max);
			}
			return convertView;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		// Returns the position itself, not the SkillEntity; code that needs the entity reads
		// list_skill directly.
		public Object getItem(int position) {
			return position;
		}
		
		public int getCount() {
			return list_skill.size();
		}
	};
	
	
	/**
	 * Builds the arrow rows from the parallel arrays and iWeaponNum; the level label shows the
	 * arrow count, and the coin icon is hidden while prices are written with ￥.
	 */
	private BaseAdapter weaponAdapter=new BaseAdapter() {
		
		private ViewHolder holder;

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				holder=new ViewHolder();
				convertView=LayoutInflater.from(BeforeGameActivity.this).inflate(R.layout.skill_item_before, null);
				holder.img=(ImageView) convertView.findViewById(R.id.img_skill);
				holder.img_icon=(ImageView) convertView.findViewById(R.id.img_coin);
				holder.tv_name=(TextView) convertView.findViewById(R.id.tv_skill_name);
				holder.tv_introduce=(TextView) convertView.findViewById(R.id.tv_skill_introduce);
				holder.tv_price=(TextView) convertView.findViewById(R.id.tv_skill_price);
				holder.tv_lv=(TextView) convertView.findViewById(R.id.tv_skill_lv);
				
				holder.tv_name2=(TextView) convertView.findViewById(R.id.tv_skill_name_bian);
				holder.tv_introduce2=(TextView) convertView.findViewById(R.id.tv_skill_introduce_bian);
				holder.tv_price2=(TextView) convertView.findViewById(R.id.tv_skill_price_bian);
				holder.tv_lv2=(TextView) convertView.findViewById(R.id.tv_skill_lv_bian);
				
				holder.tv_lv.setTypeface(tf);
				holder.tv_lv2.setTypeface(tf);
				holder.tv_price.setTypeface(tf);
				holder.tv_price2.setTypeface(tf);
				
				Tools.miaobian(holder.tv_name2, 3.0f * Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_price2, 3.0f * Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_lv2, 3.0f * Tools.DENSITY_LOCAL);
				Tools.miaobian(holder.tv_introduce2, 3.0f * Tools.DENSITY_LOCAL);
				holder.btn_upgrade=(Button) convertView.findViewById(R.id.btn_upgrade);
				// The buy background is set once when the row is inflated, since every arrow row
				// uses the same button image.
				holder.btn_upgrade.setBackgroundResource(R.drawable.btn_beforebuy_s);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			// Position 0 gives drawable "weapon1_2", position 2 gives "weapon3_2".
			String name="weapon"+String.format("%01d_2", position+1);
            int id=getResources().getIdentifier(name, "drawable", getPackageName());
			holder.img.setImageResource(id);
			holder.img_icon.setVisibility(View.INVISIBLE);
			if(iPrice[position]>iMoney){
				holder.tv_price.setTextColor(getResources().getColor(R.color.hero_info_hong));
			}
			holder.tv_name.setText(arrWeaponName[position]);
			holder.tv_introduce.setText(arrWeaponIntro[position]);
			holder.tv_price.setText(" ￥"+iPrice[position]+" ");
            holder.tv_lv.setText(String.valueOf(iWeaponNum[position]));
            
            holder.tv_name2.setText(arrWeaponName[position]);
            holder.tv_introduce2.setText(arrWeaponIntro[position]);
            holder.tv_price2.setText(" ￥"+iPrice[position]+" ");
			holder.tv_lv2.setText(String.valueOf(iWeaponNum[position]));
			holder.btn_upgrade.setTag(position);
			holder.btn_upgrade.setOnClickListener(onClick);
			return convertView;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public Object getItem(int position) {
			return position;
		}
		
		public int getCount() {
			return arrWeaponName.length;
		}
	};

	/**
	 * Caches one row's views; the ...2 fields are the miaobian twins of the same texts, and only
	 * weaponAdapter looks up img_icon.
	 */
	static private class ViewHolder{
		ImageView img;
		TextView tv_name;
		TextView tv_introduce;
		TextView tv_price;
		TextView tv_lv;
		
		TextView tv_name2;
		TextView tv_introduce2;
		TextView tv_price2;
		TextView tv_lv2;
		
		Button btn_upgrade;
		ImageView img_icon;
		

	}

	/**
	 * The layout must be set before initView calls findViewById, and initTools must run before
	 * initView.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beforeactivity);
		initTools();
		initView();
	}

	
	// 从商店回来时重读箭数, 商店里买的箭也算进来
	protected void onResume() {
		super.onResume();
		// Replaces the array reference, which the adapter picks up because getView reads the field
		// on each call.
		iWeaponNum=app.getAllWeaponCount();
		weaponAdapter.notifyDataSetChanged();
	}

	/**
	 * Dismisses a dialog that is still showing before the activity goes, clears held references,
	 * and swaps in null_layout before super.onDestroy.
	 */
	protected void onDestroy() {
		lv_skill=null;
		lv_weapon=null;
		tv_curattack=null;
		tv_curblood=null;
		img_exp=null;
		imgSwicher=null;
		list_skill.clear();
		list_skill=null;
		arrWeaponName=null;
		arrWeaponIntro=null;
		iPrice=null;
		iWeaponNum=null;
		app=null;
		btn_shop=null;
		btn_skill1=null;
		btn_skill2=null;
		btn_weapon=null;
		btn_skill=null;
		btn_begin=null;
		tvMoney=null;
		tvMoneyBian=null;
		tvCurLV=null;
		tvCurLVBian=null;
		tvHeroLV=null;
		tvHeroLVBian=null;
		if(dialog!=null&&dialog.isShowing())
			dialog.dismiss();
		dialog=null;
		tf = null;
		
		dizhenInfo=null;
		huoyuInfo=null;
		luoShiInfo=null;
		diciInfo=null;
		
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}
	
	/**
	 * Back opens LevelActivity for the current scene and finishes this screen; other keys go
	 * straight to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			Intent mapIntent=new Intent(this, LevelActivity.class);
			mapIntent.putExtra("scene", iScene);
			startActivity(mapIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// 播放背景音乐
	public void onWindowFocusChanged(boolean hasFocus){
		// Losing focus pauses background track 6 and regaining focus plays it again.
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			SoundManager.getInstance().playBgSound(this, 6);
		}else{
			SoundManager.getInstance().pauseBgSound(6);
		}
	}

	@Override
	public void paySuccess(int id) {
		// Routes the count update through handler, turning id 1 into message 4000; an id outside 1
		// to 3 falls to the handler's default and changes nothing. The "verification" preference
		// is then set to "false".
		Message paymsg=handler.obtainMessage();
		paymsg.what=MSG_PAY_TAG+(id-1);
		handler.sendMessage(paymsg);
		app.setStringPrefSec("verification", "false");
	}

	/**
	 * Does nothing, so arrow counts and coins stay as they were.
	 */
	@Override
	public void payFailed(int id) {
		
		
	}
		
}
