/*
 * Hosts a WebView that loads a reward list page and lets that page's JavaScript call back into the
 * activity to open downloads, report install status and claim rewards. The URL is built from the
 * device id, app key, package name, version code, a fixed API version and the language. Each claim
 * runs on a worker thread: it fetches XML, parses it with MsnRssParser, hands the reward list to
 * the listener on success and posts the result title to mHandler, which shows an alert on the main
 * thread. One shared ProgressDialog covers page loading and claims, and checkTime throttles claims
 * per reward id through SharedPreferences. onCreate must fill the fields and create the dialog
 * before load(), because the callbacks read sLanguage and dialog without null checks.
 */
package cn.solrelin.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.solrelin.util.EMUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/***
 * 
 * 
 * web view --> 奖励
 *
 */
public class RewardActivity extends Activity {
	private WebView web;
	
	private String sAppKey;
	private String sDeviceId;
	private int iVersion;
	private String sLanguage;
	
	
	private ProgressDialog dialog;
	
	private OnGetRewardListener mListener;
	private boolean bDebug;
	
	/**
	 * Filled in load(): device id, app key, package name, version code as %d, API version string,
	 * then language.
	 */
	public static final String URL_LOAD = "http://reward.rewardhost.example/list/%s/%s/%s/%d/%s/%s/1";//device_id, appkey, packagename,version, apiversion, language;
	/**
	 * Filled in getFetchInfo with the reward id as the third argument and the same API version as
	 * load().
	 */
	public static final String URL_FETCH = "http://reward.rewardhost.example/reward/%s/%s/%s/%s/%d/%s/%s";//device_id, appkey, reward_id,packagename,version, apiversion, language
	/**
	 * The last %d takes checkPackage's 1 or 0. The fixed segment before it is 1 here and 2 in
	 * URL_FETCH_OUT, which tells a download report from a claim report.
	 */
	public static final String URL_DOWNLOAD_OUT = "http://reward.rewardhost.example/outstatus/%s/%s/%s/1/%d";//device_id, reward_id, packagename, installstatus
	public static final String URL_FETCH_OUT = "http://reward.rewardhost.example/outstatus/%s/%s/%s/2/%d";//device_id, reward_id, packagename, installstatus
	
	public static final String LOG_REWARD = "em_reward";
	private static final String INTERFACE_NAME = "reward";
	/**
	 * Preferences file that holds the time of the last allowed claim for each reward id, read and
	 * written by checkTime.
	 */
	private static final String PRE_FILE = "reward";
	
	/**
	 * Filled in getFectCJInfo with sAppKey and sDeviceId, in that order.
	 */
	public static final String URL_SHENGDANCHOUJIANG="http://help.rewardhost.example/activity/loginaward/getLoginAward.php?game=%s&id=%s";;
	
	
	/**** msg ***/
	private static final int MSG_SHOW_ALERT = 1000;
	
	/**
	 * Returned by checkPackage and sent as the installstatus segment of the outstatus URLs.
	 */
	private static final int INSTALL_YES = 1;
	private static final int INSTALL_NO = 0;
	
	/**
	 * Closes the loading dialog shown in onCreate once the page has loaded. If cancelling throws,
	 * the activity finishes instead of staying in an unknown state.
	 */
	private WebViewClient mClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				if (dialog != null && dialog.isShowing() && !isFinishing()) {
					dialog.cancel();
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Replaces the failed page with one centred message chosen by sLanguage. Any language
			// other than "zh" or "ja" gets English.
			String text = sLanguage.equals("zh")? "无法连接到互联网" : (sLanguage.equals("ja")? "ネットワークに接続していません" : "Unable to connect to the Internet");
			String script = "<script>document.write(\"<div style='text-align:center'>" + text + "</div>\");</script>";
			web.loadDataWithBaseURL("", script, "text/html", "utf-8", "");
		}
	};
	
	/**
	 * Built while the activity is constructed on the main thread, so worker threads post
	 * MSG_SHOW_ALERT here to show alerts on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_SHOW_ALERT) {
				showDialog((String) msg.obj);
			} 
		};
	};
	
	/**
	 * Back pressed while the loading dialog is showing cancels it and closes the whole activity.
	 * Returning true consumes the key.
	 */
	private DialogInterface.OnKeyListener mKey = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && RewardActivity.this.dialog != null && RewardActivity.this.dialog.isShowing()) {
				RewardActivity.this.dialog.cancel();
				finish();
				return true;
			}
			return false;
		}
	};
	
	/**
	 * 检查设置是否安装成功
	 * 
	 * @param pPkgName
	 * @return
	 */
	private int checkPackage(String pPkgName) {
		int iRetValue = INSTALL_NO;

		List<PackageInfo> infos = getPackageManager().getInstalledPackages(
				PackageManager.GET_META_DATA);
		Iterator<PackageInfo> itrPacks = infos.iterator();
		while (itrPacks.hasNext()) {
			PackageInfo mInfo = itrPacks.next();
			int flags = mInfo.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_SYSTEM) == 0
					&& mInfo.packageName.equals(pPkgName)) {
				iRetValue = INSTALL_YES;
				break;
			}
		}

		return iRetValue;
	}
	
	/**
	 * Returns true when the claim for this key must be blocked, and stores the time only when the
	 * claim is allowed. Example: with no stored value the default 0 makes the gap huge, so the
	 * claim is allowed and stored. A second call 1 s later is blocked silently. At 10 min it is
	 * blocked with a message. At 31 min it is allowed and the time is updated. Blocked calls leave
	 * the timestamp alone, so the 30-minute window counts from the last allowed claim.
	 */
	private boolean checkTime(String key) {
		boolean isFrequent = false;
		
		SharedPreferences p = getSharedPreferences(PRE_FILE, 0);
		long lastRequstAt = p.getLong(key, 0L); 
		long now = System.currentTimeMillis();
		
		if (now - lastRequstAt < 2000) {//频率过高
			isFrequent = true;
		} else if (now - lastRequstAt < 30 * 1000 * 60){
			//30分钟只允许领一次
			isFrequent = true;
			String text = sLanguage.equals("zh")? "您请求奖励的频率过快, 30分钟内只允许请求一次, 请稍后再尝试!" : (sLanguage.equals("ja")? "30分間でワンアプリのボーナスコインしかゲットできません。 しばらく待ってください。" : "You can only claim one reward every 30 minutes, please try again later.");
			showDialog(text);
		} else {
			//记录时间
			Editor e = p.edit();
			e.putLong(key, now);
			// commit writes synchronously, so a second tap right after sees the new time.
			e.commit();
		}
		
		return isFrequent;
	}
	/**
	 * Blocking network and parse step, run on a worker thread started by sendLoginReward. It
	 * follows the same flow as getFetchInfo but builds its URL from sAppKey and sDeviceId.
	 */
	private void getFectCJInfo(String game, String id) {

		String strUrl_getFectCJInfo =String.format(URL_SHENGDANCHOUJIANG, sAppKey, sDeviceId);
		if (bDebug) {
			Log.v(LOG_REWARD, "url_fetch = " + strUrl_getFectCJInfo);
		}

		try {
			URL url = new URL(strUrl_getFectCJInfo);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			XMLReader reader = saxParser.getXMLReader();
			MsnRssParser saxHandler = new MsnRssParser();
			reader.setContentHandler(saxHandler);
			InputSource ins = new InputSource(url.openStream());
			ins.setEncoding("UTF-8");
			reader.parse(ins);
			// Null means the parsed document carried no reward info, so the user gets the generic
			// error text.
			RewardIfonItem mItem = saxHandler.getRewardInfo();
			
			android.os.Message msg = mHandler.obtainMessage();
			msg.what = MSG_SHOW_ALERT;
			if (mItem == null) {
				msg.obj = "Connec error!";
			} else {
				// The listener fires only on STATE_PRICIE_OK, but the server's title is shown for
				// every status, so failure reasons come from the server.
				if (mItem.getStatus() == RewardIfonItem.STATE_PRICIE_OK && mListener != null) {
					mListener.onGetReward(saxHandler.getRewardList());
				}
				msg.obj = mItem.getsTitle();
			}
			mHandler.sendMessage(msg);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		} finally {
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.cancel();
			}
		}

	}

	/**
	 * Blocking fetch for one reward id from the page, run on a worker thread by fetch and
	 * fetchOut.
	 */
	private void getFetchInfo(String reciveId) {
		
		String url =String.format(URL_FETCH, sDeviceId, sAppKey, reciveId,getPackageName(), iVersion, "2.0.6", sLanguage);
		if (bDebug) {
			Log.v(LOG_REWARD, "url_fetch = " + url);
		}
		
		try {
			URL infoUrl = new URL(url);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser;
			saxParser = factory.newSAXParser();
			XMLReader reader = saxParser.getXMLReader();
			MsnRssParser saxHandler = new MsnRssParser();
			reader.setContentHandler(saxHandler);
			InputSource ins = new InputSource(infoUrl.openStream());
			ins.setEncoding("UTF-8");
			reader.parse(ins);
			RewardIfonItem mItem = saxHandler.getRewardInfo();
			
			android.os.Message msg = mHandler.obtainMessage();
			msg.what = MSG_SHOW_ALERT;
			if (mItem == null) {
				msg.obj = "Connec error!";
			} else {
				if (mItem.getStatus() == RewardIfonItem.STATE_PRICIE_OK && mListener != null) {
					mListener.onGetReward(saxHandler.getRewardList());
				}
				msg.obj = mItem.getsTitle();
			}
			mHandler.sendMessage(msg);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.obtainMessage(MSG_SHOW_ALERT, "Connec error!").sendToTarget();
		} finally {
			if (dialog != null && dialog.isShowing() && !isFinishing()) {
				dialog.cancel();
			}
		}
		
		
	}
	
	/**
	 * One dialog per activity, shared by the page load and the claim flows. Through mKey, back
	 * closes the activity.
	 */
	private void initLoadingDlg() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnKeyListener(mKey);
	}
	
	private void load() {
		String url = String.format(URL_LOAD, sDeviceId, sAppKey, getPackageName(),iVersion, "2.0.6", sLanguage);
		
		if (bDebug) {
			Log.v(LOG_REWARD, "url_load = " + url);
		}
		
		web.loadUrl(url);
	}
	
	/**
	 * Must run on the UI thread. Workers reach it through mHandler, and checkTime calls it
	 * directly from a runnable already on the UI thread.
	 */
	private void showDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	/**** js to java ****/
	@JavascriptInterface
	public void downLoad(String downloadUrl) {
		if (bDebug) {
			Log.v(LOG_REWARD, "url_download = " + downloadUrl);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);  
		intent.setData(Uri.parse(downloadUrl));  
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void downLoadOut(String downloadUrl, final String reciveId, final String pkgName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!dialog.isShowing() && !isFinishing()) {
					dialog.show();
				}
				new Thread() {
					@Override
					public void run() {
						String connect = String.format(URL_DOWNLOAD_OUT, sDeviceId, reciveId, pkgName, checkPackage(pkgName));
						boolean flag = EMUtil.connect(connect);
						if (bDebug) {
							Log.v(LOG_REWARD, "url_download_out = " + connect + "---conenct--" + flag);
						}
						if (dialog != null && dialog.isShowing() && !isFinishing()) {
							dialog.cancel();
						}
					};
				}.start();
				downLoad(downloadUrl);
			}
		});
	}
	
	@JavascriptInterface
	public void fetch(final String reciveId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (checkTime(reciveId)) {
					return;
				}
				if (!dialog.isShowing() && !isFinishing()) {
					dialog.show();
				}
				new Thread() {
					@Override
					public void run() {
						super.run();
						getFetchInfo(reciveId);
					}
				}.start();
			}
		});
	}
	
	@JavascriptInterface
	public void fetchOut(final String reciveId, final String pkgName) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (checkTime(reciveId)) {
					return;
				}
				if (!dialog.isShowing() && !isFinishing()) {
					dialog.show();
				}
			
				new Thread() {
					@Override
					public void run() {
						super.run();
						String connect = String.format(URL_FETCH_OUT, sDeviceId, reciveId, pkgName,checkPackage(pkgName));
						boolean flag = EMUtil.connect(connect);
						if (bDebug) {
							Log.v(LOG_REWARD, "url_download_out = " + connect + "---conenct--" + flag);
						}
						getFetchInfo(reciveId);
					};
				}.start();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("qq", "" + System.currentTimeMillis());
		web = new WebView(getApplicationContext());
		setContentView(web);
		
		
		try {
			// The app's manifest meta-data supplies "appKey" and the "debug" flag that gates URL
			// logging.
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle data = info.metaData;
			sAppKey = data.getString("appKey");
			bDebug  = data.getBoolean("debug");
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		sDeviceId = EMUtil.getDeviceID(getApplicationContext());
		iVersion = 0;
		try {
			iVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// An ISO language code such as "zh" or "ja", sent in URLs and compared when choosing
		// message text.
		sLanguage = Locale.getDefault().getLanguage();
		
		WebSettings setting = web.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		
		// Exposes this activity's @JavascriptInterface methods to the page as the window object
		// "reward".
		web.addJavascriptInterface(this, INTERFACE_NAME);
		web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		web.setWebViewClient(mClient);
		
		// Must come before load() and before any page callback, since those use dialog directly.
		initLoadingDlg();
		load();
		if (!dialog.isShowing() && !isFinishing()) {
			dialog.show();
		}
	}
	@JavascriptInterface
	public void sendLoginReward(final String game, final String id){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v("qq", "=====sendLoginReward=====");
			
			
				if (!dialog.isShowing() && !isFinishing()) {
					dialog.show();
				}
			
				new Thread() {
					@Override
					public void run() {
						super.run();
						getFectCJInfo(game, id);
					}
				}.start();
			}
		});
	}
	



	/**
	 * onGetReward is called from the worker thread that ran the claim, not from the main thread.
	 */
	public void setOnGetRewardListener(OnGetRewardListener pListener) {
		mListener = pListener;
	}
	

}
