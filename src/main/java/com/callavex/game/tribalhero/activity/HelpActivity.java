/*
 * Pages through four help screens, then grants the first achievement. iPageIndex picks both the
 * background drawable in iRid and which of the four overlay layouts showText makes visible. The
 * previous button is hidden on page 0, and pressing next on page 3 finishes the activity. Each
 * time onCreate runs, it saves achievement 0 as claimable.
 */
package com.callavex.game.tribalhero.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.callavex.game.tribalhero.R;
import com.callavex.game.tribalhero.utils.AppGame;

public class HelpActivity extends Activity {
	
	private RelativeLayout rl_help;
	private Button btnPreButton;
	/**
	 * Runs from 0 to 3 and indexes both iRid and arrRlHelp, so both arrays must keep four entries.
	 */
	private int iPageIndex = 0;
	private int[] iRid = { R.drawable.helpview_0, R.drawable.helpview_1,
			R.drawable.helpview_2, R.drawable.helpview_3 };

	private View.OnClickListener mClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_pre:
				// There is no lower-bound check here. Going below 0 is prevented only because the
				// button becomes INVISIBLE, and therefore takes no clicks, once page 0 is reached.
				iPageIndex--;
				showText(iPageIndex);
				rl_help.setBackgroundResource(iRid[iPageIndex]);
				if (iPageIndex == 0) {
					v.setVisibility(View.INVISIBLE);
				}

				break;
			case R.id.btn_next:
				// Next pressed on the last page (3) closes the help instead of advancing.
				if (iPageIndex < 3) {
					btnPreButton.setVisibility(View.VISIBLE);
					iPageIndex++;
					showText(iPageIndex);
					rl_help.setBackgroundResource(iRid[iPageIndex]);
				} else {
					finish();
				}
				break;

			default:
				break;
			}
		}
	};
	private RelativeLayout[] arrRlHelp;
	private void showText(int index) {
		for(int i=0;i<arrRlHelp.length;i++){
			if(i==index){
				arrRlHelp[i].setVisibility(View.VISIBLE);
			}else{
				arrRlHelp[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.helpview);		
		iPageIndex = 0;
		btnPreButton = (Button) findViewById(R.id.btn_pre);
		Button btn_next = (Button) findViewById(R.id.btn_next);
		btnPreButton.setOnClickListener(mClick);
		btn_next.setOnClickListener(mClick);
		rl_help = (RelativeLayout) findViewById(R.id.rl_help);
		arrRlHelp = new RelativeLayout[4];
		arrRlHelp[0] = (RelativeLayout) findViewById(R.id.rl_help_0);
		arrRlHelp[1] = (RelativeLayout) findViewById(R.id.rl_help_1);
		arrRlHelp[2] = (RelativeLayout) findViewById(R.id.rl_help_2);
		arrRlHelp[3] = (RelativeLayout) findViewById(R.id.rl_help_3);

		AppGame app = (AppGame) getApplication();
		// 完成学习achieve_id=0
		app.saveAchieve(0, AchieveActivity.TAG_STATE_ABLE);
		btnPreButton.setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onDestroy() {
		rl_help = null;
		btnPreButton = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}
}
