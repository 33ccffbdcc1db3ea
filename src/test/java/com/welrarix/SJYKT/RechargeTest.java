/*
 * Drives the recharge flow through the bridge's ApduOnline against a scripted PortalServer. The
 * page's packet goes to the card, and the card's answers are posted to the server. The bridge
 * returns either URL plus a redirect address, or XML plus page markup. Tests vary the server
 * (scripted, unreachable or answering 500) and the card (removed, or answering one command with a
 * chosen status word). They check the returned pair, the server's recorded posts, the progress
 * dialog messages and the APDUError.log entries.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrarix.apdu.GlobalVar;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import standin.PortalServer;

public class RechargeTest extends AppCase {
	/**
	 * Script for a load with two posts; aServerErrorGivesThePageNamingItsCode builds a shorter
	 * script from its fourth line.
	 */
	private static final File SCRIPT = new File("stubs/server/beijing-load.txt");
	private PortalServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private String firstPacket() {
		// Packet page 1 for an order whose result address is the local result.jsp, which comes
		// back with result parameters appended.
		return server.packetPage(1, PortalServer.order("http://localhost:18080/bj/result.jsp", "1000012345678901", "5000"));
	}

	/** Calls the bridge from a thread of its own, as the WebView does. */
	private List<String> apduOnline(final String xml) throws Exception {
		// join waits up to 60 seconds; if the call throws or overruns, the list stays empty and
		// get(0) throws, failing the test.
		final List<List<String>> result = new ArrayList<List<String>>();
		Thread page = new Thread() {
			public void run() {
				try {
					result.add(bridge().ApduOnline("JSESSIONID=1", xml));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		page.start();
		page.join(60000);
		return result.get(0);
	}

	private Properties errorLog() throws Exception {
		Properties log = new Properties();
		FileInputStream in = activity.openFileInput("APDUError.log");
		log.load(in);
		in.close();
		return log;
	}

	@Test
	public void aTwoPacketLoadEndsInTheServersRedirectWithTheBalancePosted() throws Exception {
		insertCard("beijing");
		start();
		server = new PortalServer(SCRIPT, new File("stubs/server/files"), PortalServer.PORT);
		ActivityMain.pd.show(); // as onPageStarted shows it for the recharge page
		idle();
		List<String> result = apduOnline(firstPacket());

		// The redirect carries the balance 12.34, which was also the balance in the second of the
		// two posts.
		assertEquals(Arrays.asList("URL", "http://localhost:18080/bj/result.jsp?result=success&apduBalance=12.34"), result);
		assertEquals(2, server.posts.size());
		assertEquals("12.34", server.posts.get(1).get("apduBalance"));
		// Only the part of apduSeq after its first 16 characters is compared.
		assertEquals("0312000000640001010012345678AABBCCDD9000", server.posts.get(0).get("apduSeq").substring(16));
		List<String> steps = new ArrayList<String>();
		// Each runOneTask runs one posted message, so every progress update is seen in turn; idle
		// would run them all and leave only the last.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			steps.add(shadowOf(ActivityMain.pd).getMessage().toString());
		}
		assertEquals(Arrays.asList("正在进行第一步（共四步）！", "正在进行第二步（共四步）！", "数据载入中，请稍候！", "数据载入中，请稍候！"), steps);
	}

	@Test
	public void theServerDownGivesTheErrorPageAndALogEntry() throws Exception {
		insertCard("beijing");
		start();
		// The bridge's post then fails with an IOException, which is what the log entry records.
		server = new PortalServer(SCRIPT, new File("stubs/server/files"), 0); // not where the app posts
		List<String> result = apduOnline(firstPacket());

		assertEquals("XML", result.get(0));
		assertTrue(result.get(1), result.get(1).contains("提示：操作异常"));
		Properties log = errorLog();
		assertEquals(1, log.size());
		assertTrue(log.values().iterator().next().toString().startsWith("IOException,"));
	}

	@Test
	public void aServerErrorGivesThePageNamingItsCode() throws Exception {
		insertCard("beijing");
		start();
		File script = new File("target/status500.txt");
		// The new script holds only the fourth line of the load script, followed by status 500.
		Files.write(script.toPath(), Arrays.asList(Files.readAllLines(SCRIPT.toPath()).get(3), "status 500"));
		server = new PortalServer(script, new File("stubs/server/files"), PortalServer.PORT);
		List<String> result = apduOnline(firstPacket());

		assertEquals("XML", result.get(0));
		assertTrue(result.get(1), result.get(1).contains("服务器错误，错误代码：500"));
	}

	@Test
	public void aCardThatCannotBeOpenedGivesNoCardMsgAndALogEntry() throws Exception {
		insertCard("beijing");
		start();
		server = new PortalServer(SCRIPT, new File("stubs/server/files"), PortalServer.PORT);
		// Removed after start, so the activity began with a card but the bridge finds none:
		// nothing is posted, and the log entry is a plain Exception.
		removeCard();
		List<String> result = apduOnline(firstPacket());

		assertTrue(result.get(1), result.get(1).contains(activity.getString(R.string.noCardMsg)));
		assertEquals(0, server.posts.size());
		assertTrue(errorLog().values().iterator().next().toString().startsWith("Exception,"));
	}

	@Test
	public void theSimReaderPassesOnTheStatusWordTheCardGave() throws Exception {
		GlobalVar.isSupportSim = true;
		insertCard("beijing");
		start();
		// With the SIM reader, the card answers this command with 6A82, and the load ends in
		// result=fail.
		answer("00A40000021001", "6A82");
		server = new PortalServer(SCRIPT, new File("stubs/server/files"), PortalServer.PORT);
		List<String> result = apduOnline(firstPacket());

		assertEquals(Arrays.asList("URL", "http://localhost:18080/bj/result.jsp?result=fail"), result);
	}

	@Test
	public void aCardAnswerOtherThan9000EndsInTheFailureResult() throws Exception {
		insertCard("beijing");
		start();
		// A status word other than 9000 for this command ends the load in result=fail.
		answer("805200000B2024011512000011223344", "9302");
		server = new PortalServer(SCRIPT, new File("stubs/server/files"), PortalServer.PORT);
		List<String> result = apduOnline(firstPacket());

		assertEquals(Arrays.asList("URL", "http://localhost:18080/bj/result.jsp?result=fail"), result);
	}
}
