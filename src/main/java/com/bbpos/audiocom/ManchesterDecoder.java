/*
 * Decodes a stream of audio samples into bits by the spacing of level changes and feeds them to a
 * FrameBuffer. Each onSample call clips the sample to full scale by sign, removes one-sample
 * glitches, and looks for a change ten samples behind the newest one. The spacing between changes
 * of opposite direction, measured against sampleRate, moves the buffer from Idle through Preamble
 * to Data and is turned into bits. When onSample returns true, copyFrame reads the completed
 * frame.
 */
package com.bbpos.audiocom;

final class ManchesterDecoder {
	private enum EdgeState {
		NO_EDGE,
		RAISING,
		FALLING
	}

	private FrameBuffer buffer = new FrameBuffer();
	private int writeIndex = 0;
	/**
	 * Starts at 22, ten slots behind writeIndex, so edges are judged only on samples the glitch
	 * filter has already passed.
	 */
	private int edgeIndex = wrapIndex(0, 10, 32);
	private long sampleCount = 0;
	private int runLength = 0;
	private EdgeState edge = EdgeState.NO_EDGE;
	private int halfPeriod = 99999;
	private long lastEdgeCount = 0;
	private EdgeState prevEdge = EdgeState.NO_EDGE;
	/**
	 * 99999 means no interval has been measured yet, so sums that include it never fall in any
	 * range.
	 */
	private int prevHalf = 99999;
	private int preambleCount = 0;
	private byte bit = 2;
	private byte lastBit = 2;
	private int pendingInterval = 0;
	private boolean skipNext = false;
	private short[] samples = new short[32];
	private double[] normalized = new double[32];

	public ManchesterDecoder() {
	}

	final int copyFrame(byte[] destination, int length) {
		return buffer.readFrame(destination, length);
	}

	final FrameBuffer.ManchesterState getState() {
		return buffer.state;
	}

	final boolean onSample(short value) {
		samples[writeIndex] = value;

		if (samples[writeIndex] >= 0) {
			normalized[writeIndex] = 32767.0D;
		} else {
			normalized[writeIndex] = -32768.0D;
		}

		double previous = normalized[wrapIndex(writeIndex, 2, 32)];
		double center = normalized[wrapIndex(writeIndex, 1, 32)];
		double current = normalized[writeIndex];

		// A single sample whose sign differs from both neighbours is overwritten with theirs.
		if (previous <= -32768.0D && center >= 32767.0D && current <= -32768.0D) {
			normalized[wrapIndex(writeIndex, 1, 32)] = -32768.0D;
		} else if (previous >= 32767.0D && center <= -32768.0D && current >= 32767.0D) {
			normalized[wrapIndex(writeIndex, 1, 32)] = 32767.0D;
		}

		if (sampleCount > 0L) {
			if (normalized[edgeIndex] > normalized[previousIndex(edgeIndex, 32)]) {
				edge = EdgeState.RAISING;
			} else if (normalized[edgeIndex] < normalized[previousIndex(edgeIndex, 32)]) {
				edge = EdgeState.FALLING;
			} else {
				edge = EdgeState.NO_EDGE;
			}

			// prevEdge is the last recorded direction, not the previous sample's, so halfPeriod
			// counts samples between successive opposite changes.
			if ((edge == EdgeState.RAISING && prevEdge == EdgeState.FALLING)
				|| (edge == EdgeState.FALLING && prevEdge == EdgeState.RAISING)) {
				halfPeriod = (int) (sampleCount - lastEdgeCount);
				runLength = 0;

				if (buffer.state == FrameBuffer.ManchesterState.ManchesterState_Idle) {
					// With sampleRate 11.025, 0.75 to 1.25 means two consecutive intervals summing
					// to about 8.3 to 13.8 samples.
					if (isInRange(halfPeriod + prevHalf, 0.75D, 1.25D)) {
						buffer.setState(FrameBuffer.ManchesterState.ManchesterState_Preamble);
						preambleCount = 0;
					} else {
						buffer.setState(FrameBuffer.ManchesterState.ManchesterState_Idle);
					}
				} else if (buffer.state == FrameBuffer.ManchesterState.ManchesterState_Preamble) {
					// Once at least 16 matching pairs are counted, a pair of about 13.8 to 19.3
					// samples, a short interval followed by a long one, starts Data with the last
					// bit set to 1.
					if (isInRange(halfPeriod + prevHalf, 1.25D, 1.75D)
						&& isInRange(halfPeriod, 0.75D, 1.25D)
						&& isInRange(prevHalf, 0.25D, 0.75D)
						&& preambleCount >= 16) {
						lastBit = 1;
						pendingInterval = 0;
						skipNext = false;
						buffer.setState(FrameBuffer.ManchesterState.ManchesterState_Data);
					} else if (isInRange(halfPeriod + prevHalf, 0.75D, 1.25D)) {
						preambleCount++;
					} else {
						buffer.setState(FrameBuffer.ManchesterState.ManchesterState_Idle);
					}
				} else if (buffer.state == FrameBuffer.ManchesterState.ManchesterState_Data) {
					// A short pair repeats the last bit, skips the next change and carries this
					// interval forward. A long pair, about 19.3 to 27.6 samples, flips the bit.
					// Anything else returns to Idle.
					if (skipNext) {
						skipNext = false;
					} else if (isInRange(halfPeriod + prevHalf + pendingInterval, 1.25D, 1.75D)) {
						bit = lastBit;
						buffer.writeBit(bit);
						skipNext = true;
						pendingInterval = halfPeriod;
					} else if (isInRange(halfPeriod + prevHalf + pendingInterval, 1.75D, 2.5D)) {
						if (lastBit == 0) {
							bit = 1;
						} else if (lastBit == 1) {
							bit = 0;
						} else {
							bit = 2;
						}
						buffer.writeBit(bit);
						lastBit = bit;
						skipNext = false;
						pendingInterval = 0;
					} else {
						buffer.setState(FrameBuffer.ManchesterState.ManchesterState_Idle);
					}
				}

				lastEdgeCount = sampleCount;
				prevEdge = edge;
				prevHalf = halfPeriod;
			} else if (edge != EdgeState.NO_EDGE && prevEdge == EdgeState.NO_EDGE) {
				// A first change after a flat stretch only starts timing and resets to Idle.
				lastEdgeCount = sampleCount;
				prevEdge = edge;
				prevHalf = 99999;
				buffer.setState(FrameBuffer.ManchesterState.ManchesterState_Idle);
			}

			runLength++;
			// 4 times 11.025 is 44.1, so a run of 45 samples without a reversal resets to Idle.
			if (runLength > 4.0D * buffer.sampleRate) {
				runLength = 0;
				buffer.setState(FrameBuffer.ManchesterState.ManchesterState_Idle);
			}
		}

		writeIndex = (writeIndex + 1) % 32;
		edgeIndex = (edgeIndex + 1) % 32;
		sampleCount++;
		return buffer.frameReady;
	}

	private static int previousIndex(int index, int offset) {
		return ((index - 1) % 32 + 32) % 32;
	}

	private static int wrapIndex(int index, int offset, int size) {
		// Returns index minus offset modulo 32, kept non-negative; index 0 with offset 10 gives
		// 22.
		return ((index - offset) % 32 + 32) % 32;
	}

	private boolean isInRange(double samplesDistance, double minTimeSec, double maxTimeSec) {
		return samplesDistance >= buffer.sampleRate * minTimeSec
			&& samplesDistance <= buffer.sampleRate * maxTimeSec;
	}
}
