/*
 * Covers recommending the app by SMS. The page's recommendtofriend call opens
 * RecommendMainActivity with a message ending in the city's base address. The contact button
 * starts ListActivity for a result over ContactsProvider, and the chosen numbers come back joined
 * by semicolons into the mobile field. Sending texts each number through SmsManager and shows one
 * toast per number, while an empty number field sends nothing.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.welrarix.SJYKT.SendMess.ListActivity;
import com.welrarix.SJYKT.SendMess.PeopleAdapter;
import com.welrarix.SJYKT.SendMess.RecommendMainActivity;
import com.welrarix.apdu.GlobalVar;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsProvider;

public class RecommendTest extends AppCase {

	private RecommendMainActivity openFromPage() throws Exception {
		Object getJS = shadowOf(ActivityMain.wv).getJavascriptInterface("getJS");
		// getDeclaredMethod with no parameter types finds the no-argument recommendtofriend;
		// setAccessible allows calling it on a non-public class.
		Method recommend = getJS.getClass().getDeclaredMethod("recommendtofriend");
		recommend.setAccessible(true);
		recommend.invoke(getJS);
		// idle lets a start posted to the main looper run before the next intent is read.
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecommendMainActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(RecommendMainActivity.class, intent).setup().get();
	}

	private String text(RecommendMainActivity recommend, int id) {
		return ((EditText) recommend.findViewById(id)).getText().toString();
	}

	@Test
	public void pickedContactsGetTheMessageEachWithAToast() throws Exception {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		// Three contacts with numbers; in the list, rows 0 and 2 are Li and Zhao, which is not
		// insertion order.
		for (String[] person : new String[][] { { "Wang", "13900000002" }, { "Li", "13900000001" }, { "Zhao", "13900000003" } }) {
			ContentValues values = new ContentValues();
			values.put("name", person[0]);
			values.put("number", person[1]);
			contacts.insert(Uri.parse("content://contacts/people"), values);
		}
		insertCard("beijing");
		start();
		RecommendMainActivity recommend = openFromPage();
		assertEquals(activity.getString(R.string.sendtofriend_mess) + activity.getString(R.string.bj_urlb),
				text(recommend, R.id.message));

		recommend.findViewById(R.id.Contact).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(recommend).getNextStartedActivityForResult();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, pick.intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		assertEquals(3, rows.getAdapter().getCount());
		((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkView)).performClick(); // Li
		((CheckBox) rows.getAdapter().getView(2, null, rows).findViewById(R.id.checkView)).performClick(); // Zhao
		list.findViewById(R.id.search_button).performClick();
		assertTrue(list.isFinishing());
		// The list's result is passed back by hand, and the recommend screen fills the mobile
		// field with the numbers joined by ;.
		shadowOf(recommend).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("13900000001;13900000003", text(recommend, R.id.mobile));

		// Reset so that the count covers only the toasts from sending.
		ShadowToast.reset();
		recommend.findViewById(R.id.send).performClick();
		assertEquals("13900000003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(text(recommend, R.id.message), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// One toast per number, two in all; the last SMS and the last toast both name 13900000003.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("13900000003:发送成功", ShadowToast.getTextOfLatestToast());
	}

	private static void tick(ListView rows, String name) {
		// getView builds a fresh row on each call, so the click must change the adapter's own
		// checked state for the result to see it.
		PeopleAdapter people = (PeopleAdapter) rows.getAdapter();
		for (int i = 0; i < people.getCount(); i++) {
			if (people.getList().get(i).getName().equals(name)) {
				((CheckBox) people.getView(i, null, rows).findViewById(R.id.checkView)).performClick();
			}
		}
	}

	@Test
	public void uncheckingAContactLeavesTheOthersWholeAndOneWithoutANumberIsPassedOver() throws Exception {
		ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
		// Twelve contacts: Li (id 1) gets 13900000011, Ma (id 2) gets no number, and Lin (id 12)
		// gets 13900000022.
		for (int id = 1; id <= 12; id++) {
			ContentValues values = new ContentValues();
			values.put("name", id == 1 ? "Li" : id == 2 ? "Ma" : id == 12 ? "Lin" : "X" + id);
			if (id != 2) {
				values.put("number", "139000000" + (id + 10));
			}
			contacts.insert(Uri.parse("content://contacts/people"), values);
		}
		ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		tick(rows, "Lin");
		tick(rows, "Li");
		tick(rows, "Ma");
		// Li is unchecked again, which leaves Lin and Ma checked.
		tick(rows, "Li"); // unchecked again
		list.findViewById(R.id.search_button).performClick();

		// Each entry is prefixed with ;. Only Lin's number appears, because Li was unchecked and
		// Ma has no number, yet namelist still names Ma.
		assertEquals(";13900000022", shadowOf(list).getResultIntent().getStringExtra("url"));
		assertEquals(";<Lin>;<Ma>", shadowOf(list).getResultIntent().getStringExtra("namelist"));
		// Every cursor the provider handed out must have been closed.
		for (Cursor cursor : contacts.cursors) {
			assertTrue(cursor.isClosed());
		}
	}

	@Test
	public void aChongqingCardRecommendsTheChongqingAddress() throws Exception {
		insertCard("chongqing");
		start();
		// The chongqing card sets GlobalVar.local to CHONGQING, which selects cq_urlb for the
		// message.
		assertEquals(GlobalVar.CHONGQING, GlobalVar.local);
		RecommendMainActivity recommend = openFromPage();
		assertEquals(activity.getString(R.string.sendtofriend_mess) + activity.getString(R.string.cq_urlb),
				text(recommend, R.id.message));
	}

	@Test
	public void anEmptyNumberFieldSendsNothingAndCancelCloses() throws Exception {
		insertCard("beijing");
		start();
		RecommendMainActivity recommend = openFromPage();
		// Cleared first, so the null checked below shows that this click sent nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		recommend.findViewById(R.id.send).performClick();
		assertEquals("发送地址或者内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// Cancel finishes the screen.
		recommend.findViewById(R.id.cancle).performClick();
		assertTrue(recommend.isFinishing());
	}
}
