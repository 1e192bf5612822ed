/*
 * Activity hosting a WebView that shows a ranking page and can submit a score first. onCreate
 * reads appKey and debug from the manifest meta-data, gets the device id, configures the WebView
 * and error page, and builds the progress dialog. A caller then invokes loading, which shows the
 * dialog and starts a thread that runs submit. submit sends the score when requested and posts
 * load back to the UI thread, and onPageFinished cancels the dialog. loading needs onCreate to
 * have run, because the dialog is created there.
 */
package cn.solrelin.ranking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.solrelin.util.EMUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class EMRankingActivity extends Activity {
	public static final String LOG_RANKING = "em_ranking";
	
	/**
	 * Placeholders in order: device id, difficulty, sort, game key, package name, all except
	 * difficulty URL-encoded.
	 */
	private final static String URL_RANKING = "http://rank.example/app/index.php?id=%s&difficulty=%d&sort=%s&game=%s&packages=%s";
	private final static String URL_SUBMIT = "http://rank.example/service/setusernews.php?id=%s&name=%s&top=%d&difficulty=%d&game=%s";
	
	private ProgressDialog dialog;
	private String sDeviceId;
	private String sGameId;
	private int iDifficulty;
	private String sSort;
	private WebView web;
	private OnSubmitFinishListener mSubmitFinishListener;
	private boolean bDebug;
	
	private void initLoadingDlg(){
		dialog = new ProgressDialog(this);
		dialog.setMessage("loading...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}

	/**
	 * A null stays null, and String.format then writes it as "null". If encoding throws, the raw
	 * value is returned.
	 */
	private static String encodeParam(String sValue){
		if(sValue == null){
			return null;
		}
		try {
			return URLEncoder.encode(sValue, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return sValue;
		}
	}

	private void load(){
		// For example, sort "top score" is sent as "top+score".
		final String sUrlRanking = String.format(URL_RANKING, encodeParam(sDeviceId), iDifficulty, encodeParam(sSort), encodeParam(sGameId), encodeParam(getPackageName()));
		if(bDebug){
			Log.v(EMRankingActivity.LOG_RANKING, "url_ranking = " + sUrlRanking);
		}
		web.loadUrl(sUrlRanking);
	}
	
	private void submit(boolean bSubmit, int iScore){
		if(bSubmit){
			final String sUrlSubmit = String.format(URL_SUBMIT, encodeParam(sDeviceId), encodeParam(EMUtil.getUserName(getApplicationContext())), iScore, iDifficulty, encodeParam(sGameId));
			if(bDebug){
				Log.v(EMRankingActivity.LOG_RANKING, "url_submit = " + sUrlSubmit);
			}
			// The score URL is requested only when a listener is registered. In every case the
			// page is then reloaded.
			if(mSubmitFinishListener != null){
				// Blocking network call, made on the thread started by loading.
				boolean bSubmitRet = EMUtil.connect(sUrlSubmit);
				mSubmitFinishListener.onSubmitFinish(bSubmitRet);
			}
		}
		runOnUiThread(new Runnable() {// WebView 只能在主线程用
			@Override
			public void run() {
				load();
			}
		});
	}
	
	public void loading(final boolean bSubmit, final int iScore, String sSort, int iDifficulty){
		// Both fields are set before the thread starts, so load uses the new sort and difficulty.
		this.sSort = sSort;
		this.iDifficulty = iDifficulty;
		
        // Repeated calls while the dialog is showing do not show it again.
        if(!dialog.isShowing()){
           dialog.show();
        }
        new Thread(){
        	@Override
        	public void run() {
        		submit(bSubmit, iScore);
        	}
        }.start();
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		web = new WebView(getApplicationContext());
		setContentView(web);
		
		try {
			ApplicationInfo app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			sGameId = bundle.getString("appKey");
			// getBoolean returns false when the debug key is absent.
			bDebug = bundle.getBoolean("debug");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		sDeviceId = EMUtil.getDeviceID(getApplicationContext());
		WebSettings setting = web.getSettings(); 
		setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(false);
		web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		web.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Every finished page, including the error page, closes the dialog.
				if(dialog != null && dialog.isShowing()){
					dialog.cancel();
				}
			}
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			        super.onReceivedError(view, errorCode, description, failingUrl);
	        		Locale locale = Locale.getDefault();
	        		String sCurLanguage = locale.getLanguage();
	        		String sError;
	        		// Picks the message by device language: Chinese, Japanese, or English for all
	        		// others.
	        		if(sCurLanguage.equals("zh")){
	        			sError = "无法连接到互联网";
	        		}else if(sCurLanguage.equals("ja")){
	        			sError = "ネットワークに接続していません";
	        		}else{
	        			sError = "Unable to connect to the Internet";
	        		}
	        		
			        String error = "<script>document.write(\"<div style='text-align:center'>" + sError + "</div>\");</script>";
			        // Replaces the failed page with a centred message written by a script, which
			        // depends on JavaScript being enabled above.
			        web.loadDataWithBaseURL("", error, "text/html", "utf-8", "");
			}
		});
        
        initLoadingDlg();
	}
	
	/**
	 * The listener is called on the background thread from loading, not on the UI thread.
	 */
	public void setOnSubmitFinishListener(OnSubmitFinishListener mSubmitFinishListener){
		this.mSubmitFinishListener = mSubmitFinishListener;
	}
}
