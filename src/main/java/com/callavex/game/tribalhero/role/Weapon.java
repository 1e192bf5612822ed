/*
 * Represents one projectile fired from a fixed launch point, 75 by 105 scaled by
 * Tools.DENSITY_LOCAL, toward a target point. The constructor reads the shared static iType to
 * choose the weapon type, spend stock and choose the bitmap. setImg fixes the flight angle once at
 * launch, and each logic call then either steps the weapon along that angle or removes it from
 * arrWeapons once it leaves the screen. addEnemyId keeps a per-weapon record of enemies already
 * hit, so each enemy is counted once.
 */
package com.callavex.game.tribalhero.role;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Message;

import com.callavex.game.tribalhero.activity.GameActivity;
import com.callavex.game.tribalhero.utils.Tools;
import com.callavex.game.tribalhero.view.GameViewCanvas;

import java.util.ArrayList;

public class Weapon {
		public float fX, fY,fThta;

		/**
		 * Shared by every Weapon; when it is above 1, new weapons are created without spending
		 * stock.
		 */
		public static int iDivideIndex = 0;// 连续分裂使用的计数器
		
		private GameViewCanvas gameCanvas;
		private ArrayList<Integer> arrAttactedID;
		private int speed;

		private float fCosThta, fSinThta;
		public int iAttackValue,iCurrType;
		private int iWeaponStyle;

		private GameActivity act;

		public Weapon(GameActivity context,GameViewCanvas gameCanvas,int iAttackValue,float fTargetX,float fTargetY) {
			
			super();
			act = context;
			this.gameCanvas = gameCanvas;
			matrix = new Matrix();
			
			this.arrAttactedID = new ArrayList<Integer>();
			// Type 0 has no stock; types 1 to 3 index Tools.iWeaponCounts at iType - 1.
			if (iType == 0) {
				iCurrType = 0;
			}else {
				iCurrType = iType;
				if (iDivideIndex <= 1) {
					// The UI is told through the activity handler, passing the decremented index
					// in arg1.
					Tools.iWeaponCounts[iType - 1]--;
					Message message = act.mHandler.obtainMessage();
					message.what = GameActivity.MSG_SET_WEAPONCOUNT;
					message.arg1 = iType-1;
					act.mHandler.sendMessage(message);
				}
				// Running out of stock posts MSG_RESET_TYPE so the activity can change the
				// selected type.
				if (Tools.iWeaponCounts[iType-1]==0) {
					act.mHandler.sendEmptyMessage(MSG_RESET_TYPE);
				}
			}
			
			this.fX = 75*Tools.DENSITY_LOCAL;
			this.fY = 105*Tools.DENSITY_LOCAL;
			
			
			setImg(fTargetX,fTargetY);
			speed = (int) (50*Tools.DENSITY_LOCAL);
			
			if (bCritable) {
				this.iAttackValue = iAttackValue*2;
			}else {
				this.iAttackValue = iAttackValue;
			}
			
			if (iType == 0) {
				iWeaponStyle = 0;
			}else if(iType == 1){
				iWeaponStyle = 1;
			}else if(iType == 2){
				iWeaponStyle = 2;
			}else if(iType == 3){
				// Type 3 reuses the type 0 bitmap.
				iWeaponStyle = 0;
			}
		}
		
		private void move(){
			fX += speed * fCosThta;
			fY += speed * fSinThta;
		}
		
		private void setImg(float fTargetX,float fTargetY){
			
			// A target within 5 pixels vertically gives a flat shot. For example, a launch at (75,
			// 105) toward (175, 5) gives -atan(100/100) = -π/4, which is -45 degrees, an upward
			// shot on screen.
			if (Math.abs(fY-fTargetY)<=5) {
				fThta = 0;
			}else if(fY > fTargetY){
				this.fThta = -(float) Math.atan((fY-fTargetY)/(fTargetX-fX));
			}else {
				this.fThta = (float) Math.atan((fTargetY-fY)/(fTargetX-fX));
			}
			// The angle is converted to degrees because Matrix.postRotate expects degrees.
			fDegree = fThta/3.1415925f*180f;
			this.fSinThta = (float) Math.sin(fThta);
			this.fCosThta = (float) Math.cos(fThta);
		}
		
		
		
		/**
		 * 将敌人的ID添加进列表，如果重复返回false 否则true
		 * @param enemyID
		 * @return
		 */
		public boolean addEnemyId(int enemyID) {
			// The int is autoboxed, so contains compares the values and a repeated ID is rejected.
			if (arrAttactedID.contains(enemyID)) {
				return false;
			}
			arrAttactedID.add(enemyID);
			return true;
		}
		
		// 是否暴击
		public boolean bCritable = false;
		// 是否击退
		public boolean bRepelable = false;
		
		private Matrix matrix;
		private float fDegree;

		/**
		 * 画武器的方法
		 * 
		 * @param canvas
		 */
		public void draw(Canvas canvas) {

			matrix.reset();
			matrix.preTranslate(fX, fY);

			// The pivot is the bitmap's left edge at its vertical middle, so the weapon turns
			// about its launch end.
			matrix.postRotate(fDegree, fX, fY + act.bmpWeapon[0].getHeight() / 2);
			canvas.drawBitmap(act.bmpWeapon[iWeaponStyle], matrix, Tools.mPaint);
		}
		
		public void logic(){
			// Only the right edge is checked because atan yields an angle in (-π/2, π/2), whose
			// cosine is positive, so fX grows on every move.
			if (fX <Tools.iScreen_Width && fY>=0 && fY<Tools.iScreen_Height) {
				move();
			}else {
				gameCanvas.arrWeapons.remove(this);
			}
		}
		
		public static int iType = 0x00;
		/**
		 * 武器数量用尽时重置类型的消息
		 */
		public final static int MSG_RESET_TYPE = 9200;
	}
