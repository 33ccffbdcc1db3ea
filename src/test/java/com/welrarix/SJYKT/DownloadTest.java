/*
 * Checks the widget download path from end to end. Menu item 3 starts WidgetUpdateAndDownload with
 * an address built from R.string.bj_urlb. That activity fetches the package from a PortalServer
 * serving stubs/server/files, and when it finishes it starts an installer intent pointing at the
 * saved file. A page link to the app package opens UpdateAndDownload instead, and with no server
 * running that download ends in failure. The server field is set only by tests that need a server,
 * and it is stopped after each test.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrarix.apdu.GlobalVar;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.PortalServer;

public class DownloadTest extends AppCase {
	/**
	 * Directory the server serves from; the first test also reads the expected apk bytes here, so
	 * the comparison is against the same file the server sent.
	 */
	private final File files = new File("stubs/server/files");
	private PortalServer server;

	@After
	public void stopServer() {
		// Tests that never create a server leave the field null.
		if (server != null) {
			server.stop();
		}
	}

	private RoboMenu menu() {
		// The activity fills the fake menu itself, so each call reflects the current card and
		// reader flags; item 3 is the plugin entry and is absent for the SIM reader.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Waits for the download thread, running the main looper, until the screen says it ended. */
	private String finish(Activity download) throws Exception {
		TextView tv = (TextView) download.findViewById(R.id.tv);
		// Polls at most 250 times with 20 ms sleeps, about five seconds, and stops once the text
		// starts with 下载, the prefix that both 下载完成 and 下载失败 share; on timeout it returns whatever
		// text is there, and the caller's assertion fails.
		for (int i = 0; i < 250 && !tv.getText().toString().startsWith("下载"); i++) {
			idle();
			Thread.sleep(20);
		}
		return tv.getText().toString();
	}

	@Test
	public void thePluginMenuDownloadsTheWidgetAndStartsTheInstaller() throws Exception {
		// The server must be running before the download activity is set up below, because that
		// setup starts the fetch.
		server = new PortalServer(new File("stubs/server/beijing-load.txt"), files, PortalServer.PORT);
		insertCard("beijing");
		start();
		RoboMenu menu = menu();
		assertEquals("插件下载", menu.findItem(3).getTitle());
		((RoboMenuItem) menu.findItem(3)).click();
		// The click only records the started intent, so the test builds the download activity from
		// that intent itself.
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(WidgetUpdateAndDownload.class.getName(), open.getComponent().getClassName());
		assertEquals(activity.getString(R.string.bj_urlb) + "/downfile/beijing/eletongwidget.apk", open.getStringExtra("url"));

		Activity download = Robolectric.buildActivity(WidgetUpdateAndDownload.class, open).setup().get();
		assertEquals("下载完成", finish(download));
		// A progress of 100 confirms that the bar reached the end, not only the text.
		assertEquals(100, ((ProgressBar) download.findViewById(R.id.down_pb)).getProgress());
		Intent install = shadowOf(download).getNextStartedActivity();
		// The installer intent must carry the Android package MIME type, and its data path must
		// name a file whose bytes equal the served eletongwidget.apk.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File(files, "eletongwidget.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void aPageLinkToTheAppPackageOpensTheUpdateAndAFailedDownloadSaysSo() throws Exception {
		// No PortalServer is started in this test, so the download below has nothing to fetch
		// from.
		insertCard("beijing");
		start();
		String link = ActivityMain.urlb + "/downfile/" + activity.getString(R.string.apk_name);
		// Returning true means the WebView does not load the package link itself; the client
		// starts UpdateAndDownload instead.
		assertTrue(shadowOf(ActivityMain.wv).getWebViewClient().shouldOverrideUrlLoading(ActivityMain.wv, link));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(UpdateAndDownload.class.getName(), open.getComponent().getClassName());

		Activity download = Robolectric.buildActivity(UpdateAndDownload.class, open).setup().get();
		assertTrue(finish(download).startsWith("下载失败"));
		// A failed download must not start an installer.
		assertNull(shadowOf(download).getNextStartedActivity());
	}

	@Test
	public void withNoCardThePluginMenuOnlySaysSo() throws Exception {
		// No insertCard here, so the menu click finds no card and only shows a toast.
		start();
		((RoboMenuItem) menu().findItem(3)).click();
		assertEquals("读卡异常，请检查e乐通!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theSimReaderHasNoPluginMenu() throws Exception {
		// Set before start so the activity builds its menu for the SIM reader.
		GlobalVar.isSupportSim = true;
		insertCard("beijing");
		start();
		assertNull(menu().findItem(3));
	}
}
