package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.NoSuchElementException;

import standin.CardFile;

/** Stand-in: a session with the card; a logical channel opens when the card selects the AID. */
public class Session {
	public byte[] getATR() {
		String atr = CardFile.answer("ATR");
		return atr == null ? null : CardFile.bytes(atr);
	}

	public Channel openLogicalChannel(byte[] aid) throws IOException {
		String select = String.format("00A40400%02X", aid.length) + CardFile.hex(aid);
		String resp = CardFile.answer(select);
		if (resp == null) {
			throw new IOException("no card");
		}
		if (!resp.endsWith("9000")) {
			throw new NoSuchElementException("applet not selected: " + resp);
		}
		return new Channel();
	}
}
