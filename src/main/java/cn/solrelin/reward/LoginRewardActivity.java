/*
 * Hosts a WebView that shows a reward page, exposing itself to that page's JavaScript as "reward".
 * The page URL is built from the appKey manifest metadata and the device ID. When the page calls
 * sendLoginReward or sendConsumeReward, a new thread fetches an XML reply and parses it with
 * MsnRssParser. On success status it hands the parsed item list to the registered listener. It
 * then posts the reply title, or an error text, to mHandler, which shows it in an alert on the
 * main thread. A back link on the offline error page finishes the activity through the same
 * handler.
 */
package cn.solrelin.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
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

public class LoginRewardActivity extends Activity{

	public static final String LOG_CHOUJIANG = "em_choujiang";
	
	/**
	 * Message codes for mHandler: MSG_SHOW_ALERT carries the alert text as a String in obj, and
	 * MSG_DIALOG_DIS stops loading and finishes the activity.
	 */
	private final static int MSG_SHOW_ALERT = 1000;
	private final static int MSG_DIALOG_DIS = 1002;
	private final static String PRE_FILE  = "reward";
	/**
	 * Name of the JavaScript object the page calls, for example reward.sendLoginReward(...).
	 */
	private final static String INTERFACE_NAME  = "reward";
	
	/**
	 * The first %s takes sAppKey and the second sDeviceId, so key K and device D give
	 * index.php?game=K&id=D.
	 */
	public static final String URL_LOAD  		  = "http://help.reward.example/activity/loginaward/index.php?game=%s&id=%s";
	public static final String URL_FETCH  	  = "http://help.reward.example/activity/loginaward/getLoginAward.php?game=%s&id=%s";
	/**
	 * The third %s takes the m argument the page passes to sendConsumeReward.
	 */
	public static final String URL_FETCHADDPay   	 = "http://help.reward.example/activity/consume/getConsumeAward.php?game=%s&id=%s&m=%s";
	
	private WebView web;
	private ProgressDialog dialog;

	private String sAppKey;
	private String sDeviceId;
	private int    iVersion;
	private String sLanguage;
	private boolean bDebug;
	

	private OnGetRewardListener mListener;
	
	/**
	 * Closes the loading dialog when a page finishes, replaces a failed load with an inline
	 * offline page, and intercepts that page's back link.
	 */
	private WebViewClient mClient = new WebViewClient(){

		@Override
		public void onPageFinished(WebView view, String url) {
			
			super.onPageFinished(view, url);
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			view.getSettings().setDefaultTextEncodingName("UTF-8");     
			String detail = "断网提示:\n请链接网络或更换更好的网络环境~~" +
			"<a href='http://reward_back.example/'>返回</a>";
            // The error HTML's anchor points at the back placeholder URL, which
            // shouldOverrideUrlLoading below catches.
            view.loadDataWithBaseURL(null, detail, "text/html","UTF-8", null);
			super.onReceivedError(view, errorCode, description, failingUrl);
		
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// For every other URL it returns super's result, leaving the load to the WebView
			// itself.
			boolean bParent=false;
			// the back link of the error page closes the activity
			if(url.contains("http://reward_back.example/")){
	    		// Finishing is routed through mHandler so it runs as a queued message on the main
	    		// thread.
	    		mHandler.sendEmptyMessage(MSG_DIALOG_DIS);
			}else{
				bParent=super.shouldOverrideUrlLoading(view, url);
			}
			
			return bParent;
		}
		
	};
	
	/**
	 * Back pressed while the progress dialog shows cancels it and closes the activity, returning
	 * true to consume the key; otherwise it returns false so the dialog handles the key normally.
	 */
	private DialogInterface.OnKeyListener mKey= new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean bOK=false;
			
			if(keyCode==KeyEvent.KEYCODE_BACK){
				if (LoginRewardActivity.this.dialog!=null && LoginRewardActivity.this.dialog.isShowing()){
					LoginRewardActivity.this.dialog.cancel();
					LoginRewardActivity.this.finish();
					bOK=true;
				}
			}
			
			return bOK;
		}
	};
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there; the
	 * fetch threads post here instead of touching views directly.
	 */
	private Handler mHandler= new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			if(msg.what==MSG_SHOW_ALERT){
				showDialog((String)msg.obj);
			}else if(msg.what==MSG_DIALOG_DIS){
				web.stopLoading();
				LoginRewardActivity.this.finish();
			}
			
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.v("qq", System.currentTimeMillis()+"");
		web = new WebView(getApplicationContext());
		setContentView(web);
		
		try {
			// Reads appKey and debug from the application's manifest meta-data; if the package
			// lookup fails, they keep their defaults of null and false.
			Bundle data=this.getPackageManager().getApplicationInfo(
					this.getPackageName(), PackageManager.GET_META_DATA).metaData;
			sAppKey=data.getString("appKey");
			bDebug=data.getBoolean("debug");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sDeviceId=EMUtil.getDeviceID(this.getApplicationContext());
		// Stays 0 if the package info lookup throws.
		iVersion=0;
		try {
			iVersion = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sLanguage=Locale.getDefault().getLanguage();
		
		WebSettings setting=web.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		// The user agent becomes the uppercase hex MD5 of the app key, 32 characters; with a null
		// key, Md5 catches the exception and returns null.
		setting.setUserAgentString(Md5(sAppKey));
		// Only methods marked @JavascriptInterface, the two send methods, are callable from page
		// script on API 17 and above.
		web.addJavascriptInterface(this,INTERFACE_NAME);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		web.setWebViewClient(mClient);
		load();
	}
	
	private void initLoadingDlg(){

		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnKeyListener(mKey);
	}

	private void load(){
		
		String url_load = String.format(URL_LOAD, sAppKey, sDeviceId);
 		if(bDebug) Log.v(LOG_CHOUJIANG,"url_load = "+url_load);
		web.loadUrl(url_load);
		
	}
	/**
	 * Called by page script off the main thread; the fetch runs on a new thread so network I/O
	 * does not block the bridge.
	 */
	@JavascriptInterface
	public void sendLoginReward(final String game,final String id){
		
		new Thread() {
			@Override
			public void run() {
				super.run();
				// The query is built from sAppKey and sDeviceId; game and id are passed along but
				// not placed in the URL.
				getFectInfo(game,id);
			}
		}.start();
	}
	@JavascriptInterface
	public void sendConsumeReward(final String game,final String id,final String m){
		
		new Thread() {
			@Override
			public void run() {
				super.run();
				getFectInfo(game,id,m);
			}
		}.start();
	}
	/**
	 * Downloads the login-award XML, parses it, notifies the listener on success, and always
	 * queues one alert unless the URL or parser setup fails.
	 */
	private void getFectInfo(String game,String id){
		
		String url_fetch = String.format(URL_FETCH, sAppKey, sDeviceId);
 		if(bDebug) Log.v(LOG_CHOUJIANG,"url_fetch = "+url_fetch);

 		try {
			URL url=new URL(url_fetch);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which MsnRssParser matches tags
			// on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			MsnRssParser msnr = new MsnRssParser();
			xr.setContentHandler(msnr);
			InputSource inputSource = new InputSource(url.openStream());
			// Forces UTF-8 decoding of the response regardless of any declared encoding.
			inputSource.setEncoding("UTF-8");
			xr.parse(inputSource);

			RewardIfonItem reward_info=msnr.getRewardInfo();
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SHOW_ALERT;
			if(reward_info == null){
				msg.obj = "Connec error!";
			}else{
				// Only success status forwards the item list, and the listener is called on this
				// background thread; every status, matched or not, ends with the title as the
				// alert text.
				if(reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_SUCESS){
					if(mListener!=null){
						mListener.onGetReward(msnr.getRewardList());
					}
				}else if(reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_END ||
						  reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_YILINGQU ||
						  reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_FEIFAQINGQIU){
				}else{
				}
				
				msg.obj =reward_info.getsTitle();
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
		}finally{
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
		}
		
	}
	/**
	 * Same flow as the login overload, but against the consumption URL carrying m.
	 */
	private void getFectInfo(String game,String id,String m){
		
		String url_fetch = String.format(URL_FETCHADDPay, sAppKey, sDeviceId,m);
 		// This log line is written even when bDebug is false.
 		Log.e("em",url_fetch+"============累计消费==========");
 		if(bDebug) Log.v(LOG_CHOUJIANG,"url_fetch = "+url_fetch);

 		try {
			URL url=new URL(url_fetch);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			MsnRssParser msnr = new MsnRssParser();
			xr.setContentHandler(msnr);
			InputSource inputSource = new InputSource(url.openStream());
			inputSource.setEncoding("UTF-8");
			xr.parse(inputSource);

			RewardIfonItem reward_info=msnr.getRewardInfo();
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_SHOW_ALERT;
			if(reward_info == null){
				msg.obj = "Connec error!";
			}else{
				if(reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_SUCESS){
					if(mListener!=null){
						mListener.onGetReward(msnr.getRewardList());
					}
				}else if(reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_END ||
						  reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_YILINGQU ||
						  reward_info.getStatus()==RewardIfonItem.STATE_CHOUJIANG_FEIFAQINGQIU){
				}else{
				}
				
				msg.obj =reward_info.getsTitle();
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
		}finally{
			if(dialog != null && dialog.isShowing()){
				dialog.cancel();
			}
		}
		
		
	}
	/**
	 * The listener is read by the fetch threads, not on the main thread.
	 */
	public void setOnGetRewardListener(OnGetRewardListener l){
		mListener=l;
	}

	/**
	 * Hashes the default-charset bytes of text and emits two uppercase hex chars per digest byte;
	 * byte 0x3A gives "3A", and byte -1 gives "FF" because both nibbles are masked with 0xf. Any
	 * exception yields null.
	 */
	private static String Md5(String text){
		
		char hexDigits[] = {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F'
		};
		
		String ret_value=null;
		int i;
		try {
			byte[] strTemp = text.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(strTemp);
			byte[] md = mdTemp.digest();
			
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (i = 0; i < j; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[(byte0 >>> 4) & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			ret_value = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret_value;
	}
	/**
	 * Shows the message as the dialog title; the OK button has no listener and only dismisses.
	 */
	private void showDialog(String sMsg){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(sMsg);
		builder.setPositiveButton("OK",null);

		builder.show();
	}

}
