/*
 * Drives the audio-jack path end to end. The reader plugged in before each test hears the frames
 * that AudioCommands builds and answers from the inserted card, while the test spins the main
 * looper so callbacks and posted work can run. Bridge reads go through fromPage on a separate
 * thread, because they wait for answers that only arrive while the main looper runs. A
 * dynamic-proxy listener records each callback as a string. Each wait polls for an expected state
 * or event within a time limit and, on failure, shows the events heard so far.
 */
package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.bbpos.audiocom.AudioComController;
import com.miterix.audio.AudioController;
import com.miterix.audio.AudioService;
import com.miterix.audio.AudioStateChangedListener;
import com.welrarix.apdu.GlobalVar;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.AudioJackReader;
import standin.ImplicitServiceIntents;

@Config(shadows = ImplicitServiceIntents.class)
public class AudioJackTest extends AppCase {
	private Application app;
	private AudioJackReader reader;
	/**
	 * Written by callbacks on other threads while the test thread reads it.
	 */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void plugInReader() {
		app = RuntimeEnvironment.getApplication();
		reader = new AudioJackReader(app);
		reader.plugIn();
	}

	@After
	public void unplugReader() throws Exception {
		// The reader is pulled out, and the looper idled, before unplug so the app sees the
		// removal before the reader goes away.
		reader.pullOut();
		idle();
		reader.unplug();
	}

	/** Runs the main looper until the reader is idle again, as after the power-up ACK. */
	private void waitUntilIdle() throws Exception {
		// At most 300 rounds, 10 ms apart, for about three seconds, before the assertion.
		for (int i = 0; i < 300 && !audioState().equals("STATE_IDLE"); i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals("STATE_IDLE", audioState());
	}

	/** Runs the main looper until the listener has heard the event. */
	private void waitForEvent(String event) throws Exception {
		for (int i = 0; i < 300 && !events.contains(event); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(events.toString(), events.contains(event));
	}

	private String audioState() {
		// Reads the state through a fresh controller with no listener; the cast selects
		// String.valueOf(Object), giving names such as STATE_IDLE.
		return String.valueOf((Object) new AudioController(app, null).getAudioControllerState());
	}

	/** Calls the bridge from a thread of its own, as the WebView does, while the main looper runs. */
	private String fromPage(final Callable<String> call) throws Exception {
		// The array carries the result out of the anonymous thread, and an exception becomes its
		// toString so the assertion shows it.
		final String[] result = new String[1];
		Thread page = new Thread() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					result[0] = e.toString();
				}
			}
		};
		page.start();
		// Up to 1500 rounds of 10 ms, about 15 seconds, before the read counts as hung.
		for (int i = 0; i < 1500 && page.isAlive(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue("the read ended", !page.isAlive());
		return result[0];
	}

	private AudioStateChangedListener recorder() {
		return (AudioStateChangedListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { AudioStateChangedListener.class }, (proxy, method, args) -> {
					// The method name, plus the first argument when there is one, for example
					// onPowerUp or onDecodeError:DECODE_CRC_ERROR.
					events.add(method.getName() + (args == null ? "" : ":" + args[0]));
					return null;
				});
	}

	@Test
	public void aBeijingCardReadsThroughTheAudioJackReader() throws Exception {
		GlobalVar.isSupportAS = true;
		insertCard("beijing");
		start();
		waitUntilIdle();
		final APDUFacade bridge = bridge();

		assertEquals("1000012345678901★", fromPage(bridge::GetCardNo));
		assertEquals("12.34元", fromPage(bridge::GetBalance));
		// 17 is SEND_DATA, 05 00 is the length five with the low byte first, and the APDU
		// 00B0840008 follows.
		assertTrue(reader.heard.contains("17050000B0840008"));
		// Power-up with innerCommand false and powerup true: code 0x15 followed by two zero bytes.
		assertEquals("150000", reader.heard.get(0)); // power-up: its code and parameters
	}

	@Test
	public void pullingOutTheReaderDuringAWaitEndsTheRead() throws Exception {
		GlobalVar.isSupportAS = true;
		insertCard("beijing");
		start();
		waitUntilIdle();
		// The reader pulls itself out on hearing this command, while GetCardNo is still waiting
		// for the answer.
		reader.pullOutOn = "00B0840008";

		assertEquals(activity.getString(R.string.noCardMsg), fromPage(bridge()::GetCardNo));
	}

	@Test
	public void pullingOutTheReaderBeforeTheLastCommandEndsTheRead() throws Exception {
		GlobalVar.isSupportAS = true;
		insertCard("beijing");
		start();
		waitUntilIdle();
		// The reader pulls out when this select arrives, and the balance read must still end with
		// noCardMsg.
		reader.pullOutOn = "00A40000023F00";
		assertEquals(activity.getString(R.string.noCardMsg), fromPage(bridge()::GetBalance));
	}

	@Test
	public void aReplyWithABadCheckByteReachesOnDecodeError() throws Exception {
		insertCard("beijing");
		// A controller driven directly, without ActivityMain, reporting to the recording listener.
		AudioController controller = new AudioController(app, recorder());
		controller.init();
		controller.connection();
		waitUntilIdle();
		assertTrue(events.toString(), events.contains("onPowerUp"));

		// Corrupts the check byte of the next reply, so the decoder reports a CRC error after the
		// send itself has completed.
		reader.badCheckByte = true;
		controller.sendApdu("00A40000023F00");
		waitForEvent("onDecodeError:DECODE_CRC_ERROR");
		assertTrue(events.toString(), events.contains("onSendDataCompleted"));
	}

	@Test
	public void theReaderAnswersItsFirmwareVersionAndThenPowersDown() throws Exception {
		AudioController controller = new AudioController(app, recorder());
		controller.init();
		controller.connection();
		waitUntilIdle();

		controller.getFirmwareVersion();
		byte[] v = AudioJackReader.FIRMWARE_VERSION;
		// The version bytes joined by dots, so the bytes 1, 2 and 3 would give 1.2.3.
		String completed = "onGetFirmwareVersionCompleted:" + v[0] + "." + v[1] + "." + v[2];
		waitForEvent(completed);
		assertEquals("STATE_IDLE", audioState());

		controller.disconnection();
		// 160000 is the power-down frame: code 0x16 followed by two zero bytes.
		assertTrue(reader.heard.toString(), reader.heard.contains("160000"));
		assertEquals("STATE_UNINITIALIZED", audioState());
	}

	@Test
	public void withPlugDetectionAPullOutIsReportedOnce() throws Exception {
		// Deleting a fresh controller unregisters any receiver an earlier test left behind, so
		// only one receiver can report the pull-out.
		new AudioComController(app, recorder()).deleteAudioComController(); // no receiver left from before
		new AudioController(app, recorder()).init();
		reader.pullOut();
		idle();
		assertEquals(1, Collections.frequency(events, "onDeviceUnplugged"));
	}

	@Test
	public void audioServiceBroadcastsDisconnectTheReader() throws Exception {
		AudioController controller = new AudioController(app, recorder());
		controller.init();
		controller.connection();
		waitUntilIdle();

		controller.startAudioDetectStateService();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.bbpos.audioCom.AUDIO_DETECT_STATE", started.getAction());
		assertEquals(AudioService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);

		Robolectric.buildService(AudioService.class, started).create().startCommand(0, 1);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The service treats a transient focus loss as an incoming call and disconnects, which
		// sends the power-down frame.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		idle();

		assertEquals("Incoming call is detected...", ShadowToast.getTextOfLatestToast());
		assertEquals("STATE_UNINITIALIZED", audioState());
		assertTrue(reader.heard.toString(), reader.heard.contains("160000"));

		controller.endAudioDetectStateService();
		// The stop is checked through the same action that started the service.
		assertEquals("com.bbpos.audioCom.AUDIO_DETECT_STATE", shadowOf(app).getNextStoppedService().getAction());
	}
}
