/*
 * A target screen that sets no content view and only writes one verbose log line when it is
 * created.
 */
package cn.solrelin.checkversion.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NextActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("qq", "----------");
	}
}
