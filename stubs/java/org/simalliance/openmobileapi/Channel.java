package org.simalliance.openmobileapi;

import java.io.IOException;

import standin.CardFile;

/** Stand-in: a logical channel; each command is answered from the card file. */
public class Channel {
	private boolean closed;

	public byte[] transmit(byte[] command) throws IOException {
		if (closed) {
			throw new IllegalStateException("channel closed");
		}
		byte[] resp = CardFile.answer(command);
		if (resp == null) {
			throw new IOException("card removed");
		}
		return resp;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
	}
}
