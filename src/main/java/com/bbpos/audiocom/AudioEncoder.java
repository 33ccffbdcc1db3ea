/*
 * Renders a frame as stereo 8-bit samples by walking every bit of every repetition and filling the
 * samples that fall inside that bit's span. encode is the only entry point, and bitAt reads the
 * frame's bits for it.
 */
package com.bbpos.audiocom;

/**
 * Turns a command frame into the audio that AudioCommThread plays to the reader.
 * <p>
 * Format: 44100 Hz, two channels, 8-bit unsigned PCM, each sample written to both channels.
 * Levels are HIGH (0xE0), LOW (0x20) and silence (0x80). One bit lasts 44100 / frequency samples
 * (bit k spans samples round(k * spb) to round((k + 1) * spb)), in Manchester code: a 1 is HIGH
 * for the first half of the bit and LOW for the second, a 0 the other way round; invert swaps
 * HIGH and LOW. A transmission is PREAMBLE_BITS ones, one 0 as start bit, then the frame's bytes
 * MSB first (an empty frame sends no bytes), then GAP_BITS of silence (twice as long when legacy
 * is 1). The transmission is repeated repeat times.
 */
final class AudioEncoder {
	static final int SAMPLE_RATE = 44100;
	static final int PREAMBLE_BITS = 16;
	static final int GAP_BITS = 16;
	static final byte HIGH = (byte) 0xE0;
	static final byte LOW = (byte) 0x20;
	static final byte SILENCE = (byte) 0x80;

	private AudioEncoder() {
	}

	static byte[] encode(char[] frame, double frequency, boolean invert, int repeat, int legacy) {
		// Samples per bit, which need not be a whole number: at 3000 Hz it is 14.7.
		double spb = SAMPLE_RATE / frequency;
		int gapBits = GAP_BITS * (legacy == 1 ? 2 : 1);
		int bits = PREAMBLE_BITS + 1 + frame.length * 8;
		// Samples in one repetition. A 3-byte frame has 16 + 1 + 24 = 41 bits plus 16 gap bits,
		// and 57 × 14.7 = 837.9 rounds to 838. The array then holds 838 × repeat × 2 bytes,
		// covering both channels.
		int once = (int) Math.round((bits + gapBits) * spb);
		byte[] out = new byte[once * repeat * 2];
		for (int r = 0; r < repeat; r++) {
			int base = r * once;
			for (int k = 0; k < bits + gapBits; k++) {
				// Each bit's edges are rounded from k × spb rather than added up, so rounding
				// error never builds up: bit 0 spans samples 0 to 15 and bit 1 spans 15 to 29.
				int start = (int) Math.round(k * spb);
				int mid = (int) Math.round((k + 0.5) * spb);
				int end = (int) Math.round((k + 1) * spb);
				byte first;
				byte second;
				if (k < bits) {
					boolean one = k < PREAMBLE_BITS
							|| (k > PREAMBLE_BITS && bitAt(frame, k - PREAMBLE_BITS - 1));
					first = (one != invert) ? HIGH : LOW;
					second = (one != invert) ? LOW : HIGH;
				} else {
					first = SILENCE;
					second = SILENCE;
				}
				for (int s = start; s < end && s < once; s++) {
					byte v = s < mid ? first : second;
					out[2 * (base + s)] = v;
					out[2 * (base + s) + 1] = v;
				}
			}
		}
		return out;
	}

	private static boolean bitAt(char[] frame, int index) {
		// Index 0 is the top bit of frame[0] and index 8 is the top bit of frame[1]; only the low
		// eight bits of each char are read.
		return ((frame[index / 8] >> (7 - index % 8)) & 1) == 1;
	}
}
