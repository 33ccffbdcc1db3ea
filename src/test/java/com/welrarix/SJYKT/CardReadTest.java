/*
 * Reads the three cities' cards through the page bridge after a normal start and checks the
 * strings the page receives. These are the card number with a trailing star, the balance in yuan,
 * the serial, and the record lists as JSON arrays of labelled rows. Other tests change single card
 * answers with answer, or remove the card, to check the error rows. The rest check which methods a
 * page may call, how the detected city is saved and reused, and that the set-top box, SIM and NFC
 * readers each produce a read.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.welrarix.apdu.APDUCommand_SIM;
import com.welrarix.apdu.APDUService;
import com.welrarix.apdu.GlobalVar;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CardReadTest extends AppCase {

	/** The methods a page can call on a bridge object: from target 17 on, the marked ones. */
	private static List<String> scriptable(Object bridge) {
		// Public methods, inherited ones included, filtered by the annotation and sorted so the
		// list can be compared with a fixed one.
		List<String> names = new ArrayList<String>();
		for (Method m : bridge.getClass().getMethods()) {
			if (m.isAnnotationPresent(JavascriptInterface.class)) {
				names.add(m.getName());
			}
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void pagesReachOnlyTheBridgeMethods() throws Exception {
		insertCard("beijing");
		start();
		// Below target 17 every public method would be callable from the page, so the annotation
		// lists would prove nothing.
		assertTrue(activity.getApplicationInfo().targetSdkVersion >= 17);
		assertEquals(Arrays.asList("GetAPDUFacade", "UPPay"), scriptable(shadowOf(ActivityMain.wv).getJavascriptInterface("apduFacade")));
		assertEquals(Arrays.asList("ApduOnline", "GetAppSign", "GetBalance", "GetCardCsn", "GetCardNo", "GetPaymentRecords",
				"GetRechangeRecords", "SetBackSign", "UPPay"), scriptable(bridge()));
		assertEquals(Arrays.asList("Expansion_SetOff", "Expansion_SetOn", "geterrorcode", "recommendtofriend", "showabout",
				"showtitle"), scriptable(shadowOf(ActivityMain.wv).getJavascriptInterface("getJS")));
	}

	@Test
	public void beijingCardNumber() throws Exception {
		insertCard("beijing");
		start();
		assertEquals("1000012345678901★", bridge().GetCardNo());
	}

	@Test
	public void beijingBalanceIsTheDifferenceOfTheTwoCounters() throws Exception {
		insertCard("beijing");
		start();
		assertEquals("12.34元", bridge().GetBalance());
	}

	@Test
	public void beijingCardSerial() throws Exception {
		insertCard("beijing");
		start();
		// The serial and a second field, separated by a comma, exactly as the bridge returns them.
		assertEquals("FFFFFFFF,2", bridge().GetCardCsn());
	}

	@Test
	public void beijingPaymentRecordsListOnlyPurchases() throws Exception {
		insertCard("beijing");
		start();
		// Records of other types parse to InvalidRecords and are not listed.
		assertEquals("[[\"消费时间：2024-01-15 08:30:15\",\"消费金额：2.00元\"],"
				+ "[\"消费时间：2024-01-05 18:12:45\",\"消费金额：3.50元\"]]", bridge().GetPaymentRecords());
	}

	@Test
	public void beijingRechargeRecordsComeFromTheLoadFile() throws Exception {
		insertCard("beijing");
		start();
		// Beijing loads come from their own file, holding a date and two balances; its all-zero
		// third record is still printed, with the year 2000.
		assertEquals("[[\"圈存日期：2024年01月10日\",\"圈存前金额：1.00元\",\"圈存后金额：51.00元\",\"交易金额：50.00元\"],"
				+ "[\"圈存日期：2023年12月01日\",\"圈存前金额：0.00元\",\"圈存后金额：1.00元\",\"交易金额：1.00元\"],"
				+ "[\"圈存日期：2000年00月00日\",\"圈存前金额：0.00元\",\"圈存后金额：0.00元\",\"交易金额：0.00元\"]]",
				bridge().GetRechangeRecords());
		// Once the first record is all zeros, the list becomes the single no-records row.
		answer("00B2019C17", "00000000000000000000000000000000000000000000009000");
		assertEquals("[[\"无圈存记录\",\"\",\"\"]]", bridge().GetRechangeRecords());
	}

	@Test
	public void harbinCardReads() throws Exception {
		insertCard("harbin");
		start();
		assertEquals(GlobalVar.HARBIN, GlobalVar.local);
		assertEquals("1500123412345678★", bridge().GetCardNo());
		// The Harbin balance shows one decimal, 25.5, unlike the two-decimal amounts in the
		// records.
		assertEquals("25.5元", bridge().GetBalance());
		assertEquals("1122334400000000,02", bridge().GetCardCsn());
		assertEquals("[[\"消费时间：2024-02-02 07:45:00\",\"消费金额：1.50元\"]]", bridge().GetPaymentRecords());
		assertEquals("[[\"圈存日期：2024年02月01日\",\"交易金额：20.00元\"]]", bridge().GetRechangeRecords());
	}

	@Test
	public void aTenthRecordIsListed() throws Exception {
		insertCard("harbin");
		// Appends record 0x0A with amount 0x96 = 150 fen and type 05, so it is listed as a 1.50
		// payment.
		Files.write(CARD.toPath(), "00B20AC400 00020000000000009605112233445566202402100800009000\n".getBytes(), StandardOpenOption.APPEND);
		start();
		assertEquals("[[\"消费时间：2024-02-02 07:45:00\",\"消费金额：1.50元\"],[\"消费时间：2024-02-10 08:00:00\",\"消费金额：1.50元\"]]",
				bridge().GetPaymentRecords());
		// The same record rewritten as type 02 with 0x7D0 = 2000 fen, so it is now listed as a
		// 20.00 load.
		answer("00B20AC400", "0001000000000007D002112233445566202402100800009000");
		assertEquals("[[\"圈存日期：2024年02月01日\",\"交易金额：20.00元\"],[\"圈存日期：2024年02月10日\",\"交易金额：20.00元\"]]",
				bridge().GetRechangeRecords());

		// Switches to the Chongqing card without a restart. The city is set directly, and its
		// record 10 is read with length 17 instead of 00.
		insertCard("chongqing");
		Files.write(CARD.toPath(), "00B20AC417 0003000000000000DC06112233445566202403100909099000\n".getBytes(), StandardOpenOption.APPEND);
		GlobalVar.local = GlobalVar.CHONGQING;
		// 0xDC is 220 fen and the type is 06, so this record is listed last as 2.20.
		assertTrue(bridge().GetPaymentRecords().endsWith("[\"消费时间：2024-03-10 09:09:09\",\"消费金额：2.20元\"]]"));
	}

	@Test
	public void chongqingCardReads() throws Exception {
		insertCard("chongqing");
		start();
		assertEquals(GlobalVar.CHONGQING, GlobalVar.local);
		assertEquals("4000567812345678★", bridge().GetCardNo());
		assertEquals("8.80元", bridge().GetBalance());
		assertEquals("3344556677889000,1", bridge().GetCardCsn());
		assertEquals("[[\"消费时间：2024-03-03 09:09:09\",\"消费金额：2.20元\"],"
				+ "[\"消费时间：2024-03-01 11:11:11\",\"消费金额：2.00元\"]]", bridge().GetPaymentRecords());
		assertEquals("[[\"圈存日期：2024年03月02日\",\"交易金额：10.00元\"]]", bridge().GetRechangeRecords());
	}

	@Test
	public void theCityIsDetectedOnceAndTheSavedChoiceIsUsedNextStart() throws Exception {
		insertCard("harbin");
		start();
		SharedPreferences prefs = activity.getPreferences(0);
		// The detected city and device are saved under localname and devicename.
		assertEquals("HEB", prefs.getString("localname", null));
		assertEquals("WD", prefs.getString("devicename", null));
		assertEquals("查询卡片归属地!", ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		GlobalVar.local = GlobalVar.UNKOWN;
		// A new APDUService takes the saved choice, so no detection toast appears this time.
		new APDUService();
		assertEquals(GlobalVar.HARBIN, GlobalVar.local);
		assertNull("no probe and no detection with the saved choice", ShadowToast.getLatestToast());
	}

	@Test
	public void aSavedChongqingIsCheckedWithTheChongqingLayout() throws Exception {
		// The saved preference names another city, yet the start must still end with HARBIN from
		// the card and read that card.
		RuntimeEnvironment.getApplication().getSharedPreferences("ActivityMain", 0).edit().putString("localname", "CQ").commit();
		insertCard("harbin");
		start();
		assertEquals(GlobalVar.HARBIN, GlobalVar.local);
		assertEquals("1500123412345678★", bridge().GetCardNo());
	}

	@Test
	public void aCardTakenOutAfterTheStartGivesNoCardMsgAndErrorRows() throws Exception {
		insertCard("beijing");
		start();
		// The card file is gone after the start, so every read fails.
		removeCard();
		String noCardMsg = activity.getString(R.string.noCardMsg);
		assertEquals(noCardMsg, bridge().GetCardNo());
		assertEquals(noCardMsg, bridge().GetBalance());
		assertEquals("[[\"读卡异常\",\"\"]]", bridge().GetPaymentRecords());
		assertEquals("[[\"读卡异常\",\"\",\"\"]]", bridge().GetRechangeRecords());
	}

	@Test
	public void aStatusWordOtherThan9000FailsTheReadOrDropsTheRecord() throws Exception {
		insertCard("beijing");
		start();
		// 805C000204 gets 6A82 instead of its balance, so the balance read fails with noCardMsg.
		answer("805C000204", "6A82");
		assertEquals(activity.getString(R.string.noCardMsg), bridge().GetBalance());
		// The first payment record now ends in 6A83, so wholeRecord rejects it and only the second
		// record is listed.
		answer("00B201C417", "0003000000000000C806112233445566202401150830156A83");
		assertEquals("[[\"消费时间：2024-01-05 18:12:45\",\"消费金额：3.50元\"]]", bridge().GetPaymentRecords());
	}

	@Test
	public void aRecordThatIsNotWholeIsLeftOut() throws Exception {
		insertCard("beijing");
		start();
		// The third record is cut to 22 bytes, 48 hex characters instead of 50, so it is left out.
		answer("00B203C417", "00010000000000015E091122334455662024010518129000");
		assertEquals("[[\"消费时间：2024-01-15 08:30:15\",\"消费金额：2.00元\"]]", bridge().GetPaymentRecords());
	}

	@Test
	public void setTopBoxReaderReadsThroughReaderApi() throws Exception {
		GlobalVar.isSupportSTB = true;
		insertCard("beijing");
		start();
		// The set-top box layout has its back button and loads the Beijing recharge page.
		assertNotNull(activity.findViewById(R.id.backbutton123));
		assertEquals(activity.getString(R.string.bj_urlb) + "/distribution/mobileRechargePage", loadedUrl());
		assertEquals("1000012345678901★", bridge().GetCardNo());
		assertEquals("12.34元", bridge().GetBalance());
	}

	@Test
	public void simReaderOpensTheAppletChannelAndReads() throws Exception {
		GlobalVar.isSupportSim = true;
		insertCard("beijing");
		start();
		// show logs the channel opening and layer logs the responses, and both are checked as
		// text.
		assertTrue(APDUCommand_SIM.show, APDUCommand_SIM.show.contains("logicalChannel: success"));
		assertEquals("1000012345678901★", bridge().GetCardNo());
		assertTrue(ActivityMain.layer.getText().toString().contains("RESP: 10000123456789019000"));
	}

	@Test
	public void nfcDriverExchangesNothingAndRunsToItsValues() throws Exception {
		GlobalVar.isSupportNfc = true;
		// No card file is placed here, and the NFC path answers zeros for both the number and the
		// balance.
		start();
		assertEquals("0000000000000000★", bridge().GetCardNo());
		assertEquals("0.00元", bridge().GetBalance());
	}
}
