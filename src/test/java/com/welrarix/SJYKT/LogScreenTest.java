/*
 * Covers the error log screen. Menu item 1 opens ShowLogMessActivity, which reads the
 * APDUError.log properties file from app storage and lists its keys newest first. It also trims
 * the file to 20 entries and, when an entry is tapped, shows its key and value in a dialog. With
 * no log file, the screen opens a dialog instead of a list.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class LogScreenTest extends AppCase {

	@Test
	public void theLogMenuItemOpensTheErrorLog() throws Exception {
		insertCard("beijing");
		start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("日志", menu.findItem(1).getTitle());
		((RoboMenuItem) menu.findItem(1)).click();
		assertEquals(ShowLogMessActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLogListsNewestFirstAndKeepsLogNumEntries() throws Exception {
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		// Writes 22 entries, each through a separate Properties.store in append mode. load ignores
		// the comment and date lines that each store adds, so the file holds 22 keys, one per
		// second from :00 to :21.
		for (int i = 0; i < 22; i++) {
			Properties entry = new Properties();
			entry.setProperty(String.format("2024-01-01 10:00:%02d", i), "IOException,entry " + i + ",");
			FileOutputStream out = context.openFileOutput("APDUError.log", Context.MODE_APPEND);
			entry.store(out, "");
			out.close();
		}
		ShowLogMessActivity log = Robolectric.buildActivity(ShowLogMessActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);

		// Only 20 entries are shown, newest first: row 0 is :21 and row 19 is :02, and the two
		// oldest, :00 and :01, are dropped.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("2024-01-01 10:00:21", list.getAdapter().getItem(0));
		assertEquals("2024-01-01 10:00:02", list.getAdapter().getItem(19));
		Properties kept = new Properties();
		FileInputStream in = context.openFileInput("APDUError.log");
		kept.load(in);
		in.close();
		// The file itself is rewritten with the same 20 entries, not only the list.
		assertEquals(20, kept.size());

		// Tapping row 0 shows its key, a newline, and then the stored value.
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2024-01-01 10:00:21\nIOException,entry 21,", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void withNoLogTheScreenSaysThereAreNoErrorsYet() throws Exception {
		// No log file was written in this test, so opening the screen finds no log.
		Robolectric.buildActivity(ShowLogMessActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("恭喜您，到目前为止您尚未出现错误异常"));
	}
}
