/*
 * Exercises ActivityMain's navigation: the MyMenuView tabs, the getJS JavaScript interface, the
 * title bar and back handling, cookie saving, error pages, NFC reloads, the widget code added to
 * page addresses, and the bridge's app and back signs. Page calls go through reflection on the
 * interface object. Menu touches are MotionEvents sent straight to MyMenuView.mymenuview. Results
 * are read from the shadow WebView's last loaded URL. Many tests call loadedUrl() after start to
 * consume the first page load, so that the next read reflects only their own action.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welrarix.apdu.GlobalVar;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.NotePadProvider;

public class NavigationTest extends AppCase {

	/**
	 * Finds the method by name only among declared methods, so args must match its parameters;
	 * with overloads, whichever getDeclaredMethods lists first is used, and that order is
	 * unspecified. setAccessible lets it call methods of a non-public class.
	 */
	private Object page(String method, Object... args) throws Exception {
		Object getJS = shadowOf(ActivityMain.wv).getJavascriptInterface("getJS");
		for (Method m : getJS.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(getJS, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private void touchMenu(int slot) {
		// Only a down event is sent, at x = slot * 64 + 10 and y = 10; for example, slot 2 lands
		// at x 138.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, slot * 64 + 10, 10, 0);
		MyMenuView.mymenuview.onTouchEvent(e);
	}

	private String tabUrl(String path) {
		// Tab addresses carry the app version as curcode; tests compare with startsWith because
		// more parameters can follow.
		return ActivityMain.urlb + path + "?curcode=" + activity.getString(R.string.app_versionName);
	}

	@Test
	public void touchingAMenuItemFocusesItLoadsItsPageAndFlipsTheWebView() throws Exception {
		insertCard("beijing");
		start();
		loadedUrl();
		// Slot 2 swaps menu3 to its b image and menu1 back to its a image, loads the third page
		// and sets an anim_3d animation; moving up to slot 2 gives direction -1, and stepping back
		// to slot 1 gives 1.
		touchMenu(2);
		assertSame(MyMenuView.menu3b, MyMenuView.menu3);
		assertSame(MyMenuView.menu1a, MyMenuView.menu1);
		assertTrue(loadedUrl().startsWith(tabUrl(activity.getString(R.string.Mainurl3))));
		assertTrue(ActivityMain.wv.getAnimation() instanceof anim_3d);
		assertEquals(-1, MyMenuView.Anim_direction);

		touchMenu(1);
		assertSame(MyMenuView.menu2b, MyMenuView.menu2);
		assertEquals(1, MyMenuView.Anim_direction);
	}

	@Test
	public void aTabsPageLoadsOnTheMainThread() throws Exception {
		insertCard("beijing");
		start();
		loadedUrl();
		String url = tabUrl(activity.getString(R.string.Mainurl3));
		ActivityMain.loadurl(ActivityMain.wv, url); // as the tab's handler calls it
		Thread.sleep(300); // the thread that loadurl starts has run
		// Until the main looper runs, the address is unchanged, which shows the load was posted
		// rather than done on loadurl's thread.
		assertFalse(url.equals(shadowOf(ActivityMain.wv).getLastLoadedUrl()));
		idle();
		assertEquals(url, shadowOf(ActivityMain.wv).getLastLoadedUrl());
	}

	@Test
	public void withoutACardTheMenuItemsShiftByOne() throws Exception {
		// With no card, slot 0 loads Mainurl2 and slot 4 loads the default page, while with a card
		// slot 2 loads Mainurl3: one place along.
		start();
		loadedUrl();
		touchMenu(0);
		assertTrue(loadedUrl().startsWith(tabUrl(activity.getString(R.string.Mainurl2))));
		touchMenu(4);
		assertEquals(activity.getString(R.string.default_Mainurl), loadedUrl());
	}

	@Test
	public void showtitleSetsTheTitleBarAndBackGoesToTheGivenAddress() throws Exception {
		insertCard("beijing");
		start();
		// The argument is split on | into the path, the back button text and the title, as the
		// assertions below check.
		page("showtitle", "/mobile/detail.jsp|查询|余额查询");
		idle();
		assertEquals("余额查询", ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals("查询", ((TextView) activity.findViewById(R.id.backbutton)).getText().toString());

		// The back button loads urlb plus the given path instead of stepping back in history.
		activity.findViewById(R.id.frame_backbutton).performClick();
		assertEquals(ActivityMain.urlb + "/mobile/detail.jsp", shadowOf(ActivityMain.wv).getLastLoadedUrl());

		ActivityMain.wv.loadUrl(ActivityMain.urlb + "/mobile/other.jsp");
		// Even with history available, the back key goes to the given address rather than calling
		// goBack.
		shadowOf(ActivityMain.wv).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityMain.urlb + "/mobile/detail.jsp", shadowOf(ActivityMain.wv).getLastLoadedUrl());

		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("返回", menu.findItem(0).getTitle());
		((RoboMenuItem) menu.findItem(0)).click();
		// Menu item 0 still calls goBack, exactly once.
		assertEquals(1, shadowOf(ActivityMain.wv).getGoBackInvocations());
	}

	@Test
	public void backOnAMainPageAsksToExitAndYesSavesTheCookies() throws Exception {
		insertCard("beijing");
		start();
		loadedUrl();
		// With these values, the saved preference must be exactly AA=customerName!li;
		// JSESSIONID=1, which both strings hold, is left out.
		ActivityMain.curCookies = "JSESSIONID=1";
		ActivityMain.newCookies = "JSESSIONID=1; customerName=li";
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出软件?", shadowOf(exit).getMessage().toString());

		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle runs whatever the button click posted before the preference is read.
		idle();
		assertEquals("AA=customerName!li", activity.getSharedPreferences("Cookiesdata", Activity.MODE_PRIVATE)
				.getString("Cur_cookie", null));
	}

	@Test
	public void cookiesSavedOnPauseAreRestoredAtTheNextStart() throws Exception {
		insertCard("beijing");
		start();
		ActivityMain.curCookies = "JSESSIONID=7";
		// Pausing stores the cookies; clearing curCookies before the second start shows that the
		// value comes back from storage.
		controller.pause();
		ActivityMain.curCookies = "";
		start();
		assertEquals("JSESSIONID=7", ActivityMain.curCookies);
	}

	@Test
	public void showaboutShowsNameVersionReaderAndCity() throws Exception {
		insertCard("beijing");
		start();
		page("showabout");
		idle();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("产品名称：手机一卡通", ((TextView) about.findViewById(R.id.about1)).getText().toString());
		assertEquals("产品版本：1.0", ((TextView) about.findViewById(R.id.about2)).getText().toString());
		// A card inserted without any reader flag set is reported as the WD reader.
		assertEquals("卡片类型：WD读卡器", ((TextView) about.findViewById(R.id.about4)).getText().toString());
		assertEquals("所属城市：北京", ((TextView) about.findViewById(R.id.about5)).getText().toString());
	}

	@Test
	public void aFailedLoadShowsTheErrorPageWhichGetsTheCodeOnce() throws Exception {
		insertCard("beijing");
		start();
		WebViewClient client = shadowOf(ActivityMain.wv).getWebViewClient();
		// ERROR_HOST_LOOKUP is -2, and geterrorcode hands it to the page only once; the second
		// call returns an empty string.
		client.onReceivedError(ActivityMain.wv, WebViewClient.ERROR_HOST_LOOKUP, "host", ActivityMain.urlb + "/x.jsp");
		assertEquals(activity.getString(R.string.errorpage), shadowOf(ActivityMain.wv).getLastLoadedUrl());
		assertEquals("-2", page("geterrorcode"));
		assertEquals("", page("geterrorcode"));
		// The error page is loaded from assets, so error.html must exist there.
		assertNotNull(activity.getAssets().open("error.html"));

		final boolean[] cancelled = { false };
		// The handler only records cancel, so the assertion shows an SSL error is cancelled rather
		// than allowed to proceed; the SslError argument is null.
		client.onReceivedSslError(ActivityMain.wv, new SslErrorHandler() {
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		assertTrue(cancelled[0]);
	}

	@Test
	public void expansionOnLoadsItsPageAndOffTurnsZoomOff() throws Exception {
		insertCard("beijing");
		start();
		page("Expansion_SetOn");
		// The page load from Expansion_SetOn arrives through the main looper, so loadedUrlAfter
		// polls for it.
		assertEquals(activity.getString(R.string.Mainurl6), loadedUrlAfter());
		ActivityMain.wv.getSettings().setBuiltInZoomControls(true);
		page("Expansion_SetOff");
		idle();
		// Zoom was switched on by hand first, so false here must come from Expansion_SetOff.
		assertFalse(ActivityMain.wv.getSettings().getBuiltInZoomControls());
	}

	private String loadedUrlAfter() throws Exception {
		String url = null;
		// Polls up to 100 times, 20 ms apart, and returns early once Mainurl6 is loaded; otherwise
		// it returns the last address seen.
		for (int i = 0; i < 100; i++) {
			idle();
			url = shadowOf(ActivityMain.wv).getLastLoadedUrl();
			if (url.equals(activity.getString(R.string.Mainurl6))) {
				break;
			}
			Thread.sleep(20);
		}
		return url;
	}

	@Test
	public void anNfcTagReloadsTheBalancePage() throws Exception {
		GlobalVar.isSupportNfc = true;
		start();
		String balance = activity.getString(R.string.Balance);
		// Reporting the balance page as started lets the activity remember it; the next load moves
		// away, and the NFC tech intent must bring it back.
		shadowOf(ActivityMain.wv).getWebViewClient().onPageStarted(ActivityMain.wv, balance, null);
		ActivityMain.wv.loadUrl(ActivityMain.urlb + "/other.jsp");
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
		assertEquals(balance, shadowOf(ActivityMain.wv).getLastLoadedUrl());
	}

	@Test
	public void theWidgetsCodeRidesOnThePageAddresses() throws Exception {
		// The widget code is taken from the title of the note stored through this provider.
		NotePadProvider notes = Robolectric.setupContentProvider(NotePadProvider.class, NotePadProvider.AUTHORITY);
		ContentValues note = new ContentValues();
		note.put("title", "W123");
		notes.insert(Uri.parse("content://" + NotePadProvider.AUTHORITY + "/notes"), note);
		start();
		// The code sits between other parameters, hence the & on both sides.
		assertTrue(loadedUrl(), loadedUrl().contains("&widgetCurcode=W123&"));
	}

	@Test
	public void aLastNoteWithoutATitleGivesNoCode() throws Exception {
		NotePadProvider notes = Robolectric.setupContentProvider(NotePadProvider.class, NotePadProvider.AUTHORITY);
		notes.insert(Uri.parse("content://" + NotePadProvider.AUTHORITY + "/notes"), new ContentValues());
		start();
		assertFalse(loadedUrl(), loadedUrl().contains("widgetCurcode"));
	}

	@Test
	public void withNoWidgetAppThereIsNoCode() throws Exception {
		start();
		// With no provider registered, the address has no widgetCurcode parameter at all.
		assertFalse(loadedUrl().contains("widgetCurcode"));
	}

	@Test
	public void appSignNamesTheReaderKindAndBackSignSendsBackToTheTab() throws Exception {
		insertCard("beijing");
		start();
		loadedUrl();
		APDUFacade bridge = bridge();
		// The sign is a fixed 32-hex-digit value for each reader kind, and it changes once
		// devicename is set to GlobalVar.SIM.
		assertEquals("38F99ABBC1D339C277C0669E7BC373C0", bridge.GetAppSign());
		GlobalVar.devicename = GlobalVar.SIM;
		assertEquals("26296209D6C79AA8C645BC2B21BE4DF3", bridge.GetAppSign());

		// After SetBackSign, the back key loads MyMenuView.postreferer and clears history instead
		// of stepping back one page.
		bridge.SetBackSign();
		ActivityMain.wv.loadUrl(ActivityMain.urlb + "/mobile/step2.jsp");
		shadowOf(ActivityMain.wv).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MyMenuView.postreferer, shadowOf(ActivityMain.wv).getLastLoadedUrl());
		assertTrue(shadowOf(ActivityMain.wv).wasClearHistoryCalled());
	}
}
