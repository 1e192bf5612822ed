/*
 * Hosts a WebView that loads an activity page whose URL holds the app key, the device id from
 * EMUtil.getUDID and the channel from meta-data. The user agent is the upper-case MD5 hex of the
 * app key. The page calls getLeidianReward with a URL. A worker thread fetches JSON from it,
 * builds a RewardItem list from the rewards field, notifies the listener on status 200 and posts
 * the info text to mHandler, which shows it as a Toast. mHandler also shows the loading dialog for
 * the JavaScript thread and finishes the activity when the error page's back link is followed.
 */
package cn.solrelin.reward;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.solrelin.util.EMUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/*****
 * 
 * Meta-data read from the application:
 * <meta-data android:value="your id" android:name="appKey"/>
	<meta-data android:name="debug" android:value="true"/>
	<meta-data android:value="your channel" android:name="EMChannel"/>//扩展参数
 *
 * 
 */
public class TaskRewardActivity extends Activity {
	private WebView web;
	
	private String sAppKey;
	private String sDeviceId;
	private int iVersion;
	private String sLanguage;
	private String sChannel;
	
	private ProgressDialog dialog;
	
	private OnGetRewardListener mListener;
	private boolean bDebug;
	
	/**
	 * Filled in load() with app key, device id and channel.
	 */
	public static final String URL_LOAD = "http://gameact.rewardhost.example/index.php?action=Activity.index&game=%s&id=%s&channel=%s";//appkey, id, channel

	
	public static final String LOG_TASK = "em_task";
	
	private static final String INTERFACE_NAME = "reward";
	
	/**** msg ***/
	private static final int MSG_SHOW_ALERT = 1000;
	/**
	 * Sent when the error page's back link is followed: stops loading and finishes the activity.
	 */
	private static final int MSG_DIALOG_DIS = 1002;
	/**
	 * Lets getLeidianReward, which runs on the JavaScript thread, show the dialog on the main
	 * thread.
	 */
	private static final int MSG_DIALOG_SHOW = 1003;
	
	private WebViewClient mClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			view.getSettings().setDefaultTextEncodingName("UTF-8");
			// The error page's back link points at the marker URL that shouldOverrideUrlLoading
			// checks for.
			view.loadDataWithBaseURL(null, "断网提示:\n请链接网络或更换更好的网络环境~~<a href='http://close.example/'>返回</a>", "text/html", "UTF-8",
					null);
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		// The back link on the error page closes the activity
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.contains("http://close.example/")) {
				// Returning false lets the WebView go on with the load, but the posted message
				// finishes the activity.
				mHandler.sendEmptyMessage(MSG_DIALOG_DIS);
				return false;
			}
			return super.shouldOverrideUrlLoading(view, url);
		};
	};
	
	private DialogInterface.OnKeyListener mKey = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && TaskRewardActivity.this.dialog != null && TaskRewardActivity.this.dialog.isShowing()) {
				TaskRewardActivity.this.dialog.cancel();
				finish();
				return true;
			}
			return false;
		}
	};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_SHOW_ALERT) {
				showDialog((String) msg.obj);
			} else if (msg.what == MSG_DIALOG_DIS) {
				web.stopLoading();
				finish();
			} else if (msg.what == MSG_DIALOG_SHOW) {
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		};
	};
	/**
	 * Returns the digest as 32 upper-case hex digits, or null if anything throws. For example, a
	 * null input fails at getBytes and gives null.
	 */
	private static String Md5(String plainText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();

			int i;

			StringBuffer buf = new StringBuffer("");
			for (int offset = 0; offset < b.length; offset++) {
				// Bytes are signed: adding 256 maps -1 to 255, which becomes "ff". Values under 16
				// get a leading zero, so 10 becomes "0a".
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}

			// upper-case hex digest
			return buf.toString().toUpperCase(Locale.US);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	/**
	 * Blocking GET run on the worker started by getLeidianReward. It expects JSON with an int
	 * status, a string info and a data.rewards string. A missing field, a non-200 response or a
	 * malformed reward piece ends in the generic error text.
	 */
	private void getFectInfo(String url) {

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				int buffLen = 1024;
				byte[] buff = new byte[buffLen];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int readLen;
				while ((readLen = in.read(buff)) != -1)
					out.write(buff, 0, readLen);
				// Decoded with the platform default charset.
				String str = out.toString();
				in.close();
				conn.disconnect();

				JSONObject object = new JSONObject(str);

				int status = object.getInt("status");

				JSONObject data = object.getJSONObject("data");
				
				String rewards = data.getString("rewards");
				String info = object.getString("info");
				
				ArrayList<RewardItem> list = new ArrayList<RewardItem>();
				
				// rewards come as "type_count|type_count|..."
				String[] rewardsArray = rewards.split("\\|");
				
				for (int i = 0; i < rewardsArray.length; i++) {
					String item = rewardsArray[i];
					String[] itemArray = item.split("_");
					
					RewardItem rewardItem = new RewardItem();
					rewardItem.setType(Integer.valueOf(itemArray[0]));
					rewardItem.setCount(Integer.valueOf(itemArray[1]));
					list.add(rewardItem);
				}
				
				android.os.Message msg = mHandler.obtainMessage();
				msg.what = MSG_SHOW_ALERT;
				if (str.equals("")) {
					msg.obj = "Connec error!";
				} else {
					// The listener is notified only on status 200, but info is shown for any
					// status.
					if (status == 200 && mListener != null) {
						mListener.onGetReward(list);
					}
					msg.obj = info;
				}
				mHandler.sendMessage(msg);
			} else {
				mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		} finally {
			// Disconnects again on every path and closes the loading dialog.
			if (conn != null)
				conn.disconnect();
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
		}
		
		if (bDebug) {
			Log.v(LOG_TASK, "url_fetch = " + url);
		}

	}

	
	
	private void initLoadingDlg() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnKeyListener(mKey);
	}
	
	private void load() {
		String url = String.format(URL_LOAD, sAppKey, sDeviceId, sChannel);
		
		if (bDebug) {
			Log.v(LOG_TASK, "url_load = " + url);
		}
		
		web.loadUrl(url);
	}
	
	private void showDialog(String msg) {
		// Runs on the main thread through mHandler when the result is posted from the worker.
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**** js to java ****/
	
	
	@JavascriptInterface
	public void getLeidianReward(final String url) {
		mHandler.sendEmptyMessage(MSG_DIALOG_SHOW);
		new Thread() {
			@Override
			public void run() {
				super.run();
				getFectInfo(url);
			}
		}.start();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("qq", "" + System.currentTimeMillis());
		web = new WebView(getApplicationContext());
		setContentView(web);
		
		
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			sAppKey = data.getString("appKey");
			bDebug  = data.getBoolean("debug");
			sChannel = data.getString("EMChannel");
			
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		sDeviceId = EMUtil.getUDID(getApplicationContext());
		iVersion = 0;
		try {
			iVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		sLanguage = Locale.getDefault().getLanguage();
		
		WebSettings setting = web.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		// The user agent becomes the MD5 of the app key, so the server sees it on every page
		// request.
		setting.setUserAgentString(Md5(sAppKey));
		
		web.addJavascriptInterface(this, INTERFACE_NAME);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		web.setWebViewClient(mClient);
		
		initLoadingDlg();
		load();
		// Stays visible until onPageFinished cancels it or back closes the activity.
		if (!dialog.isShowing() ) {
			dialog.show();
		}
	}
	

	/**
	 * onGetReward is called on the worker thread that fetched the reward.
	 */
	public void setOnGetRewardListener(OnGetRewardListener pListener) {
		mListener = pListener;
	}


}
