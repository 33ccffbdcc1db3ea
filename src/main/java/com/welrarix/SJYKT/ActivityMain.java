/*
 * Runs a card-service portal inside a WebView. onCreate picks the device tag and region base URLs
 * from resources, sets up the WebView with JavaScript bridges, restores saved cookies and loads a
 * start page. Page changes go through the static gettitleHandler, whose numeric codes build URLs
 * and then call loadurl. The WebViewClient reapplies stored cookies when each page starts and
 * shows the progress dialog. When a page finishes it asks the page for its title through the getJS
 * bridge, which fills GobackUrl, Oldurl_title and gettitle and then signals the handler. Nearly
 * all state is static and shared, so init and WaitDailog must run before any handler message
 * touches pd or wv.
 */
package com.welrarix.SJYKT;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CacheManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrarix.SJYKT.SendMess.RecommendMainActivity;
import com.welrarix.apdu.APDUCommand_SIM;
import com.welrarix.apdu.GlobalVar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class ActivityMain extends Activity implements
		MenuItem.OnMenuItemClickListener {
	/**
	 * Holds the last WebView load error code as text. onReceivedError sets it, and geterrorcode
	 * hands it to the page once and then clears it.
	 */
	static String errorcode = "";
	static boolean firstconn = true;
	public static ActivityMain activitymain;
	static TextView backbutton;
	static TextView Title;
	private FrameLayout back_layout;
	/**
	 * Text for the title bar. showtitle sets it from the part after the last '|' of the page
	 * title.
	 */
	private static String gettitle = "返回";
	/**
	 * Starts as the literal "null". The -1 handler case checks startsWith("null") and swaps in the
	 * default back label.
	 */
	private static String Oldurl_title = "null";
	private IntentFilter[] intentFiltersArray;
	private String[][] techListsArray;
	private PendingIntent pendingIntent;
	/**
	 * Cookie string that onPageStarted applies to every URL. onCreate restores it from the
	 * "Cookiesdata" preferences.
	 */
	static String curCookies = "";
	/**
	 * Full cookie string captured in onPageFinished when a freeFlag value is present. When it is
	 * set, onPause and ConfirmExit save it in preference to curCookies.
	 */
	static String newCookies = "";
	static ProgressDialog pd;
	static ProgressDialog od;
	static CookieManager cookieManager;
	/**
	 * Base URL chosen in onCreate. Relative page paths and back URLs are appended to it.
	 */
	static String urlb = "";
	static String urlbPg = "";
	int curMainxml;
	private APDUFacade apduFacade;
	public static MyBorderTextView layer;
	static String Mainurl1 = "";
	static String Mainurl2 = "";
	static String Mainurl3 = "";
	static String Mainurl4 = "";
	static String Mainurl5 = "";
	static String Mainurl6 = "";
	static String Mainurl7 = "";
	/**
	 * These three are set only when isSupportNfc. onPageStarted compares them only under the same
	 * flag, so they are never read while null.
	 */
	private static String Card_BalanceURL ;
	private static String Card_QuanCunURL ;
	private static String Card_XiaoFeiURL ;
	static String ScreenSize = "";
	public static int screenWidth;
	public static int screenHeight;
	public static String cardPrompt;
	static anim_3d leftAnimation;
	static anim_3d rightAnimation;

	static AnimationDrawable animationDrawable;
	public static String showString = "数据载入中，请稍候！";
	/**
	 * Last card page that was started, or "" otherwise. onNewIntent reloads it.
	 */
	private static String nfcLoadUrl = "";
	/**
	 * True from onPageStarted until the next onPageFinished. pd is therefore hidden only once per
	 * load, and DisplayShowPDView shows pd only if the page is still loading when the flip ends.
	 */
	private boolean wv_iscanrun = false;
	/**
	 * Cleared while a flip animation runs so that onPageStarted does not pop up pd over it.
	 * onPageFinished sets it back to true.
	 */
	private boolean wvpdneedshow = true;

	/**
	 * Updates the progress dialog text with the current step. Codes 1 to 4 give the step number
	 * out of GlobalVar.pacNum, -1 restores the loading text, and any other code is ignored. pd
	 * must already exist, which WaitDailog ensures.
	 */
	public static Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == -1) {
				pd.setMessage("数据载入中，请稍候！");
			}
			if (msg.what == 1) {
				pd.setMessage("正在进行第一步（共" + GlobalVar.pacNum + "步）！");
			}
			if (msg.what == 2) {
				pd.setMessage("正在进行第二步（共" + GlobalVar.pacNum + "步）！");
			}
			if (msg.what == 3) {
				pd.setMessage("正在进行第三步（共" + GlobalVar.pacNum + "步）！");
			}
			if (msg.what == 4) {
				pd.setMessage("正在进行第四步（共" + GlobalVar.pacNum + "步）！");
			}
		}

	};
	static String cururl;
	/**
	 * Bytes of "referer&curcode&widget code", filled by the loadurl thread before each load.
	 */
	static byte[] postDataURL;
	/**
	 * Device tag set in onCreate, for example "NFC" or "SIM", and sent as the drive= query
	 * parameter.
	 */
	protected static String drive = "";
	/**
	 * App version name, or "" when SIM is supported, in which case pages get an empty curcode
	 * parameter.
	 */
	private static String Cur_versoncode;
	static String curcode;
	/**
	 * Either "" or "&widgetCurcode=<title>" from displayNote. Because it already begins with '&',
	 * it is appended straight after the referer value.
	 */
	static String widget_curcode;
	/**
	 * Central dispatcher for navigation and UI. Codes 0 to 10 load pages and codes -1 to -5 update
	 * the title, open dialogs or animate. JavaScript bridge methods post here rather than touching
	 * views themselves.
	 */
	public static Handler gettitleHandler = new Handler() {
		String url;

		@Override
		public void handleMessage(Message msg) {
			// Check for the flags we're looking for
			switch (msg.what) {
			case 0:
				// Code 0 loads Mainurl1 with no query string. It shows the card prompt layer only
				// when isNoCard is false.
				MyMenuView.postreferer = Mainurl1;
				loadurl(wv, Mainurl1);
				if (!GlobalVar.isNoCard) {
					layer.setMyBorderText(cardPrompt);
					layer.setVisibility(View.VISIBLE);
				}

				break;
			case 1:
				MyMenuView.postreferer = urlb + Mainurl2;
				urlbPg = urlb + Mainurl2 + "?curcode=" + Cur_versoncode + "&"
						+ "referer=" + MyMenuView.postreferer + widget_curcode
						+ "&" + ScreenSize + "&" + "drive=" + drive;
				// The cookie is set for the exact target URL before the load starts, so that first
				// request already carries curCookies.
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				layer.setVisibility(View.GONE);
				break;
			case 2:
				MyMenuView.postreferer = urlb + Mainurl3;
				urlbPg = urlb + Mainurl3 + "?curcode=" + Cur_versoncode + "&"
						+ "referer=" + MyMenuView.postreferer + widget_curcode
						+ "&" + ScreenSize + "&" + "drive=" + drive;
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				layer.setVisibility(View.GONE);
				break;
			case 3:
				MyMenuView.postreferer = urlb + Mainurl4;
				urlbPg = urlb + Mainurl4 + "?curcode=" + Cur_versoncode + "&"
						+ "referer=" + MyMenuView.postreferer + widget_curcode
						+ "&" + ScreenSize + "&" + "drive=" + drive;
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				layer.setVisibility(View.GONE);
				break;
			case 4:
				MyMenuView.postreferer = urlb + Mainurl5;
				urlbPg = urlb + Mainurl5 + "?curcode=" + Cur_versoncode + "&"
						+ "referer=" + MyMenuView.postreferer + widget_curcode
						+ "&" + ScreenSize + "&" + "drive=" + drive;
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				layer.setVisibility(View.GONE);
				break;
			case 5:
				// Code 5 comes from Expansion_SetOn. It loads Mainurl6 as it stands, with no
				// parameters, and leaves the layer as it is.
				MyMenuView.postreferer = Mainurl6;
				loadurl(wv, Mainurl6);
				break;
			case 6:
				// Code 6 turns zoom controls off and sets initial scale 0, which lets WebView
				// choose its default scale.
				wv.getSettings().setBuiltInZoomControls(false);
				wv.setInitialScale(0);
				break;
			case 7:
				MyMenuView.postreferer = urlb + Mainurl2;
				// Codes 7, 8 and 9 load fixed paths with no query string. onActivityResult sends 8
				// for payment success, 9 for failure and 7 for cancel.
				urlbPg = urlb + "/distribution/mobileRechargePage";
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				break;
			case 8:
				MyMenuView.postreferer = urlb + Mainurl2;
				urlbPg = urlb
						+ "/beijing/mobileplatform_android/android_payment/upmpPhoneRechargeSuccess.jsp";
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				break;
			case 9:
				MyMenuView.postreferer = urlb + Mainurl2;
				urlbPg = urlb
						+ "/beijing/mobileplatform_android/android_payment/upmpPhoneRechargeError.jsp";
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				break;
			case 10:
				// Code 10 builds the same parameterised URL as codes 1 to 4, using Mainurl7.
				MyMenuView.postreferer = urlb + Mainurl7;
				urlbPg = urlb + Mainurl7 + "?curcode=" + Cur_versoncode + "&"
						+ "referer=" + MyMenuView.postreferer + widget_curcode
						+ "&" + ScreenSize + "&" + "drive=" + drive;
				cookieManager.setCookie(urlbPg, ActivityMain.curCookies);
				loadurl(wv, urlbPg);
				layer.setVisibility(View.GONE);
				break;

			case -1:

				// Code -1 follows every showtitle call. If the page supplied no label, the back
				// button shows the default back label; either way it is made visible and the title
				// is refreshed.
				if (Oldurl_title.startsWith("null")) {
					backbutton.setVisibility(View.VISIBLE);
					Oldurl_title = "返回";
				} else {
					backbutton.setVisibility(View.VISIBLE);
				}
				Title.setText(gettitle);
				backbutton.setText(Oldurl_title);
				break;
			case -2:
				// Code -2 starts RecommendMainActivity through the static activitymain, since the
				// handler itself has no Context.
				Intent intenttoRecommend = new Intent();
				intenttoRecommend.setClass(activitymain,
						RecommendMainActivity.class);
				activitymain.startActivity(intenttoRecommend); 
				break;
			case -3:
				activitymain.About();
				break;
			case -4:
				animationDrawable.start();
				break;
			case -5:
				wv.invalidate();
				break;

			}
		}
	};
	static boolean cookiemanagerneedclean;

	static WebView wv;

	private MyJavaScript javaScript;

	/**
	 * Holds the literal "null" until a page title supplies a back URL. showtitle never resets it,
	 * so a value set by one page remains in use on later pages.
	 */
	private String GobackUrl = "null";

	/**
	 * Queries the NotePad content provider and takes the title of the last row. Example: a title
	 * "A12" returns "&widgetCurcode=A12". A null cursor or an empty one makes the code throw,
	 * which is caught, so the method returns "".
	 */
	private String displayNote() {
		String str = "";
		String[] columns = new String[] { "_id", "title", "note", "created",
				"modified" };
		// 代表要查询数据库的地址，必须从"content://"开始，与AndroidMainfest中的相对应
		Uri uri = Uri.parse("content://com.welrarix.ele.NotePad/notes");
		// 将查询到的数据返回到cur
		Cursor cur = managedQuery(uri, // uri
				columns, // 需要的列
				null, // where语句
				null, // where语句的占位符的值
				null); // 排序

		try {
			System.out.println("widget_curcode_num=" + cur.getCount());
			cur.moveToLast();
			str = "&" + "widgetCurcode"
					+ "="
					+ cur.getString(cur.getColumnIndex("title"));
			// A null title is concatenated as the text "null", so this check turns it into "" and
			// no widget parameter is sent.
			if (str.equals("&widgetCurcode=null")) {
				str = "";
			}
		} catch (Exception e) {
			System.out.println("error");
		}
		return str;
	}

	/**
	 * Item ids match onCreateOptionsMenu: 0 back, 1 log, 3 plugin download, 5 exit. Returning
	 * false lets normal menu handling go on.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Back from the menu. On a non-main page with history, backSign reloads the referer
			// and clears history. On the error page with more than 3 history entries it does the
			// same. Otherwise it steps back, or asks to exit when stepping back is not possible.
			if (wv.canGoBack() && !isMainPage(wv.getUrl())) {
				if (GlobalVar.backSign) {

					wv.loadUrl(MyMenuView.postreferer);
					wv.clearHistory();
				} else {
					if (wv.getUrl().equals(
							getResources().getString(R.string.errorpage))) {
						if (wv.copyBackForwardList().getSize() > 3) {
							wv.loadUrl(MyMenuView.postreferer);
							wv.clearHistory();
						} else {
							ConfirmExit();

						}
					} else {
						wv.goBack();
					}
				}
			} else {
				ConfirmExit();
			}
			break;
		case 1:
			Intent intent = new Intent();
			intent.setClass(this, ShowLogMessActivity.class);
			startActivity(intent);
			break;

		case 3:
			// Download needs a known region. CHONGQING uses a fixed download host, and every other
			// region uses urlb plus the widget apk path.
			if (GlobalVar.local != GlobalVar.UNKOWN) {

				Intent intents = new Intent();
				intents.setClass(this, WidgetUpdateAndDownload.class);
				Bundle bundle = new Bundle();
				if (GlobalVar.local == GlobalVar.CHONGQING) {
					bundle.putString("url",
							"http://cq.downloads.example/downfile/chongqing/yijuchangtongkawidget.apk");
				} else {
					bundle.putString("url", urlb
							+ "/downfile/beijing/eletongwidget.apk");
				}

				intents.putExtras(bundle);
				startActivity(intents);
			} else {
				Toast.makeText(GlobalVar.activity, "读卡异常，请检查e乐通!",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case 5:
			ConfirmExit();
			break;
		}
		return false;
	}

	/**
	 * Callers pass wv.getUrl(), and the test also reads wv.getUrl(). It is true when the current
	 * page contains Mainurl1 through Mainurl6; Mainurl7 is not checked.
	 */
	public static boolean isMainPage(String url) {
		boolean ismainpage = false;
		if (wv.getUrl().contains(Mainurl1) || wv.getUrl().contains(Mainurl2)
				|| wv.getUrl().contains(Mainurl3)
				|| wv.getUrl().contains(Mainurl4)
				|| wv.getUrl().contains(Mainurl6)
				|| wv.getUrl().contains(Mainurl5)) {

			ismainpage = true;
		}
		return ismainpage;
	}

	/**
	 * The back key is always consumed. It clears the SIM display text and then follows the same
	 * rules as the menu back item, with two differences: the error page reload adds the widget
	 * parameter, and a page-supplied GobackUrl takes priority.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			APDUCommand_SIM.show = "";
			if (wv.canGoBack() && !isMainPage(wv.getUrl())) {
				if (GlobalVar.backSign) {
					wv.loadUrl(MyMenuView.postreferer);
					wv.clearHistory();
				} else {
					if (wv.getUrl().equals(
							getResources().getString(R.string.errorpage))) {
						if (wv.copyBackForwardList().getSize() > 3) {
							wv.loadUrl(MyMenuView.postreferer + "?"
									+ widget_curcode);
							wv.clearHistory();
						} else {
							ConfirmExit();

						}
					} else {
						// A page-supplied back URL is used unless it is still the "null" marker or
						// the back label mentions registration. In those cases normal history is
						// used.
						if (!GobackUrl.equals("null")
								&& !Oldurl_title.contains("注册")) {
							wv.loadUrl(GobackUrl);
							layer.setVisibility(View.GONE);
						} else {
							wv.goBack();
						}

					}
				}
			} else {
				ConfirmExit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem miBack = menu.add(0, 0, 1, "返回");
		MenuItem showLog = menu.add(0, 1, 1, "日志");
		// The plugin download item, id 3, exists only on devices without SIM support.
		if (!GlobalVar.isSupportSim) {
			MenuItem AddFresh = menu.add(0, 3, 1, "插件下载");
			AddFresh.setOnMenuItemClickListener(this);
		}
		MenuItem miForward = menu.add(0, 5, 1, "退出");
		miBack.setOnMenuItemClickListener(this);
		showLog.setOnMenuItemClickListener(this);
		miForward.setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	public void myGame() {

	}

	public void gameDownload() {

	}

	/**
	 * Order matters here. The static references are set first, URLs and parameters are resolved
	 * before the layout, init creates the WebView clients and pd before any load, and the first
	 * page is chosen last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		activitymain = this;

		GlobalVar.activity = this;

		apduFacade = new APDUFacade();

		if (GlobalVar.devicename == GlobalVar.STB) {
			drive = "STB";
		} else if (GlobalVar.devicename == GlobalVar.WD) {
			drive = "WD";
		} else if (GlobalVar.devicename == GlobalVar.TY) {
			drive = "TY";
		} else if (GlobalVar.devicename == GlobalVar.NFC) {
			drive = "NFC";
		} else if (GlobalVar.devicename == GlobalVar.SIM) {
			drive = "SIM";
		} else {
			drive = "NO";
		}

		// The region picks urlb and Mainurl1. Unknown regions fall back to the same values as
		// BEIJING.
		if (GlobalVar.local == GlobalVar.HARBIN) {
			urlb = getResources().getString(R.string.heb_urlb);
			Mainurl1 = getResources().getString(R.string.heb_Mainurl1);

		} else if (GlobalVar.local == GlobalVar.CHONGQING) {
			urlb = getResources().getString(R.string.cq_urlb);
			Mainurl1 = getResources().getString(R.string.cq_Mainurl1);

		} else if (GlobalVar.local == GlobalVar.BEIJING) {
			urlb = getResources().getString(R.string.bj_urlb);
			Mainurl1 = getResources().getString(R.string.bj_Mainurl1);
		} else {
			urlb = getResources().getString(R.string.bj_urlb);
			Mainurl1 = getResources().getString(R.string.bj_Mainurl1);
		}
		// When isNoCard is false, both values are replaced by the default pair whatever the
		// region.
		if (!GlobalVar.isNoCard) {
			urlb = getResources().getString(R.string.default_urlb);
			Mainurl1 = getResources().getString(R.string.default_Mainurl);

		}

		Mainurl2 = getResources().getString(R.string.Mainurl2);
		Mainurl3 = getResources().getString(R.string.Mainurl3);
		Mainurl4 = getResources().getString(R.string.Mainurl4);
		Mainurl5 = getResources().getString(R.string.Mainurl5);
		Mainurl6 = getResources().getString(R.string.Mainurl6);
		Mainurl7 = getResources().getString(R.string.Mainurl7);

		if (GlobalVar.isSupportNfc) {
			Card_BalanceURL = getResources().getString(R.string.Balance);
			Card_QuanCunURL = getResources().getString(R.string.QuanCun);
			Card_XiaoFeiURL = getResources().getString(R.string.XiaoFei);
		}

		Cur_versoncode = getResources().getString(R.string.app_versionName);
		if (GlobalVar.isSupportSim) {
			Cur_versoncode = "";
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Screens 800 px tall or more are tagged Hdpi, 480 to 799 Mdpi, and 320 to 479 Ldpi.
		// Example: 480x854 gives "ScreenSize=Hdpi_480_854". Below 320 the static keeps its earlier
		// value, which starts out empty.
		if ((screenHeight > 800)) {
			ScreenSize = "ScreenSize=Hdpi_" + screenWidth + "_" + screenHeight;
		} else if (screenHeight == 800) {
			ScreenSize = "ScreenSize=Hdpi_" + screenWidth + "_" + screenHeight;

		} else if (screenHeight >= 480) {
			ScreenSize = "ScreenSize=Mdpi_" + screenWidth + "_" + screenHeight;
		} else if (screenHeight >= 320) {
			ScreenSize = "ScreenSize=Ldpi_" + screenWidth + "_" + screenHeight;
		}
		if (GlobalVar.isSupportSTB) {
			curMainxml = R.layout.mainstb;
		} else {
			curMainxml = R.layout.main533;
		}
		setContentView(curMainxml);

		ActivityMain.Title = (TextView) ActivityMain.this
				.findViewById(R.id.title);
		ActivityMain.backbutton = (TextView) ActivityMain.this
				.findViewById(R.id.backbutton);

		back_layout = (FrameLayout) findViewById(R.id.frame_backbutton);

		// Always carries the version name, unlike Cur_versoncode. loadurl puts it into
		// postDataURL.
		curcode = "curcode=" + getResources().getString(R.string.app_versionName);
		layer = (MyBorderTextView) findViewById(R.id.layer);
		cardPrompt = getResources().getString(R.string.noCardPrompt1);
		if (MyBorderTextView.simtext) {
			layer.setVisibility(View.VISIBLE);
		}
		// Tapping the prompt layer loads page 1 and sets the menu state to 0.
		layer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gettitleHandler.sendEmptyMessage(1);
				MyMenuView.mymenuview.setMenuState(0);
			}
		});
		wv = (WebView) this.findViewById(R.id.webview);
		WebSettings ws = wv.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setBuiltInZoomControls(false);

		ws.setSavePassword(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存

		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The activity itself is exposed under two names, so page script can reach UPPay and
		// GetAPDUFacade through either. getJS receives title and error callbacks. Only methods
		// marked @JavascriptInterface are callable from script on newer platform levels.
		wv.addJavascriptInterface(this, "ActivityMain");
		wv.addJavascriptInterface(this, "apduFacade");
		javaScript = new MyJavaScript();
		wv.addJavascriptInterface(javaScript, "getJS");

		wv.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Linux; U; AndroidPhoneBoco; zh-cn; defult_20130419 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
		// Must be computed before the first load, because page URLs and postDataURL include it.
		widget_curcode = displayNote();
		System.out.println("widget_curcode=" + widget_curcode);
		cookieManager = CookieManager.getInstance();
		// The WebView cookie store is wiped and the saved cookie string is kept in curCookies
		// instead. onPageStarted reapplies it per URL. CookieSyncManager must exist before the
		// sync() call there.
		cookieManager.removeAllCookie();
		CookieSyncManager.createInstance(this);
		cookieManager.setAcceptCookie(true);
		SharedPreferences shared = getSharedPreferences("Cookiesdata",
				MODE_PRIVATE);
		String data = shared.getString("Cur_cookie", null);
		if (data != null) {
			curCookies = data;
		}

		init();

		// Sends the launch intent through onNewIntent, which loads nothing unless nfcLoadUrl is
		// already set.
		onNewIntent(getIntent());
		// With a card, the start page is code 1. Without one, STB devices open the recharge page
		// (code 7) and other devices load Mainurl1 directly.
		if (!GlobalVar.isNoCard) {
			gettitleHandler.sendEmptyMessage(1);
		} else {
			if (GlobalVar.isSupportSTB) {
				gettitleHandler.sendEmptyMessage(7);
			} else {
				loadurl(wv, Mainurl1);
			}

		}
		// If the current back label is neither the default back label nor the card label, this
		// goes to GobackUrl when one is set. Otherwise it runs the same back rules as the back
		// key.
		back_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("gobackurl=" + GobackUrl);
				if (!Oldurl_title.contains("返回")
						&& !Oldurl_title.contains("一卡通")) {
					if (!GobackUrl.equals("null")) {
						wv.loadUrl(GobackUrl);
					}
				} else {
					APDUCommand_SIM.show = "";
					if (wv.canGoBack() && !isMainPage(wv.getUrl())) {
						if (GlobalVar.backSign) {
							wv.loadUrl(MyMenuView.postreferer);
							wv.clearHistory();
						} else {
							if (wv.getUrl().equals(
									getResources()
											.getString(R.string.errorpage))) {
								if (wv.copyBackForwardList().getSize() > 3) {
									wv.loadUrl(MyMenuView.postreferer + "?"
											+ widget_curcode);
									wv.clearHistory();
								} else {
									ConfirmExit();

								}
							} else {
								wv.goBack();
							}
						}
					} else {
						ConfirmExit();

					}
				}
			}

		});

		// Every touch action sets the same focused background. Returning false lets the click
		// listener still fire.
		back_layout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					backbutton.setBackgroundResource(R.drawable.back_focus);
					break;
				case MotionEvent.ACTION_UP:
					backbutton.setBackgroundResource(R.drawable.back_focus);

					break;
				case MotionEvent.ACTION_CANCEL:
					backbutton.setBackgroundResource(R.drawable.back_focus);
					break;
				case MotionEvent.ACTION_MOVE:
					backbutton.setBackgroundResource(R.drawable.back_focus);
					break;
				}
				return false;
			}
		});

	}

	/**
	 * Sets the WebView and Chrome clients and then builds the progress dialog. onCreate calls it
	 * before any page load.
	 */
	public void init() {
		wv.setWebViewClient(new WebViewClient() {

			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so such pages do not display and
				// onPageFinished handles what follows.
				handler.cancel();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Blanks the view with empty data based at the failing URL, then loads the local
				// error page and stores the code for geterrorcode.
				String url = getResources().getString(R.string.errorpage);
				view.clearView();
				view.loadDataWithBaseURL(failingUrl, "", "text/html", "utf-8",
						null);
				view.loadUrl(url);
				errorcode = errorCode + "";

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links naming the app apk go to UpdateAndDownload, links naming the widget apk go
				// to WidgetUpdateAndDownload, and other URLs load in place only if they contain a
				// '.'. Returning true means WebView never navigates by itself, so URLs without a
				// dot are dropped.
				if (url.contains(getResources()
						.getString(R.string.apk_name))) {
					Intent intent = new Intent();
					intent.setClass(ActivityMain.this,
							UpdateAndDownload.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (url.contains(getResources().getString(
						R.string.widget_name))) {
					Intent intent = new Intent();
					intent.setClass(ActivityMain.this,
							WidgetUpdateAndDownload.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					intent.putExtras(bundle);
					startActivity(intent);
				} else if (url.indexOf(".") != -1) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// Reapplies curCookies for every URL that starts loading, flushes them with
				// sync(), and sets the menu state whenever a Mainurl2 page opens.
				Log.v("cookies", curCookies);
				cookieManager.setCookie(url, curCookies);
				if (url.contains(Mainurl2)) {
					if (GlobalVar.isNoCard) {
						MyMenuView.mymenuview.setMenuState(1);
					} else {
						MyMenuView.mymenuview.setMenuState(0);
					}
				}
				CookieSyncManager.getInstance().sync();
				if (GlobalVar.isSupportNfc) {
					if (url.equals(Card_BalanceURL)) {
						nfcLoadUrl = Card_BalanceURL;
					} else if (url.equals(Card_QuanCunURL)) {
						nfcLoadUrl = Card_QuanCunURL;
					} else if (url.equals(Card_XiaoFeiURL)) {
						nfcLoadUrl = Card_XiaoFeiURL;
					} else {
						nfcLoadUrl = "";
					}

				}
				wv_iscanrun = true;
				super.onPageStarted(view, url, favicon);
				// A pending MyMenuView direction starts a flip: 1 rotates 360 to 270 and -1
				// rotates 0 to 90. It is reset to 0 so each request flips once.
				if (MyMenuView.Anim_direction != 0) {
					if (MyMenuView.Anim_direction == 1) {
						wvpdneedshow = false;
						applyRotation(2, 360, 270);
					}
					if (MyMenuView.Anim_direction == -1) {
						wvpdneedshow = false;
						applyRotation(1, 0, 90);
					}

					MyMenuView.Anim_direction = 0;
				}
				if (wvpdneedshow) {
					pd.show();
				}

			}

			// Decides whether a saved cookie still holds a customer name, written as
			// "customerName!" because of getsaveCookie's '=' to '!' change. Example:
			// "customerName!Li&k!v" gives 15-0-13=2, and with no ';' the second measure is
			// -1-13=-14, so the result is false; with "Wang" the first measure is 4 and the result
			// is true.
			public boolean isEffective(String cookies) {
				boolean b = true;
				int FreeFlag_index = cookies.indexOf("customerName!");
				FreeFlag_index = cookies.indexOf("&") - FreeFlag_index;

				if ((FreeFlag_index - "customerName!".length()) <= 2) {
					FreeFlag_index = cookies.indexOf(";");
					if ((FreeFlag_index - "customerName=".length()) <= 2) {
						b = false;
					}
				}
				return b;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Asks the page for its title. The page script calls getJS.showtitle, which then
				// signals handler code -1.
				String getCookie = cookieManager.getCookie(url);

				wv.loadUrl("javascript:window.getJS.showtitle(document.title);");
				String getfreeFlag = "null";
				if (getCookie != null) {

					// Reads the freeFlag value between "freeFlag=" (9 characters) and the next
					// ';'. Example: "a=1; freeFlag=01; b=2" gives "01". If freeFlag is the last
					// pair, with no ';' after it, the value stays "null".
					int FreeFlag_index = getCookie.indexOf("freeFlag=");
					if (FreeFlag_index != -1) {
						String aa = getCookie.substring(FreeFlag_index + 9);
						int FreeFlag_in = aa.indexOf(";");
						if (FreeFlag_in != -1) {
							getfreeFlag = aa.substring(0, FreeFlag_in);
						}
					}

					if (!(getfreeFlag.equals("null") || getfreeFlag
							.equals(""))) {
						newCookies = getCookie;
					}
					// A two-character flag drops the stored cookies, keeps the full new cookie
					// string for saving, and empties the WebView store.
					if (getfreeFlag.length() == 2) {

						curCookies = "";
						newCookies = getCookie;
						cookieManager.removeAllCookie();

					}
					if (!GlobalVar.isNoCard) {

						// Only when a card is present: the logout page clears both cookie strings,
						// and the air-recharge page shows the second prompt if either string still
						// has a customer name.
						if (url.contains("customer/logoutSuccessReditect.action")) {
							newCookies = "";
							curCookies = "";
						}

						String QCUrl = "/distribution/airSavePage!enterAirSavePage";
						if (url.contains(QCUrl)) {
							if (isEffective(curCookies) || isEffective(newCookies)) {
								layer.setMyBorderText(getResources().getString(
										R.string.noCardPrompt2));
								layer.setVisibility(View.VISIBLE);
							}

						}
					}

				}
				// Hides pd only if this load was started, then allows the next page start to show
				// it again.
				if (wv_iscanrun) {
					wv_iscanrun = false;
					pd.hide();
				}
				wvpdneedshow = true;
				super.onPageFinished(view, url);

			}

		});

		wv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				wv.postInvalidate();
			}
		});

		wv.setWebChromeClient(new WebChromeClient() {

			// Logs the prompt and leaves the prompt handling to the default implementation.
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				Log.v("onJsPrompttitle", defaultValue);
				Log.v("onJsresult", result.toString());
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				// The alert cannot be cancelled. The page's script stays blocked until OK calls
				// result.confirm(), and returning true stops WebView from showing its own alert.
				AlertDialog.Builder b = new AlertDialog.Builder(
						ActivityMain.this);
				b.setTitle("提示对话框");
				b.setMessage(message);
				b.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				b.setCancelable(false);
				b.create();
				b.show();
				return true;
			}

		});
		WaitDailog();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees SIM resources, deletes the files directly inside the WebView cache folder and the
		// folder itself, then restarts the package and kills the process, so no static state
		// survives.
		if (GlobalVar.isSupportSim) {
			APDUCommand_SIM.onDestroy();

		}
		File file = CacheManager.getCacheFileBaseDir();
		if (file != null && file.exists() && file.isDirectory()) {
			for (File item : file.listFiles()) {
				item.delete();
			}
			file.delete();
		}

		ActivityManager actMgr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		actMgr.restartPackage(getPackageName());
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Builds the shared spinner dialog. It cannot be cancelled and uses the looping frame
	 * animation from R.anim.frame as its indeterminate drawable. Handler code -4 starts that
	 * animation.
	 */
	public void WaitDailog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// inflater调用inflate方法加载布局waitdialog.xml文件
		View view = inflater.inflate(R.layout.waitdialog, null);
		ImageView image = (ImageView) view.findViewById(R.id.waiticon);
		image.setBackgroundResource(R.anim.frame);
		animationDrawable = (AnimationDrawable) image.getBackground();
		animationDrawable.setOneShot(false);
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.setMessage(showString);
		pd.setIndeterminate(true);
		pd.setIndeterminateDrawable(animationDrawable);
	}

	/**
	 * The card type and city are looked up by index in comma-separated string resources, so
	 * GlobalVar.devicename and GlobalVar.local must fall within those lists.
	 */
	public void About() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// inflater调用inflate方法加载布局about.xml文件
		View layout = inflater.inflate(R.layout.about, null);
		TextView text = (TextView) layout.findViewById(R.id.about1);
		text.setText("产品名称："
				+ getResources().getString(R.string.app_name));
		TextView text2 = (TextView) layout.findViewById(R.id.about2);
		text2.setText("产品版本："
				+ getResources().getString(R.string.app_versionName));
		TextView text3 = (TextView) layout.findViewById(R.id.about3);
		String str;
		if (GlobalVar.local == GlobalVar.BEIJING) {
			str = getResources().getString(R.string.str_abouticon);
		} else {
			str = getResources().getString(R.string.str_abouticon1);
		}
		text3.setText("版权所有：" + str);
		TextView text4 = (TextView) layout.findViewById(R.id.about4);
		String device = getResources().getString(R.string.str_aboutdevice);
		String[] newsplitdevice = device.split(",");
		text4.setText("卡片类型：" + newsplitdevice[GlobalVar.devicename]);
		TextView text5 = (TextView) layout.findViewById(R.id.about5);
		String local = getResources().getString(R.string.str_aboutlocal);
		String[] newsplitlocal = local.split(",");
		text5.setText("所属城市：" + newsplitlocal[GlobalVar.local]);
		ImageView image = (ImageView) layout.findViewById(R.id.abouticon);
		image.setImageResource(R.drawable.icon);
		// 创建一个对话框
		AlertDialog.Builder about_ad = new AlertDialog.Builder(ActivityMain.this);
		about_ad.setTitle("关于");
		about_ad.setView(layout);
		about_ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		// 打开对话框
		about_ad.show();
	}

	/**
	 * Choosing yes saves cookies by the same rule as onPause, clears the WebView cache and calls
	 * onDestroy, which ends the process. Choosing no just closes the dialog.
	 */
	public void ConfirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(ActivityMain.this);
		ad.setTitle("退出");
		ad.setMessage("是否退出软件?");
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				String needsaveCookie = getsaveCookie(newCookies);
				final SharedPreferences sharedata = getSharedPreferences(
						"Cookiesdata", Activity.MODE_PRIVATE);
				SharedPreferences.Editor data = sharedata.edit();
				// Reference comparison with the literal "": curCookies is saved only while
				// newCookies still holds the interned "" assigned in this class.
				if (newCookies != "") {
					data.putString("Cur_cookie", needsaveCookie);
				} else {
					data.putString("Cur_cookie", curCookies);
				}
				data.commit();
				wv.clearCache(true);
				ActivityMain.this.onDestroy();
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		ad.show();
	}

	/**
	 * Removes the older cookies from the new string, then encodes it as a single cookie named AA.
	 * Example: cur "a=1", new "a=1; b=2" → " b=2" → "AA=b!2". An empty input gives "AA=". The
	 * regex characters used here are all literal.
	 */
	public static String getsaveCookie(String newCookies) {
		String saveCookie = newCookies;
		if (newCookies.length() > 0 && curCookies.length() > 0
				&& newCookies.length() > curCookies.length()) {
			if (newCookies.indexOf(curCookies) != -1) {
				saveCookie = saveCookie
						.replace(curCookies + ";", "");
			}
		}
		String needsaveCookie = "AA="
				+ saveCookie.replaceAll("=", "!").replaceAll(";", "&")
						.replaceAll(" ", "");
		System.out.println("***needsaveCookie****" + needsaveCookie);
		return needsaveCookie;
	}

	/**
	 * Fills postDataURL on a background thread and posts the load to the view's thread. The 200 ms
	 * sleep only delays the end of the worker thread, not the load.
	 */
	public static void loadurl(final WebView view, final String url) {

		new Thread() {
			public void run() {
				String pdstr = MyMenuView.postreferer + "&" + curcode + "&"
						+ widget_curcode + "";
				postDataURL = pdstr.getBytes();
				// WebView may only be driven from the UI thread.
				view.post(new Runnable() {
					public void run() {
						view.loadUrl(url);
					}
				});
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};

		}.start();
	}

	/**
	 * Second half of the flip, run after DisplayNextView ends. Position 1 turns 270 to 360 and any
	 * other position turns 90 to 0, both decelerating over 500 ms. When it ends, DisplayShowPDView
	 * may show pd.
	 */
	private final class SwapViews implements Runnable {
		private final int mPosition;

		public SwapViews(int postion) {
			mPosition = postion;
		}

		public void run() {
			final float centerX = wv.getWidth() / 2.0f;
			final float centerY = wv.getHeight() / 2.0f;
			anim_3d rotation;

			if (mPosition == 1) {
				rotation = new anim_3d(270, 360, centerX, centerY, 310.0f,
						false);

			} else {
				rotation = new anim_3d(90, 0, centerX, centerY, 310.0f, false);

			}
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setAnimationListener(new DisplayShowPDView(mPosition));

			rotation.setInterpolator(new DecelerateInterpolator());

			wv.startAnimation(rotation);
		}
	}

	private final class DisplayShowPDView implements Animation.AnimationListener {
		private DisplayShowPDView(int position) {
		}

		public void onAnimationStart(Animation animation) {

		}

		public void onAnimationEnd(Animation animation) {

			// onPageStarted skipped pd while the flip ran, so it is shown here if the page is
			// still loading.
			if (wv_iscanrun) {
				pd.show();

			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

	}

	/**
	 * Bridge registered as "getJS". Its methods run on the JavaScript bridge thread, so view
	 * changes are posted to gettitleHandler.
	 */
	private class MyJavaScript {

		@JavascriptInterface
		public void showtitle(String html) {
			// Expects "back|label|title". Example: "/x/list.jsp|Home|Detail" sets GobackUrl to
			// urlb+"/x/list.jsp", Oldurl_title to "Home" and gettitle to "Detail". A leading '|'
			// or a single '|' only resets the label, and GobackUrl and gettitle keep their old
			// values.
			int first_l = html.indexOf("|");
			int last_l = html.lastIndexOf("|");
			if (html.length() > 0) {
				if (first_l > 0 && (first_l != last_l)) {

					GobackUrl = (String) html.subSequence(0, first_l);
					if (!GobackUrl.startsWith("file://")) {
						if (!GobackUrl.equals("null")) {
							GobackUrl = urlb
									+ (String) html.subSequence(0, first_l);
						}
					}
					Oldurl_title = (String) html.subSequence(first_l + 1,
							last_l);
					gettitle = (String) html.subSequence(last_l + 1,
							html.length());
				} else {
					Oldurl_title = "返回";
				}
			} else {
				Oldurl_title = "返回";
			}
			System.out.println("www===" + Oldurl_title + GobackUrl);
			gettitleHandler.sendEmptyMessage(-1);

		}

		@JavascriptInterface
		public void showabout() {
			gettitleHandler.sendEmptyMessage(-3);
		}
		
		@JavascriptInterface
		public void recommendtofriend() {
			gettitleHandler.sendEmptyMessage(-2);
		}

		@JavascriptInterface
		public String geterrorcode() {
			String errorcodes = "";
			if (errorcode.length() > 0) {
				errorcodes = errorcode;
				errorcode = "";
			}
			return errorcodes;
		}

		@JavascriptInterface
		public void Expansion_SetOn() {
			gettitleHandler.sendEmptyMessage(5);
		}

		@JavascriptInterface
		public void Expansion_SetOff() {
			gettitleHandler.sendEmptyMessage(6);
		}

	}

	/**
	 * Called from page script through the activity bridge. It writes a one-property "Test.cfg"
	 * file, ignoring any file errors, and then returns the shared APDUFacade.
	 */
	@JavascriptInterface
	public APDUFacade GetAPDUFacade() {
		Properties properties = new Properties();
		properties.put("Name", "JavaScripe调用成功");

		try {
			FileOutputStream stream = openFileOutput("Test.cfg",
					MODE_WORLD_WRITEABLE);
			properties.store(stream, "");
			stream.close();
		} catch (Exception e) {

		}
		return apduFacade;

	}

	@Override
	protected void onPause() {
		// Saves cookies by the same rule as ConfirmExit. commit() writes them synchronously before
		// the activity pauses.
		String needsaveCookie = getsaveCookie(newCookies);
		final SharedPreferences sharedata = getSharedPreferences("Cookiesdata",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor data = sharedata.edit();
		if (newCookies != "") {
			data.putString("Cur_cookie", needsaveCookie);
		} else {
			data.putString("Cur_cookie", curCookies);
		}
		data.commit();

		super.onPause();

	}

	/**
	 * Sets the proper animation
	 * 
	 * @param position
	 * @param start
	 * @param end
	 */
	void applyRotation(int position, float start, float end) {
		// Find the center of the container
		final float centerX = wv.getWidth() / 2.0f;
		// First half of the flip: accelerating, 500 ms, depth 310. At its end DisplayNextView
		// posts SwapViews with the same position.
		final float centerY = wv.getHeight() / 2.0f;

		// Partially swap the views half-way through the animation
		anim_3d rotation = new anim_3d(start, end, centerX, centerY, 310.0f,
				true);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(position));

		wv.startAnimation(rotation);
	}

	/**
	 * This class listens for the end of the first half of the animation. It
	 * then posts a new action that effectively swaps the views when the
	 * container is rotated 90 degrees and thus invisible.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final int mPosition;

		private DisplayNextView(int position) {
			mPosition = position;
		}

		public void onAnimationStart(Animation animation) {
			// Set again at the start of the animation so that a page start during the flip does
			// not show pd.
			wvpdneedshow = false;
		}

		public void onAnimationEnd(Animation animation) {

			wv.post(new SwapViews(mPosition));
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Reloads the card page that was last started, and does nothing while nfcLoadUrl is "".
		if (nfcLoadUrl != "") {
			wv.loadUrl(nfcLoadUrl);
		}
	}

	@JavascriptInterface
	public void UPPay(String tn) {
		UPpay uppay = new UPpay();
		uppay.UPPayStart(tn);
	}

	/**
	 * Maps pay_result to a message. When OK is tapped it maps success to code 8, fail to 9 and
	 * cancel to 7. Any other value shows an empty message and loads no page, but the menu state is
	 * still reset.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		String msg = "";
		/**
		 * 支付控件返回字符串: success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 */
		final String str = data.getExtras().getString("pay_result");

		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "支付取消！";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付结果");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (str.equalsIgnoreCase("success")) {

					gettitleHandler.sendEmptyMessage(8);
				} else if (str.equalsIgnoreCase("fail")) {

					gettitleHandler.sendEmptyMessage(9);
				} else if (str.equalsIgnoreCase("cancel")) {
					gettitleHandler.sendEmptyMessage(7);
				}
				if (GlobalVar.isNoCard) {
					MyMenuView.mymenuview.setMenuState(1);
				} else {
					MyMenuView.mymenuview.setMenuState(0);
				}
			}
		});
		builder.create().show();
	}

}
