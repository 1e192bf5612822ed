/*
 * Shows the about layout and starts a version check each time the activity is created. Tapping the
 * background image opens NextActivity.
 */
package cn.solrelin.checkversion.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import cn.solrelin.checkversion.CheckVersion;

import com.callavex.game.tribalhero.R;

public class CheckVersionActivity extends Activity {
	/**
	 * Shared click handler that only launches NextActivity through an explicit intent.
	 */
	private View.OnClickListener mClick = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(CheckVersionActivity.this, NextActivity.class);
			startActivity(intent);
		}
	};
	
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        findViewById(R.id.iv_about_bg).setOnClickListener(mClick);
        
        Log.v("qq", "check---");
        // The check is started from every onCreate call, so a recreated activity starts it again.
        CheckVersion cv = new CheckVersion(this);
        cv.Check();
        
        
    }
    
    
}
