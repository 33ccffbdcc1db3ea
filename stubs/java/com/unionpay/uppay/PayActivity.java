package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the UnionPay payment plugin (a billing service, not rebuilt): it takes the
 * transaction number and answers "pay_result" at once. It answers unpaid ("cancel") unless a
 * test's own call to answer() sets another result.
 */
public class PayActivity extends Activity {
	private static String result = "cancel";

	/** For tests only: the result the next payments answer (success, fail or cancel). */
	public static void answer(String payResult) {
		result = payResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tn = getIntent().getStringExtra("tn");
		Intent data = new Intent();
		data.putExtra("pay_result", tn == null || tn.length() == 0 ? "fail" : result);
		setResult(RESULT_OK, data);
		finish();
	}
}
