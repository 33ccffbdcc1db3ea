/*
 * Performs one launch without asserting anything. The reader flag chosen by the property is set
 * before the activity is built, so ActivityMain sees it from its first lifecycle call. The main
 * looper is then run until the WebView reports its first loaded address. The printed city comes
 * from indexing the comma-separated R.string.str_aboutlocal with GlobalVar.local. The screenshot
 * is drawn from the decor view at its laid-out size.
 */
package com.welrarix.SJYKT;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welrarix.apdu.GlobalVar;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.AudioJackReader;

/**
 * The start (see the README): runs ActivityMain in Robolectric on the reader stand-ins, prints the
 * reader and city it found and the first address it loaded, and writes target/screen.png. The
 * system property "reader" (WD, STB, SIM, NFC or AS) sets the GlobalVar.isSupport* flag an
 * embedding would set; SJYKT_CARD names the card file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		String reader = System.getProperty("reader", "WD");
		// Each flag is set by equality, so at most one is true; the default WD, or any unknown
		// value, leaves all four false.
		GlobalVar.isSupportSTB = reader.equals("STB");
		GlobalVar.isSupportSim = reader.equals("SIM");
		GlobalVar.isSupportNfc = reader.equals("NFC");
		GlobalVar.isSupportAS = reader.equals("AS");
		if (GlobalVar.isSupportAS) {
			// Plugged in before the activity is built, so the audio jack reader is present from
			// the first lifecycle call.
			new AudioJackReader(RuntimeEnvironment.getApplication()).plugIn();
		}
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		String url = null;
		// Up to 100 rounds of idle plus a 20 ms sleep, about two seconds. The load can be posted
		// from a background thread, so both are needed. url stays null if nothing loaded.
		for (int i = 0; i < 100 && url == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			url = shadowOf(ActivityMain.wv).getLastLoadedUrl();
			Thread.sleep(20);
		}
		String[] cities = activity.getString(R.string.str_aboutlocal).split(",");
		System.out.println("reader: " + ActivityMain.drive);
		// GlobalVar.local indexes the split list directly; a value at or beyond its length would
		// throw here.
		System.out.println("city: " + cities[GlobalVar.local]);
		System.out.println("first address: " + url);
		View root = activity.getWindow().getDecorView();
		// The decor view already has its size from setup, and the NATIVE graphics mode makes draw
		// paint real pixels into the ARGB_8888 bitmap.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screen.png");
	}
}
