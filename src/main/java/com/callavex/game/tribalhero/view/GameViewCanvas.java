/*
 * Runs one game screen on a SurfaceView: it owns the hero, the enemy, weapon and tip lists and
 * three placeable skills, and it reads the enemy spawn queues held by GameActivity. Each call to
 * logic() advances one tick: the hero, skill timers, enemy updates with skill and weapon hits,
 * weapon movement, then the spawn countdown. draw() paints every layer from background to turret,
 * and onTouchEvent turns touches into skill choice, placement, release or shooting. surfaceCreated
 * starts a CanvasThread bound to this view, and surfaceDestroyed clears its run flag. The lists
 * are CopyOnWriteArrayList, so each loop walks a snapshot even while items are added or removed.
 */
package com.callavex.game.tribalhero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.callavex.game.tribalhero.activity.AchieveActivity;
import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.map.MapSprite;
import com.callavex.game.tribalhero.role.Enemy;
import com.callavex.game.tribalhero.role.Hero;
import com.callavex.game.tribalhero.role.SkillHuoyu;
import com.callavex.game.tribalhero.role.SkillLast;
import com.callavex.game.tribalhero.role.SkillShandian;
import com.callavex.game.tribalhero.role.TipsSprite;
import com.callavex.game.tribalhero.role.Weapon;
import com.callavex.game.tribalhero.utils.AppGame;
import com.callavex.game.tribalhero.utils.Const;
import com.callavex.game.tribalhero.utils.SoundManager;
import com.callavex.game.tribalhero.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameViewCanvas extends SurfaceView implements SurfaceHolder.Callback{
	
	private AppGame app;
	private GameActivity act;
	/**
	 * Holds this view so it can be passed to Hero and TipsSprite, which take the canvas as a
	 * constructor argument.
	 */
	private GameViewCanvas gameCanvas;
	private SurfaceHolder holder;
	private CanvasThread thread = null;
	
	private MapSprite mapSprite;
	
	//元素：英雄、怪物、武器、提示
	public Hero heroSprite = null;
	/**
	 * Kept in the order set by Enemy's compareTo; it is re-sorted only when addMonsterByY adds a
	 * new enemy.
	 */
	public CopyOnWriteArrayList<Enemy> arrEnemys = null;
	/**
	 * Scratch list for addMonsterByY; it is empty between calls.
	 */
	private ArrayList<Enemy> tempEnemys = null;
	public CopyOnWriteArrayList<Weapon> arrWeapons = null;
	public CopyOnWriteArrayList<TipsSprite> arrTips = null;
	
	//状态图标和触屏事件的X/Y坐标
	public float touch_x, touch_y;
	private float iSkill_X;
	private float iSkill_Y;
	/**
	 * Skill icon radius in pixels; iSkill_X is the right edge of the icon bar and iSkill_Y its top
	 * edge.
	 */
	private int iSkill_R;
	
	//技能类型
	private final int SKILL_DIZHENG = 0;
	private final int SKILL_HUOYU = 1;
	private final int SKILL_SHANDIAN = 2;
	private final int SKILL_LAST = 3;
	
	//技能类
	private SkillHuoyu skillHuoyu;
	private SkillShandian skillShandian;
	private SkillLast skillLast;
	
	//距下一只怪物出现的时间
	private int iAddTime;
	
	private boolean bShootable;
	private int iHeroBeAttValue;
	
	//统计技能生效时间
	private int skill_count_1;
	private int skill_count_2;
	private int skill_count_3;
	
	//炮台的X坐标
	private float fBarX;
	//炮台的Y坐标
	private float fBarY;
	
	/**
	 * The context must be a GameActivity, because it is cast to one. The skill objects take their
	 * durations from that activity's skill info.
	 */
	public GameViewCanvas(Context context) {
		super(context);

		Log.v("qq", "GameViewCanvas");
		act = (GameActivity) context;
		app = (AppGame)act.getApplication();
		
		holder = getHolder();
		holder.addCallback(this);
		
		//创建画笔
		Tools.mPaint = new Paint();
		
		//保存自身引用
		gameCanvas = this;
		
		//创建地图
		mapSprite = new MapSprite(act);
		
		//初始化怪物
		arrEnemys = new CopyOnWriteArrayList<Enemy>();
		tempEnemys = new ArrayList<Enemy>();
		
		//初始化各种武器
		arrWeapons = new CopyOnWriteArrayList<Weapon>();
		arrTips = new CopyOnWriteArrayList<TipsSprite>();
		
		//初始化英雄
		heroSprite = new Hero(act, gameCanvas);
		
		//创建技能对象，传入持续时间
		skillHuoyu = new SkillHuoyu(act, act.huoyuInfo.iDuration);
		skillShandian = new SkillShandian(act, act.luoShiInfo.iDuration);
		skillLast = new SkillLast(act, act.diciInfo.iDuration);
		
		// Runs after the objects are built; it also takes the first delay from act.arrEnemyTime.
		initData();
	}
	
	//*** 初始化 ***//
	private void initData(){
		
		// Touches at or left of this x never start shooting.
		Tools.iEndX = 140*Tools.DENSITY_LOCAL;

		//设置技能的位置
		iSkill_R = (int) (51*Tools.DENSITY_LOCAL);
		// Four icon slots, each R plus the scaled left space wide: at density 1 with R = 51 and a
		// left space of 9, each slot is 60 px and the bar ends at x = 240.
		iSkill_X = (iSkill_R+Tools.iLeftSpace*Tools.DENSITY_LOCAL)*4;
		iSkill_Y = Tools.iScreen_Height - iSkill_R - Tools.iBottonSpace*Tools.DENSITY_LOCAL;
		
		// Takes the first spawn delay, so act.arrEnemyTime has to hold at least one value here.
		iAddTime = act.arrEnemyTime.poll();
		
		skill_count_1 = 0;
		skill_count_2 = 0;
		skill_count_3 = 0;
		
		// Places the turret bitmap flush with the bottom-right corner of the screen.
		fBarX = Tools.iScreen_Width - act.bmpBarrier.getWidth();
		fBarY = Tools.iScreen_Height - act.bmpBarrier.getHeight();
	}
	
	//加入新怪物后将所有怪物排序放置
	private void addMonsterByY(Enemy m){
		
		for(Enemy e : arrEnemys){
			tempEnemys.add(e);
		}
		
		tempEnemys.add(m);
		
		Collections.sort(tempEnemys);
		
		// removeAll with the list itself empties it before the sorted copy is added back.
		arrEnemys.removeAll(arrEnemys);
		arrEnemys.addAll(tempEnemys);
		
		// Empties the scratch list so the next call starts from nothing.
		tempEnemys.removeAll(tempEnemys);
	}
	
	//逻辑函数：执行所有元素的动作和显示图标刷新判断
	public void logic(){
		
		// While paused, nothing moves and no spawn countdown runs.
		if(!Tools.bPaused){
			//刷新英雄动作
			heroSprite.logic();
			
			if(skillHuoyu.bOccured){
				skill_count_1++;
			}
			if(skillShandian.bOccured){
				skill_count_2++;
			}
			if(skillLast.bOccured){
				skill_count_3++;
			}
			
			//刷新怪物动作 并 判断是否被武器打中
			for(Enemy enemy : arrEnemys){
				enemy.logic();
				
				// Damage is a random value in [low, high): with low 20 and high 50 it is 20 to 49.
				// nextInt needs a positive bound, so high must be greater than low.
				if((skill_count_1>=15) && (enemy.beAttackedBySkill(skillHuoyu.x, skillHuoyu.y, skillHuoyu.r)) && (enemy.iState != Enemy.STATE_ENEMY_DEAD)){
					enemy.beAttacked(Const.RANDOM.nextInt(act.huoyuInfo.iHighDem-act.huoyuInfo.iLowDem)+act.huoyuInfo.iLowDem, 2);
				}
				
				if((skill_count_2>=15) && (enemy.beAttackedBySkill(skillShandian.x, skillShandian.y, skillShandian.r)) && (enemy.iState != Enemy.STATE_ENEMY_DEAD)){
					enemy.beAttacked(Const.RANDOM.nextInt(act.luoShiInfo.iHighDem-act.luoShiInfo.iLowDem)+act.luoShiInfo.iLowDem, 2);
				}
				
				if((skill_count_3>=15) && (enemy.beAttackedBySkill(skillLast.x, skillLast.y, skillLast.r)) && (enemy.iState != Enemy.STATE_ENEMY_DEAD)){
					enemy.beAttacked(Const.RANDOM.nextInt(act.diciInfo.iHighDem-act.diciInfo.iLowDem)+act.diciInfo.iLowDem, 2);
				}
				
				// Clearing the flag applies each enemy attack only once, until Enemy sets it
				// again.
				if(enemy.bAttackable){
					enemy.bAttackable = false;//不让此逻辑频繁执行
					iHeroBeAttValue = enemy.getAttackValue();
					//英雄被攻击
					if(iHeroBeAttValue != 0){
						heroSprite.beAttacked(iHeroBeAttValue);
					}
				}
				
				// The inner loop walks a snapshot taken for this enemy. A weapon removed on a hit
				// stays in this snapshot but is gone from the next enemy's loop.
				for(Weapon weapon : arrWeapons){
					if((enemy.iState != Enemy.STATE_ENEMY_DEAD) && enemy.isBeAttacked(weapon)){
						//降速法术：此处降速
						if(weapon.iCurrType == 1){
							enemy.doDecSpeed();
						}
						
						//爆击武器：此处加成
						int iAttackValue = weapon.iAttackValue;
						if(weapon.bCritable){
							// This hit gets double the weapon's value; the stored value stays, so a
							// piercing arrow doubles once on each monster it hits.
							iAttackValue = 2*weapon.iAttackValue;
							//弹出爆击Tips
							arrTips.add(new TipsSprite(act, gameCanvas, TipsSprite.TAG_BMP_BAOJI, weapon.fX, weapon.fY));
						}

						//击退武器：此处击退
						if(weapon.bRepelable){
							enemy.bRepulsed = true;
							//弹出击退Tips
							arrTips.add(new TipsSprite(act, gameCanvas, TipsSprite.TAG_BMP_JITUI, weapon.fX, weapon.fY));
						}
						
						// The second argument is the class-wide Weapon.iType, not this weapon's
						// iCurrType.
						enemy.beAttacked(iAttackValue, Weapon.iType);
						
						//除类型2外，命中后销毁武器
						if(weapon.iCurrType != 2){
							gameCanvas.arrWeapons.remove(weapon);
						}
					}
				}
			}
			
			// Counters reset only after every enemy is checked, so all enemies in range take the
			// same 15th-tick damage.
			if(skill_count_1>=15){skill_count_1=0;}
			if(skill_count_2>=15){skill_count_2=0;}
			if(skill_count_3>=15){skill_count_3=0;}
			
			//刷新武器动作
			for(Weapon weapon : arrWeapons){
				// Weapons move after the hit checks, so hits are tested at the positions from the
				// previous tick.
				weapon.logic();
			}
			
			//按时间表出现怪物
			iAddTime--;
			// When both queues are empty and no enemy is left, the game pauses and MSG_GAME_SUCCESS
			// is sent. The bPaused check makes sure it is sent only once.
			if(iAddTime < 0){
				if((act.arrEnemyType.size()==0) && (arrEnemys.size()==0)){
					if(!Tools.bPaused){
						Tools.bPaused = true;
						act.mHandler.sendEmptyMessage(GameActivity.MSG_GAME_SUCCESS);
					}
					return;
				}
				if(act.arrEnemyType.size()!=0){
					// At most one enemy spawns each time the countdown runs out.
					Enemy m = new Enemy(act, this, act.arrEnemyType.poll());
					
					long t1 = System.currentTimeMillis();
					
					//按怪物的竖坐标放置怪物，利于Draw效果
					synchronized(arrEnemys){
						addMonsterByY(m);
					}
					long t2 = System.currentTimeMillis();
					int t = (int)(t2 - t1);
				}
				
				// If no delays remain, iAddTime stays negative and this block runs every tick,
				// spawning one enemy per tick until the type queue is empty.
				if(act.arrEnemyTime.size()!=0){
					iAddTime = act.arrEnemyTime.poll();
				}
			}
		}
	}
	
	//重绘画布，绘制所有图素
	@Override
	public void draw(Canvas canvas){
		
		// The layers are painted bottom to top: background, map, hero, ground spike effect,
		// enemies, arrows, skill previews and effects, tips, then the turret.
		canvas.drawColor(Color.BLACK);
		mapSprite.drawMap(canvas);
		
		//画英雄
		heroSprite.draw(canvas);
		
		//画地刺
		if(skillLast.bOccured){
			// The spike effect is drawn before the enemies so it shows beneath them, unlike the
			// fire and lightning effects.
			skillLast.drawOccured(canvas);
		}

		//画所有怪物
		for(Enemy em : arrEnemys){
			em.draw(canvas);
		}
		
		//画所有武器(箭)
		for(Weapon weapon : arrWeapons){
			if(weapon != null){
				weapon.draw(canvas);
			}
		}
		
		//画技能
		//火雨
		if(skillHuoyu.bChoosed){
			skillHuoyu.drawChoosed(canvas);
		}
		if(skillHuoyu.bOccured){
			skillHuoyu.drawOccured(canvas);
		}
		
		//画闪电
		if(skillShandian.bChoosed){
			skillShandian.drawChoosed(canvas);
		}
		if(skillShandian.bOccured){
			skillShandian.drawOccured(canvas);
		}
		
		
		//画地刺
		if(skillLast.bChoosed){
			skillLast.drawChoosed(canvas);
		}
		
		//画tips
		for(TipsSprite tip : arrTips){
			tip.doDraw(canvas);
		}

		//画炮台
		canvas.drawBitmap(act.bmpBarrier, fBarX, fBarY, null);
	}
	
	//触屏事件：选择、释放技能和射箭
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw screen coordinates are used, which matches the icon bar position that is worked out
		// from the full screen height.
		touch_x = event.getRawX();
		touch_y = event.getRawY();
		
		bShootable = true;
		
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				//如果点击了技能图标
				if(touch_x <= iSkill_X && touch_y >= iSkill_Y){
					//获取是那个技能
					int iChoosed = getChoosedId(touch_x, 0, iSkill_R+Tools.iLeftSpace*Tools.DENSITY_LOCAL);
					changeSkillState(iChoosed);
					
					bShootable = false;
					
					// A chosen skill's preview starts right under the finger.
					if(skillHuoyu.bChoosed){
						skillHuoyu.x = touch_x;
						skillHuoyu.y = touch_y;
					}else if(skillShandian.bChoosed){
						skillShandian.x = touch_x;
						skillShandian.y = touch_y;
					}else if(skillLast.bChoosed){
						skillLast.x = touch_x;
						skillLast.y = touch_y;
					}
				}else{
					//不能射箭的范围之外
					if(bShootable && touch_x > Tools.iEndX){
						heroSprite.bShooting = true;
						// A hero that is releasing switches straight to shooting.
						if(heroSprite.iHeroState == Hero.STATE_HERO_RELEASING){
							heroSprite.iHeroState = Hero.STATE_HERO_SHOOTING;
						}
					}
				}

				break;
			// While a skill is chosen, dragging moves its preview. Otherwise dragging past iEndX
			// keeps shooting and dragging back stops it.
			case MotionEvent.ACTION_MOVE:
				if(skillHuoyu.bChoosed){
					skillHuoyu.x = touch_x;
					skillHuoyu.y = touch_y;
				}else if(skillShandian.bChoosed){
					skillShandian.x = touch_x;
					skillShandian.y = touch_y;
				}else if(skillLast.bChoosed){
					skillLast.x = touch_x;
					skillLast.y = touch_y;
				}else{
					//不能射箭的范围之外
					if(touch_x > Tools.iEndX){
						heroSprite.bShooting = true;
					}else{
						heroSprite.bShooting = false;
					}
				}
				
				break;
			case MotionEvent.ACTION_UP:
				if(skillHuoyu.bChoosed){
					//释放技能
					if(skillHuoyu.bCanPutDown){
						SoundManager.getInstance().playGameSound(1);
						act.mHandler.sendEmptyMessage(GameActivity.MSG_SKILL_PRO_1);
						act.bSkillCanClick[1] = false;
						skillHuoyu.x = touch_x;
						skillHuoyu.y = touch_y;
						skillHuoyu.bChoosed = false;
						skillHuoyu.bOccured = true;
						
						//统计火雨使用次数
						if(act.iSkillUsed[1]<100){
							act.iSkillUsed[1]++;
							//保存使用次数
							app.saveUsedSkillCount(1, act.iSkillUsed[1]);
						}else if(act.iSkillUsed[1] == 100){
							app.saveAchieve(13, AchieveActivity.TAG_STATE_ABLE);
							act.iSkillUsed[1]++;
							app.saveUsedSkillCount(1, act.iSkillUsed[1]);
						}
					}else{
						skillHuoyu.bChoosed = false;
					}
				}else if(skillShandian.bChoosed){
					//释放技能
					if(skillShandian.bCanPutDown){
						SoundManager.getInstance().playGameSound(2);
						act.mHandler.sendEmptyMessage(GameActivity.MSG_SKILL_PRO_2);
						act.bSkillCanClick[2] = false;
						skillShandian.x = touch_x;
						skillShandian.y = touch_y;
						skillShandian.bChoosed = false;
						skillShandian.bOccured = true;
						
						//统计落石使用次数
						if(act.iSkillUsed[2]<100){
							act.iSkillUsed[2]++;
							//保存使用次数
							app.saveUsedSkillCount(2, act.iSkillUsed[2]);
						}else if(act.iSkillUsed[2] == 100){
							app.saveAchieve(12, AchieveActivity.TAG_STATE_ABLE);
							act.iSkillUsed[2]++;
							app.saveUsedSkillCount(2, act.iSkillUsed[2]);
						}
					}else{
						skillShandian.bChoosed = false;
					}
				}else if(skillLast.bChoosed){
					//释放技能
					if(skillLast.bCanPutDown){
						SoundManager.getInstance().playGameSound(3);
						act.mHandler.sendEmptyMessage(GameActivity.MSG_SKILL_PRO_3);
						act.bSkillCanClick[3] = false;
						skillLast.x = touch_x;
						skillLast.y = touch_y;
						skillLast.bChoosed = false;
						skillLast.bOccured = true;
						
						//统计地刺使用次数
						if(act.iSkillUsed[3]<100){
							act.iSkillUsed[3]++;
							//保存使用次数
							app.saveUsedSkillCount(3, act.iSkillUsed[3]);
						}else if(act.iSkillUsed[3] == 100){
							app.saveAchieve(14, AchieveActivity.TAG_STATE_ABLE);
							act.iSkillUsed[3]++;
							app.saveUsedSkillCount(3, act.iSkillUsed[3]);
						}
					}else{
						skillLast.bChoosed = false;
					}
				}else{
					heroSprite.bShooting = false;
				}
				break;
		}
		
		return true;
	}
	
	//点击技能图标后改变技能状态
	private void changeSkillState(int iChoosed){
		
		// Icons respond only while their bSkillCanClick entry is true, and each use sets it false.
		if(act.bSkillCanClick[iChoosed]){
			switch(iChoosed){
				case SKILL_DIZHENG:
					
					//置为不可点击
					act.mHandler.sendEmptyMessage(GameActivity.MSG_SKILL_PRO_0);
					act.bSkillCanClick[0] = false;
					
					// The stun needs no target: it is set on every enemy present right now, and
					// enemies that spawn later are not stunned.
					for(Enemy enemy : arrEnemys){
						enemy.bStunned = true;
					}
					
					SoundManager.getInstance().playGameSound(0);
					
					//统计地正使用次数
					if(act.iSkillUsed[0]<100){
						act.iSkillUsed[0]++;
						//保存使用次数
						app.saveUsedSkillCount(0, act.iSkillUsed[0]);
					}else if(act.iSkillUsed[0] == 100){
						app.saveAchieve(11, AchieveActivity.TAG_STATE_ABLE);
						act.iSkillUsed[0]++;
						app.saveUsedSkillCount(0, act.iSkillUsed[0]);
					}
					
					break;
				case SKILL_HUOYU:
					skillHuoyu.bChoosed = true;
					break;
				case SKILL_SHANDIAN:
					skillShandian.bChoosed = true;
					break;
				case SKILL_LAST:
					skillLast.bChoosed = true;
					break;
			}
		}
	}
	
	//按图标宽度计算点中的技能序号
	private int getChoosedId(float x,float temp,float iChooseW){
		
		// The recursion subtracts one slot width per step; an x exactly on a slot boundary counts
		// as the lower slot.
		if(x >= temp && x <= iChooseW){
			return 0;
		}else if(x > iChooseW){
			return  getChoosedId(x-iChooseW, temp, iChooseW)+1;
		}else{
			return -1;
		}
	}
	
	//重置英雄、出怪时间和技能状态
	public void replay(){
		// Only the hero, the spawn delay and active skills are reset; enemy, weapon and tip lists
		// and the skill tick counters keep their state.
		heroSprite.initHero();
		
		iAddTime = act.arrEnemyTime.poll();
		
		skillHuoyu.bOccured = false;
		skillShandian.bOccured = false;
		skillLast.bOccured = false;
	}
	
	//SurfaceHolder回调
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		Log.v("qq", "surfaceChanged");
	}

	//开始启动线程
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		Log.v("qq", "surfaceCreated");
        Canvas canvas = holder.lockCanvas();
        // The draw filter is set on this one locked canvas, which is posted at once.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        holder.unlockCanvasAndPost(canvas);
 
		// A new thread is made on each surface creation.
		thread = new CanvasThread(holder,this);
		thread.start();
	}

	//结束线程
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		Log.v("qq", "surfaceDestroyed");
		
		// Clearing the flag asks the thread's loop to stop; this method does not wait for the
		// thread to end.
		thread.bThreadFlag = false;
	}
}
