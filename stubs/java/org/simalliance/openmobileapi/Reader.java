package org.simalliance.openmobileapi;

import java.io.IOException;

import standin.CardFile;

/** Stand-in: the SIM slot; a session opens while the card file is present. */
public class Reader {
	public Session openSession() throws IOException {
		if (CardFile.answer("ATR") == null) {
			throw new IOException("no card");
		}
		return new Session();
	}
}
