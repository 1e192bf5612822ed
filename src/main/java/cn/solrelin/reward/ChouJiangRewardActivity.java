/*
 * Hosts a full-screen WebView for a lottery page and exposes two bridge calls to it:
 * sendChristmasReward claims a draw and sendPurpleDiamond queries URL_UPDATNUM. onCreate reads
 * appKey, debug and EMChannel from the manifest meta-data, sets the user agent to the key's MD5
 * digest and loads the page URL built from the key, device id and channel. Each bridge call starts
 * its own thread, which downloads XML from its endpoint, parses it with MsnRssParser and posts the
 * item's title to mHandler for an alert on the UI thread. Success also hands the reward list to
 * the listener, and a network error swaps in an offline page whose link closes the activity.
 */
package cn.solrelin.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.solrelin.util.EMUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ChouJiangRewardActivity extends Activity {

	/**
	 * load() fills these with the key, device id and channel, in that order.
	 */
	public final static String URL_LOAD = "http://help.rewards.example/activity/christmas/index.php?game=%s&id=%s&channel=%s";//加载网络地址
	/**
	 * Filled with sAppKey, sDeviceId and the ts value the page passes to sendChristmasReward.
	 */
	public final static String URL_FETCH = "http://help.rewards.example/activity/christmas/award.php?game=%s&id=%s&ts=%s";//获取奖品地址
	public final static String LOG_CHOUJIANG = "em_choujiang";
	/**
	 * Takes only the key and the device id; getFectUpdataInfo is its only user.
	 */
	public final static String URL_UPDATNUM = "http://help.rewards.example/activity/christmas/getInfo.php?game=%s&id=%s";//获取紫钻的地址

	private final static String PRE_FILE = "reward";
	/**
	 * Page scripts reach this activity under this name, e.g. reward.sendChristmasReward(game, id,
	 * ts) or reward.sendPurpleDiamond(game, id).
	 */
	private final static String INTERFACE_NAME = "reward";

	private WebView web;//网络自定义抽奖
	private ProgressDialog dialog;//网络加载等待框
	private boolean bDebug;	//调试标识
	private String sAppKey, sDeviceId, sChannel, sLanguage; //游戏appKey设备号、渠道ID、语言
	private int iVersion; //游戏版本号

	/**
	 * Null until setOnGetRewardListener is called; while null, success still shows its title, but
	 * the reward list is not handed on.
	 */
	private OnGetRewardListener mListener;

	/*
	 * 网络抽奖消息处理机制
	 */
	private final static int MSG_SHOW_ALERT = 1000;
	private final static int MSG_DIALOG_DIS = 1002;
	/**
	 * Built during construction on the main thread, so alerts posted from the fetch threads are
	 * created there; MSG_DIALOG_DIS stops the page and finishes the activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg){
			if(msg.what == MSG_SHOW_ALERT){
				showDialog((String)msg.obj);
			}else if(msg.what == MSG_DIALOG_DIS){
				web.stopLoading();
				finish();
			}
		}
	};
	/*
	 * 网络连接异常情况
	 */
	private WebViewClient mClient = new WebViewClient(){
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// dialog is assigned only in initLoadingDlg, so it stays null until that runs, and
			// this check and the ones in the fetch methods guard that case.
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			view.getSettings().setDefaultTextEncodingName("UTF-8");
			// Swaps the failed page for inline HTML whose link is the close request caught in
			// shouldOverrideUrlLoading; unlike onPageFinished, this handler does not call super.
			view.loadDataWithBaseURL(null,
					"断网提示:\n请链接网络或更换更好的网络环境~~" +
							"<a href='http://solrelin_xiaosan/'>返回</a>",
					"text/html", "UTF-8", null);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean bflag = true;
			// The offline link returns false, so loading starts, but the posted MSG_DIALOG_DIS
			// stops it and finishes the activity; other URLs load in place with the default
			// handling.
			if(url.contains("http://solrelin_xiaosan/")){
				bflag = false;
				mHandler.sendEmptyMessage(MSG_DIALOG_DIS);
			}else{
				bflag = super.shouldOverrideUrlLoading(view, url);
			}
			return bflag;
		}
	};

	
	/*
	 * 网络加载等待框取消监听
	 */
	private DialogInterface.OnKeyListener mKey = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back while the loading dialog is up closes the dialog and the activity together and
			// consumes the key.
			if(keyCode == KeyEvent.KEYCODE_BACK && ChouJiangRewardActivity.this.dialog != null
					&& ChouJiangRewardActivity.this.dialog.isShowing()){
				ChouJiangRewardActivity.this.dialog.cancel();
				ChouJiangRewardActivity.this.finish();
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("qq", ""+System.currentTimeMillis());
		web = new WebView(getApplicationContext());
		setContentView(web);
		try {
			ApplicationInfo appinfo = getPackageManager().
					getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Missing meta-data keys give null strings and a false debug flag.
			Bundle metaData = appinfo.metaData;//获取配置Key
			sAppKey = metaData.getString("appKey");
			bDebug = metaData.getBoolean("debug");
			sChannel = metaData.getString("EMChannel");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		sDeviceId = EMUtil.getDeviceID(getApplicationContext());//手机设备号
		iVersion = 0;
		//游戏版本号
		try {
			iVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		sLanguage = Locale.getDefault().getLanguage();//当前系統語言

		WebSettings ws = web.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSupportZoom(false);       
		// Requests identify themselves by the uppercase MD5 hex of sAppKey instead of the default
		// user agent string.
		ws.setUserAgentString(Md5(sAppKey));;
		// From API 17 on, only the two methods annotated JavascriptInterface are reachable from
		// the page.
		web.addJavascriptInterface(this, INTERFACE_NAME);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		web.setWebViewClient(mClient);

		// Nothing here shows a loading dialog before the page loads.
		load();
	}

	@JavascriptInterface
	public void sendChristmasReward(final String game, final String id, final String ts){
		new Thread(){
			@Override
			public void run() {
				super.run();
				Log.e("em", "==========ts=====" + ts);
				getFectCJInfo(game, id, ts);
			}
		}.start();

	}
	/**
	 * Worker-thread fetch of URL_FETCH filled with the key, device id and ts; a missing item and
	 * every caught exception are only logged, so the user sees an alert only when a reward item
	 * was parsed.
	 */
	private void getFectCJInfo(String game, String id, String ts){
		// 获取奖品接口
		String sURL = String.format(URL_FETCH, sAppKey, sDeviceId, ts);
		Log.e("em", "=====sURL==========" + sURL);
		if(bDebug){
			Log.v(LOG_CHOUJIANG, "url_fetch = " + sURL);
		}
		URL url;
		try {
			url = new URL(sURL);
			SAXParserFactory sf = SAXParserFactory.newInstance();
			sf.setNamespaceAware(true);
			SAXParser sp = sf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// 禁止解析外部实体
			try {
				// If the reader rejects either feature, the exception is only logged and parsing
				// still goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			MsnRssParser mxp = new MsnRssParser();
			xr.setContentHandler(mxp);
			InputSource input = new InputSource(url.openStream());
			// Forces the byte stream to be decoded as UTF-8.
			input.setEncoding("UTF-8");
			xr.parse(input);

			RewardIfonItem item = mxp.getRewardInfo();
			if(item == null){
				Log.e("em", "======Conner error!~");
			}else{
				// Only success reaches the listener, on this worker thread; the other statuses
				// just log, and every status ends with the title alert below.
				if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_SUCESS){
					if(mListener != null){
						Log.e("es", "========getFectCJInfogetFectCJInfo=====");
						mListener.onGetReward(mxp.getRewardList());
					}
				}else if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_END){
					Log.e("em", "======STATE_CHOUJIANG_END ~");
				}else if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_YILINGQU){
					Log.e("em", "======STATE_CHOUJIANG_YILINGQU~");
				}else if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_FEIFAQINGQIU){
					Log.e("em", "======STATE_CHOUJIANG_FEIFAQINGQIU!~");
				}
				// obtainMessage binds the message to mHandler, so sendToTarget delivers it on the
				// UI thread, where the AlertDialog can be built.
				mHandler.obtainMessage(MSG_SHOW_ALERT, item.getsTitle()).sendToTarget();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Runs on every exit, and the null check keeps it from failing while no loading dialog
			// exists.
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
		}
	}

	/*
	 * 初始化提示等待框
	 */
	private void initLoadingDlg(){
		// Builds a cancelable loading dialog whose Back key also finishes the activity through
		// mKey.
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnKeyListener(mKey);
	}
	/*
	 * 加载php地址
	 */
	private void load(){
		String sURL = String.format(URL_LOAD, sAppKey, sDeviceId, sChannel);
		if(bDebug){
			Log.v(LOG_CHOUJIANG, "url_load = " + sURL);
		}
		web.loadUrl(sURL);
	}
	private void showDialog(String msg){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(msg);
		adb.setPositiveButton("OK", null);
		adb.show();
	}
	
	@JavascriptInterface
	public void sendPurpleDiamond(final String game, final String id){
		Log.e("em", "sendPurpleDiamond==================到了啦===");
		new Thread(){
			@Override
			public void run() {
				super.run();
				getFectUpdataInfo(game, id);
			}
		}.start();
		
	}
	/**
	 * Same fetch, parse and report path as getFectCJInfo, but it uses URL_UPDATNUM with only the
	 * key and device id; it does blocking network I/O, so it must run off the UI thread, as
	 * sendPurpleDiamond ensures.
	 */
	public void getFectUpdataInfo(String game, String id){
		// 获取奖品接口
		String sURL = String.format(URL_UPDATNUM, sAppKey, sDeviceId);
		Log.e("em", "===getFectUpdataInfo====sURL==========" + sURL);
		if(bDebug){
			Log.v(LOG_CHOUJIANG, "url_fetch = " + sURL);
		}
		URL url;
		try {
			url = new URL(sURL);
			SAXParserFactory sf = SAXParserFactory.newInstance();
			sf.setNamespaceAware(true);
			SAXParser sp = sf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// 禁止解析外部实体
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// A rejected feature is only logged; parsing continues regardless.
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			MsnRssParser mxp = new MsnRssParser();
			xr.setContentHandler(mxp);
			InputSource input = new InputSource(url.openStream());
			input.setEncoding("UTF-8");
			xr.parse(input);

			RewardIfonItem item = mxp.getRewardInfo();
			// No parsed item means nothing is shown to the user, only a log line.
			if(item == null){
				Log.e("em", "======Conner error!~");
			}else{
				// The reply is judged by the same status codes as a draw, and success passes the
				// parsed list to the listener on this worker thread.
				if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_SUCESS){
					if(mListener != null){
						Log.e("es", "========getFectCJInfogetFectCJInfo=====");
						mListener.onGetReward(mxp.getRewardList());
					}
				}else if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_END){
					Log.e("em", "======STATE_CHOUJIANG_END ~");
				}else if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_YILINGQU){
					Log.e("em", "======STATE_CHOUJIANG_YILINGQU~");
				}else if(item.getStatus() == RewardIfonItem.STATE_CHOUJIANG_FEIFAQINGQIU){
					Log.e("em", "======STATE_CHOUJIANG_FEIFAQINGQIU!~");
				}
				// Every parsed status, success or not, ends with the item's title in an alert.
				mHandler.obtainMessage(MSG_SHOW_ALERT, item.getsTitle()).sendToTarget();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Runs on every exit and tolerates a dialog that was never created.
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
		}
	}
	public void setOnGetRewardListener(OnGetRewardListener listener){
		mListener = listener;
	}
	/**
	 * Returns the 32-character uppercase hex MD5 of plainText's default-charset bytes, two digits
	 * per byte, e.g. byte 0x3A gives "3A" and byte -1 gives "FF" after masking; null input makes
	 * it return null.
	 */
	private static String Md5(String plainText) {  
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',  
				'A', 'B', 'C', 'D', 'E', 'F'}; 
		MessageDigest digest;    
		try {  
			byte []btInput = plainText.getBytes();//btInput是byte类型的  
			digest = MessageDigest.getInstance("MD5");  
			digest.update(btInput);  
			byte []result = digest.digest();  
			char buf[] = new char[result.length << 1];  
			int k;  
			for(int i = 0, j = 0; i < result.length; i++){  
				k = result[i];  
				buf[j++] = hexDigits[k >>> 4 & 0x0f];  
				buf[j++] = hexDigits[k & 0x0f];  
			}  
			return new String(buf);  
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
		return null;  
	}  
}
