/*
 * Runs a payment through the bridge's UPPay call and PayActivity. The bridge starts PayActivity
 * for a result with the tn extra, and PayActivity finishes at once with the outcome set by
 * PayActivity.answer. That result is handed back to ActivityMain, which shows a dialog. Dismissing
 * the dialog loads a page chosen by the outcome.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaymentTest extends AppCase {

	@After
	public void unpaid() {
		PayActivity.answer("cancel");
	}

	/** Pays tn through the bridge and the plugin; returns the result dialog. */
	private AlertDialog pay(String tn) throws Exception {
		insertCard("beijing");
		start();
		loadedUrl();
		bridge().UPPay(tn);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(tn, started.intent.getStringExtra("tn"));
		// Setting up PayActivity is enough for it to answer and finish; its result code and intent
		// are then passed back to ActivityMain by hand.
		PayActivity plugin = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
		assertTrue(plugin.isFinishing());
		Intent result = shadowOf(plugin).getResultIntent();
		shadowOf(activity).receiveResult(started.intent, shadowOf(plugin).getResultCode(), result);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String pageAfter(AlertDialog dialog) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// idle runs what the click posted, and the sleep gives a load started on another thread
		// time to arrive before loadedUrl reads it.
		Thread.sleep(300);
		return loadedUrl();
	}

	@Test
	public void anUnpaidPaymentIsCancelledAndLoadsTheRechargePage() throws Exception {
		// No answer is set here, so the cancel restored by unpaid applies.
		AlertDialog dialog = pay("TN0001");
		assertEquals("支付取消！", shadowOf(dialog).getMessage().toString());
		assertEquals(ActivityMain.urlb + "/distribution/mobileRechargePage", pageAfter(dialog));
	}

	@Test
	public void aSuccessfulPaymentLoadsTheSuccessPage() throws Exception {
		PayActivity.answer("success");
		AlertDialog dialog = pay("TN0002");
		assertEquals("支付成功！", shadowOf(dialog).getMessage().toString());
		assertTrue(pageAfter(dialog).endsWith("upmpPhoneRechargeSuccess.jsp"));
	}

	@Test
	public void aFailedPaymentLoadsTheErrorPage() throws Exception {
		// An empty tn is answered with failure.
		AlertDialog dialog = pay("");
		assertEquals("支付失败！", shadowOf(dialog).getMessage().toString());
		assertTrue(pageAfter(dialog).endsWith("upmpPhoneRechargeError.jsp"));
	}
}
