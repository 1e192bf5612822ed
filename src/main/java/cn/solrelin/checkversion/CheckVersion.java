/*
 * Asks a remote server whether the host app has an update or promotion, then reacts in the host
 * Activity's UI. Check collects device identifiers and app details on a worker thread and builds a
 * request URL. loadData parses the XML reply into an UpdateItem and the first PromotionItem, then
 * posts a message to mHandler, which shows an update dialog, a blocking warning, a button dialog
 * or an animated WebView overlay, chosen by the status and display codes. The context must be an
 * Activity, since it is cast to one throughout, and Check must run before any dialog because it
 * sets sLanguage. A warning result is saved in preferences so it is shown again when offline or
 * when the fetch fails.
 */
package cn.solrelin.checkversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.solrelin.checkversion.item.PromotionItem;
import cn.solrelin.checkversion.item.UpdateItem;
import cn.solrelin.checkversion.util.PreferUtil;
import cn.solrelin.checkversion.util.RssKeywordParser;
import cn.solrelin.checkversion.util.VerLog;
import cn.solrelin.util.EMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CheckVersion {
	/**
	 * Nine placeholders filled in Check, in order: debug path, UUID, app key, version code,
	 * language, package name, MAC, SDK version, channel; the first two sit back to back, so sDebug
	 * "/debug/" gives "ver/debug/<uuid>/..." and "/" gives "ver/<uuid>/...".
	 */
	private static final String URL_CHECK = "http://dc.update-service.example/ver%s%s/%s/%d/%s/%s/%s/%s/%s";

	public static final String SDK_VERSION = "3.5.3";

	private Context mContext;

	/**
	 * Set from the "debug" meta-data flag and also passed as the first argument to VerLog.v; stays
	 * null if the package lookup fails.
	 */
	private String sDebug;
	private String sChannel;
	private String sKey;
	private float fDensity;

	private UpdateItem updateItem;
	private PromotionItem promotionItem;
	/**
	 * Display code of a status-2 promotion; picks the dialog or overlay form and the entry and
	 * exit animations, and must keep its value between showing and dismissing the overlay.
	 */
	private int iPromotion;
	/**
	 * Filled by Check from the default locale; popKuangInfo and showDialog compare it to "zh" and
	 * "ja" to pick button labels.
	 */
	private String sLanguage;

	/**
	 * Promotion overlay; created in the status-2 branch, added to the Activity once its page
	 * loads, and destroyed after the exit animation or by clearPromotion.
	 */
	private WebView web;
	private AlertDialog dialog;

	private static final int MSG_SHOW_DIALOG = 1000;
	private static final int MSG_DISMISS_DIALOG = 1001;

	private static final int ANIM_DURATION = 500; // 500 millisecond

	/**
	 * The promotion HTML is expected to navigate to these exact URLs; mWebClient matches them with
	 * equals, so a trailing-slash or query difference will not be caught.
	 */
	private static final String INTERCEPT_URL_CLOSE = "http://dc.update-service.example/close/sdk/version/promotion/";
	private static final String INTERCEPT_URL_DIRECT = "http://dc.update-service.example/direct/sdk/version/promotion/";

	/**
	 * The Handler field is created along with this object, so it binds to the looper of the
	 * constructing thread, which therefore must be the UI thread for the dialogs and views to
	 * work.
	 */
	public CheckVersion(Context context) {
		mContext = context;
		try {
			PackageManager packageManager = mContext.getPackageManager();
			Bundle metaData = packageManager.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA).metaData;

			sKey = metaData.getString("appKey");
			sChannel = metaData.getString("EMChannel");
			// Makes the request path "/debug/" instead of "/" when the manifest meta-data sets
			// debug to true.
			if (metaData.getBoolean("debug"))
				sDebug = "/debug/";
			else
				sDebug = "/";

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// A missing EMChannel entry falls back to this fixed channel code so the URL never
		// contains "null" for it.
		if (sChannel == null)
			sChannel = "a00000";

		// Scale factor used to turn dp sizes and offsets from the promotion into pixels, e.g. a
		// width of 300 at density 2.0 gives 600 px.
		fDensity = mContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * Runs on Check's worker thread: fetches and parses the XML, fills updateItem and
	 * promotionItem, and always hands off to the UI thread.
	 */
	private void loadData(String surl) {
		VerLog.v(sDebug, "surl= " + surl);
		if (null == surl || surl.equals(""))
			return;
		SAXParserFactory factory = null;
		factory = SAXParserFactory.newInstance();
		if (null == factory) {
			VerLog.v("factory==NULL!!");
			return;
		}
		factory.setNamespaceAware(true);
		try {
			XMLReader reader = factory.newSAXParser().getXMLReader();
			if (null == reader) {
				VerLog.v("xmlReader==NULL!!");
				return;
			}
			RssKeywordParser handler = new RssKeywordParser();
			reader.setContentHandler(handler);
			try (InputStream in = new URL(surl).openStream()) {
				reader.parse(new InputSource(in));
			}

			updateItem = handler.getUpdateInfo();
			// Only the first promotion in the parsed list is used.
			promotionItem = handler.getArrPromotion().get(0);

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Posted even after a parse or network failure; the handler treats a null updateItem
			// as the failure case.
			mHandler.sendEmptyMessage(MSG_SHOW_DIALOG);
		}
	}

	/**
	 * Update dialog's positive button: opens the update link in whatever app handles ACTION_VIEW.
	 */
	private DialogInterface.OnClickListener mDialogClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			VerLog.v(sDebug, "click link=" + updateItem.getLink());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(updateItem.getLink()));
			mContext.startActivity(intent);
		}
	};

	// Shows a non-cancelable warning with download and exit buttons
	private void popKuangInfo(String sINfo) {
		String OK, CANCEL;
		// Skips the dialog when the Activity is finishing, since showing a dialog on it would
		// fail.
		if (!((Activity) mContext).isFinishing()) {
			VerLog.v("有侵权");
			if (sLanguage.equals("zh")) {
				OK = "下载";
				CANCEL = "退出";
			} else {
				OK = "Download";
				CANCEL = "Exit";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(Html.fromHtml(sINfo));
			builder.setPositiveButton(OK, mWarnClick);
			builder.setNegativeButton(CANCEL, mWarnClick);
			builder.setCancelable(false).show();
		}
	}

	/**
	 * Both buttons end by finishing the Activity; Download first opens the link when there is an
	 * updateItem, while the offline, preference-backed warning has none.
	 */
	private DialogInterface.OnClickListener mWarnClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case AlertDialog.BUTTON_NEGATIVE:
				dialog.cancel();
				((Activity) mContext).finish();
				break;
			case AlertDialog.BUTTON_POSITIVE:
				if (updateItem == null) {// 没网时弹的是保存的警告, 没有下载地址
					((Activity) mContext).finish();
					break;
				}
				VerLog.v(sDebug, "click link=" + updateItem.getLink());
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(updateItem.getLink()));
				mContext.startActivity(intent);
				((Activity) mContext).finish();
				break;
			}
		}
	};

	/**
	 * Runs on the UI thread; MSG_SHOW_DIALOG picks a reaction from updateItem's status and
	 * MSG_DISMISS_DIALOG plays the overlay's exit animation.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_DIALOG) {
				// Fetch failed: fall back to the warning saved by an earlier status-3 reply, if
				// the saved flag says the last state was not normal.
				if (updateItem == null) {
					VerLog.v("get version info failed!!");
					if (!PreferUtil.getBoolValue(mContext, PreferUtil.PREFER_TAG_BNORMAL)) {
						popKuangInfo(PreferUtil.getStrValue(mContext, PreferUtil.PREFER_TAG_SINFO));
					}
				} else {
					int iStatus = updateItem.getStatus();
					// Status 3 shows the blocking warning and stores its text with the flag set to
					// false so later offline launches repeat it.
					if (iStatus == 3) {
						popKuangInfo(updateItem.getTitle());
						PreferUtil.saveBoolValue(mContext, PreferUtil.PREFER_TAG_BNORMAL, false);
						PreferUtil.saveStrValue(mContext, PreferUtil.PREFER_TAG_SINFO,
								updateItem.getTitle());
					} else {
						// Any other status clears the saved warning, so a later successful check
						// with status 0, 1, 2, 4 or 5 lifts an earlier block.
						PreferUtil.saveBoolValue(mContext, PreferUtil.PREFER_TAG_BNORMAL, true);
						PreferUtil.saveStrValue(mContext, PreferUtil.PREFER_TAG_SINFO, "");
						if (iStatus == 0) {
							VerLog.v("无更新");
						} else if (iStatus == 1) {
							// Statuses 1 and 5 show a cancelable dialog; status 4 shows one with
							// no cancel button that cannot be dismissed by back.
							showDialog("有更新", true);
						} else if (iStatus == 4) {
							showDialog("强制更新", false);
						} else if (iStatus == 5) {
							showDialog("提示评论", true);
						} else if (iStatus == 2) {
							// Status 2 is a promotion; display 2 uses a dialog with a button, any
							// other value a WebView overlay.
							iPromotion = updateItem.getDisplay();
							VerLog.v("有更新,推荐形式--- " + iPromotion);

							if (iPromotion == 2) {
								// It shows a button to jump to the Market
								String stext;
								if (sLanguage.equals("zh"))
									stext = "取消";
								else if (sLanguage.equals("ja"))
									stext = "キャンセル";
								else
									stext = "Cancel";

								Button btn = new Button(mContext);
								btn.setText(promotionItem.getTitle());
								btn.setOnClickListener(mClick);
								AlertDialog.Builder builder = new AlertDialog.Builder(
										mContext);
								builder.setTitle(Html.fromHtml(updateItem
										.getTitle()));
								builder.setView(btn).setNegativeButton(stext,
										null);
								dialog = builder.create();
								if (!((Activity) mContext).isFinishing()) {
									dialog.show();
								}
							} else {
								// a new pic is shown above the UI
								final String data = promotionItem
										.getDescription();
								// Built on the application context, so it is not tied to the
								// Activity; it is attached later in onPageFinished, not here.
								web = new WebView(mContext
										.getApplicationContext());
								web.clearCache(true);
								web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
								WebSettings s = web.getSettings();
								s.setJavaScriptEnabled(true);
								s.setSupportZoom(false);
								// Loads the promotion HTML with JavaScript on; the view is only
								// shown once onPageFinished fires.
								web.loadDataWithBaseURL("", data,
										"text/html", "utf-8", "");
								web.setBackgroundColor(0x00000000);
								VerLog.v(sDebug, "Promotion Data = "
										+ data);
								web.setWebViewClient(mWebClient);
							} // end of web view
						}
					} // end of promote
				} // end of "updateInfo null?"
			} // end of "what == SHOW_DIALOG
			else if (msg.what == MSG_DISMISS_DIALOG) {
				// Exit animations mirror the entry ones in onPageFinished; display 8 or any other
				// value gets none, so nothing is started and the overlay stays.
				Animation anim = null;
				switch (iPromotion) {
				case 1:
					anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
							ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
					break;
				case 3:
					anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
					break;
				case 4:
					anim = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
					break;
				case 5:
					anim = new AlphaAnimation(1.0f, 0.0f);
					break;
				case 6:
					anim = new AlphaAnimation(1.0f, 0.0f);
					break;
				case 7:
					anim = new AnimationSet(false);
					TranslateAnimation anim1 = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
							TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
					AlphaAnimation anim2 = new AlphaAnimation(1.0f, 0.0f);
					((AnimationSet) anim).addAnimation(anim1);
					((AnimationSet) anim).addAnimation(anim2);
					break;
				}
				// setFillAfter keeps the hidden end state until mAnimListener hides and destroys
				// the view at the end.
				if (anim != null) {
					anim.setDuration(ANIM_DURATION);
					anim.setAnimationListener(mAnimListener);
					anim.setFillAfter(true);
					web.startAnimation(anim);
				}
			}
		} // end of handle message
	}; // end of handler

	/**
	 * Watches the overlay's navigation: the two intercept URLs are treated as close and open-store
	 * commands, and any other finished page attaches the overlay.
	 */
	private WebViewClient mWebClient = new WebViewClient() {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Close: starts the exit animation through the handler and stops loading so the page
			// stays as it was.
			if (url.equals(INTERCEPT_URL_CLOSE)) {// hide the promotion layout
				mHandler.sendEmptyMessage(MSG_DISMISS_DIALOG);
				web.stopLoading();
			} else if (url.equals(INTERCEPT_URL_DIRECT)) {// hide the promotion
															// layout and shift
															// to market
				web.stopLoading();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(promotionItem.getLink()));
				VerLog.v(sDebug,
						"click link=" + promotionItem.getLink()
								+ "---store rul=" + promotionItem.getStore());
				mContext.startActivity(intent);
				// The store value goes to EMUtil.connect on its own thread; only success is
				// logged, failure is ignored.
				new Thread() {// 不在主线程联网
					@Override
					public void run() {
						if (EMUtil.connect(promotionItem.getStore())) {
							VerLog.v("connec  successfully");
						}
					}
				}.start();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Intercept URLs never attach the overlay, since onPageStarted already handled them.
			if (!url.equals(INTERCEPT_URL_CLOSE)
					&& !url.equals(INTERCEPT_URL_DIRECT)) {
				if (!((Activity) mContext).isFinishing() && web.getParent() == null) {// added once, not again for a later page
					// Size comes from the promotion in dp times density; display 8 replaces these
					// params with full-parent ones.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							(int) (promotionItem.getWidth() * fDensity),
							(int) (promotionItem.getHeight() * fDensity));
					Animation anim = null;
					VerLog.v(sDebug,
							"Width=" + promotionItem.getWidth() + "----height="
									+ promotionItem.getHeight());
					switch (iPromotion) {
					case 1:
						lp.gravity = Gravity.CENTER;
						anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
								ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
								ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
						anim.setInterpolator(AnimationUtils.loadInterpolator(
								mContext,
								android.R.anim.bounce_interpolator));
						break;
					case 3:
						lp.gravity = Gravity.CENTER_HORIZONTAL;
						anim = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
								TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						break;
					case 4:
						lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						anim = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
								TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						break;
					case 5:
						lp.gravity = Gravity.CENTER_HORIZONTAL;
						anim = new AlphaAnimation(0.0f, 1.0f);
						break;
					case 6:
						lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						anim = new AlphaAnimation(0.0f, 1.0f);
						break;
					case 7:
						lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						anim = new AnimationSet(false);
						TranslateAnimation anim1 = new TranslateAnimation(
								TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
								TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
								TranslateAnimation.RELATIVE_TO_PARENT, -0.5f,
								TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
						AlphaAnimation anim2 = new AlphaAnimation(0.0f, 1.0f);
						((AnimationSet) anim).addAnimation(anim1);
						((AnimationSet) anim).addAnimation(anim2);
						break;
					// Display 8 fills the parent and places the page by x and y margins in dp,
					// with no animation.
					case 8:
						lp = new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.FILL_PARENT);
						lp.leftMargin = (int) (promotionItem.getX() * fDensity);
						lp.topMargin = (int) (promotionItem.getY() * fDensity);
						VerLog.v(sDebug,
								"x=" + promotionItem.getX() + "---y="
										+ promotionItem.getY());
						break;
					}

					// Animations last ANIM_DURATION ms and keep their end state; display 2 or
					// unknown values reach here with no animation.
					if (anim != null) {
						anim.setDuration(ANIM_DURATION);
						anim.setFillAfter(true);
					} else {
						VerLog.v(sDebug,
								"animation == null");
					}
					((Activity) mContext).addContentView(web, lp);
					VerLog.v(sDebug,
							"add content view");
					// The animation is started only after addContentView so the view has a parent
					// to move relative to.
					if (anim != null) {
						web.startAnimation(anim);
					}
				}
			}
		}
	}; // end of webview client

	/**
	 * Shows updateItem's title as HTML; the description argument is only logged, and CANCELABLE
	 * controls both the cancel button and back-key dismissal.
	 */
	private void showDialog(String description, boolean CANCELABLE) {
		if (!((Activity) mContext).isFinishing()) {
			VerLog.v(description);
			String sok, scancel;
			if (sLanguage.equals("zh")) {
				sok = "确定";
				scancel = "取消";
			} else if (sLanguage.equals("ja")) {
				sok = "はい";
				scancel = "キャンセル";
			} else {
				sok = "Yes";
				scancel = "Cancel";
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(Html.fromHtml(updateItem.getTitle()));
			builder.setPositiveButton(sok, mDialogClick);
			if (CANCELABLE)
				builder.setNegativeButton(scancel, null);
			builder.setCancelable(CANCELABLE).show();
		}
	}

	/**
	 * Button in the display-2 dialog: closes that dialog, then opens the promotion link.
	 */
	private View.OnClickListener mClick = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (dialog != null)
				dialog.cancel();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(promotionItem.getLink()));
			VerLog.v(sDebug, "click link=" + promotionItem.getLink());
			mContext.startActivity(intent);
		}
	};

	/**
	 * Entry point; must be called with the Activity as context and before any dialog appears,
	 * since it sets sLanguage used by all dialogs.
	 */
	public void Check() {
		sLanguage = Locale.getDefault().getLanguage();
		ConnectivityManager manager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Online: the network request and device lookups run on a new thread; offline: only the
		// saved warning may show.
		if (networkInfo != null && networkInfo.isConnected()) {
			new Thread() {
				@Override
				public void run() {
					TelephonyManager tm = (TelephonyManager) mContext
							.getSystemService(Context.TELEPHONY_SERVICE);
					// String concatenation turns a null id into the text "null", so hashCode never
					// sees null.
					String tmDevice = "" + tm.getDeviceId();
					String tmSerial = "" + tm.getSimSerialNumber();
					String androidId = ""
							+ Settings.Secure.getString(
									mContext.getContentResolver(),
									Settings.Secure.ANDROID_ID);
					// Builds a UUID whose high 64 bits come from the Android ID hash and whose low
					// bits combine the device id hash shifted up 32 with the SIM serial hash.
					String sUuid = new UUID(androidId.hashCode(),
							((long) tmDevice.hashCode() << 32)
									| tmSerial.hashCode()).toString();

					int iVer = 0;
					try {
						PackageInfo packageInfo = mContext.getPackageManager()
								.getPackageInfo(mContext.getPackageName(), 0);
						iVer = packageInfo.versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					WifiManager wm = (WifiManager) mContext
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wm.getConnectionInfo();
					String sMac = info.getMacAddress();
					// Fills URL_CHECK in placeholder order; the version code is 0 if the package
					// lookup failed.
					String sUrl = String.format(URL_CHECK, sDebug, sUuid, sKey,
							iVer, sLanguage, mContext.getPackageName(), sMac,
							SDK_VERSION, sChannel);
					loadData(sUrl);
				}
			}.start();
		} else { // 没网的话找弹框
			// Shows the warning saved by the last status-3 reply unless the stored flag marks the
			// last state as normal.
			if (!PreferUtil.getBoolValue(mContext, PreferUtil.PREFER_TAG_BNORMAL)) {
				popKuangInfo(PreferUtil.getStrValue(mContext, PreferUtil.PREFER_TAG_SINFO));
			}
			VerLog.v("connect error!!");
		}
	}

	/**
	 * Attached only to exit animations; when one ends the overlay is hidden and its WebView
	 * destroyed.
	 */
	private Animation.AnimationListener mAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Checks web for null because the listener may run when no overlay was created.
			if (web != null) {
				web.setVisibility(View.GONE);
				web.destroy();
			}
		}

	};

	/**
	 * Destroys the overlay WebView if one was made; does not remove it from the Activity or clear
	 * the field.
	 */
	public void clearPromotion() {
		if (web != null) {
			web.destroy();
		}
	}
}
