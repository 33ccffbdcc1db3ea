/*
 * Gives every app test the same start. resetApp clears the static state that ActivityMain and
 * GlobalVar keep between tests and removes the card. A test then places a card file and calls
 * start, which launches the activity and drains the main looper. The page's bridge is reached
 * through the WebView's registered interfaces. The card file holds one line per command: the
 * command and its response, separated by a space.
 */
package com.welrarix.SJYKT;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrarix.apdu.APDUCommand_SIM;
import com.welrarix.apdu.GlobalVar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts ActivityMain as the app does, on the reader stand-ins, with a card from stubs/cards
 * copied to the card file that SJYKT_CARD names (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * new File throws NullPointerException when SJYKT_CARD is unset, so the class cannot load
	 * without it.
	 */
	static final File CARD = new File(System.getenv("SJYKT_CARD"));
	protected ActivityController<ActivityMain> controller;
	protected ActivityMain activity;

	@Before
	public void resetApp() {
		// Static fields keep their values across tests in one JVM, so each one is set back before
		// the next start.
		GlobalVar.local = GlobalVar.UNKOWN;
		GlobalVar.devicename = GlobalVar.UNKOWN;
		GlobalVar.isNoCard = true;
		GlobalVar.isSupportNfc = false;
		GlobalVar.isSupportSim = false;
		GlobalVar.isSupportAS = false;
		GlobalVar.isSupportSTB = false;
		GlobalVar.backSign = false;
		GlobalVar.pacNum = "";
		GlobalVar.resetResp = new byte[256];
		ActivityMain.curCookies = "";
		ActivityMain.newCookies = "";
		ActivityMain.errorcode = "";
		MyMenuView.NextmenuNum = 0;
		MyMenuView.Anim_direction = 0;
		APDUCommand_SIM.show = "";
		removeCard();
	}

	static void insertCard(String city) throws IOException {
		Files.copy(Paths.get("stubs/cards", city + ".txt"), CARD.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Changes the card's answer to one command, as a card with other contents would give it. */
	static void answer(String command, String response) throws IOException {
		String card = new String(Files.readAllBytes(CARD.toPath()), "UTF-8");
		// The command is used as a regular expression, which works for plain hex text; a command
		// with no line in the file leaves the file unchanged.
		card = card.replaceAll("(?m)^" + command + " .*$", command + " " + response);
		Files.write(CARD.toPath(), card.getBytes("UTF-8"));
	}

	static void removeCard() {
		CARD.delete();
	}

	ActivityMain start() {
		// setup takes the activity through create, start and resume; idle then runs whatever those
		// steps posted to the main looper.
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** The object the page reaches as apduFacade.GetAPDUFacade(). */
	static APDUFacade bridge() {
		return ((ActivityMain) shadowOf(ActivityMain.wv).getJavascriptInterface("apduFacade")).GetAPDUFacade();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The address the WebView loaded last; loadurl posts the load from a thread of its own. */
	static String loadedUrl() throws InterruptedException {
		// Polls up to 100 times, 20 ms apart, for about two seconds in all, and returns null if
		// nothing loaded.
		for (int i = 0; i < 100; i++) {
			idle();
			String url = shadowOf(ActivityMain.wv).getLastLoadedUrl();
			if (url != null) {
				return url;
			}
			Thread.sleep(20);
		}
		return null;
	}
}
