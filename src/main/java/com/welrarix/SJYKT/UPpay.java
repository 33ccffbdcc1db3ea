/*
 * Launches the payment plugin's activity by class name, with the transaction number as the "tn"
 * extra, from the static ActivityMain.activitymain.
 */
package com.welrarix.SJYKT;

import android.content.Intent;

/**
 * Hands a transaction number to the UnionPay payment plugin. The plugin answers ActivityMain's
 * onActivityResult with "pay_result": success, fail or cancel.
 */
public class UPpay {
	static final String PLUGIN = "com.unionpay.uppay.PayActivity";
	/**
	 * The request code that onActivityResult must match to recognise the plugin's answer.
	 */
	static final int REQUEST_PAY = 10;

	public void UPPayStart(String tn) {
		Intent intent = new Intent();
		intent.setClassName(ActivityMain.activitymain, PLUGIN);
		intent.putExtra("tn", tn);
		ActivityMain.activitymain.startActivityForResult(intent, REQUEST_PAY);
	}
}
