package org.simalliance.openmobileapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.CardFile;

/**
 * Stand-in for the Open Mobile API service (no registry serves it): it "binds" by calling back on
 * the main looper, and offers one SIM reader while the card file of standin.CardFile is present.
 */
public class SEService {
	public interface CallBack {
		void serviceConnected(SEService service);
	}

	private boolean connected;

	public SEService(Context context, final CallBack listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				connected = true;
				listener.serviceConnected(SEService.this);
			}
		});
	}

	public Reader[] getReaders() {
		return CardFile.answer("ATR") == null ? new Reader[0] : new Reader[] { new Reader() };
	}

	public boolean isConnected() {
		return connected;
	}

	public void shutdown() {
		connected = false;
	}
}
