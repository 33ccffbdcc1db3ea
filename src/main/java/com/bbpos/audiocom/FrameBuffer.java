/*
 * Packs decoded bits, most significant first, into one of two 2048-byte buffers, reads the frame
 * length from its first bytes, and swaps the buffers when the frame is complete. The decoder
 * drives setState and writeBit and polls frameReady; readFrame then copies the finished frame out
 * and clears the flag.
 */
package com.bbpos.audiocom;

final class FrameBuffer {
	enum ManchesterState {
		ManchesterState_Idle,
		ManchesterState_Preamble,
		ManchesterState_Data
	}

	ManchesterState state = ManchesterState.ManchesterState_Idle;
	private byte[] bufferA = new byte[2048];
	private byte[] bufferB = new byte[2048];
	private byte[] active = bufferA;
	private byte[] inactive = null;
	private int byteIndex = 0;
	private byte bitMask = (byte) 0x80;
	boolean frameReady = false;
	private int payloadLength = 0;
	private int headerLength = 0;
	double sampleRate = 11.025D;

	public FrameBuffer() {
	}

	final void writeBit(byte bit) {
		// Any other value, such as 2, leaves the bit unchanged but still advances the mask.
		if (bit == 0) {
			active[byteIndex] &= (byte) ~bitMask;
		} else if (bit == 1) {
			active[byteIndex] |= bitMask;
		}

		bitMask = (byte) (bitMask >> 1);
		// The shift sign-extends 0x80 to 0xC0, so clearing the top bit gives 0x40; after 0x01 the
		// mask becomes 0 and the byte is done.
		bitMask = (byte) (bitMask & 0x7F);

		if (bitMask == 0) {
			bitMask = (byte) 0x80;
			// The index stops at the last slot, so a long frame cannot run past 2048 bytes.
			if (byteIndex < 2047) {
				byteIndex++;
			}

			int commandCode = active[0] & 0xFF;

			if (byteIndex == 1) {
				if (commandCode == FrameParser.CommandCode.COMMAND_POWER_UP.code
					|| commandCode == FrameParser.CommandCode.COMMAND_POWER_DOWN.code
					|| commandCode == FrameParser.CommandCode.COMMAND_GET_FIRMWARE_VERSION.code) {
					headerLength = 5;
				} else if (commandCode == FrameParser.CommandCode.COMMAND_ACK.code) {
					headerLength = 4;
				} else if (commandCode == FrameParser.CommandCode.COMMAND_DATA_EXCHANGE.code) {
					// code, two length bytes and the check byte around the payload
					headerLength = 4;
				}
			} else if (byteIndex == 4) {
				// Bytes 1 and 2 give the payload length little-endian, or byte 1 alone for an ACK,
				// capped at 400.
				if (commandCode == FrameParser.CommandCode.COMMAND_POWER_UP.code
					|| commandCode == FrameParser.CommandCode.COMMAND_POWER_DOWN.code
					|| commandCode == FrameParser.CommandCode.COMMAND_GET_FIRMWARE_VERSION.code) {
					payloadLength = ((active[1] & 0xFF) | ((active[2] & 0xFF) << 8));
				} else if (commandCode == FrameParser.CommandCode.COMMAND_ACK.code) {
					payloadLength = active[1] & 0xFF;
				} else if (commandCode == FrameParser.CommandCode.COMMAND_DATA_EXCHANGE.code) {
					payloadLength = ((active[1] & 0xFF) | ((active[2] & 0xFF) << 8));
				}

				if (payloadLength > 400) {
					payloadLength = 400;
				}
			} else if (byteIndex > 4 && byteIndex >= headerLength + payloadLength) {
				// Data-exchange length bytes 0x02 0x00 give 4 plus 2, so that frame ends at
				// byteIndex 6.
				setState(ManchesterState.ManchesterState_Idle);
				// With a frame still unread, no swap happens and the next frame overwrites this
				// one.
				if (!frameReady) {
					if (active == bufferA) {
						active = bufferB;
						inactive = bufferA;
					} else {
						active = bufferA;
						inactive = bufferB;
					}
					frameReady = true;
					byteIndex = 0;
					bitMask = (byte) 0x80;
				}
			}
		}
	}

	final void setState(ManchesterState newState) {
		if (newState != state) {
			state = newState;
			if (state == ManchesterState.ManchesterState_Idle) {
				byteIndex = 0;
				bitMask = (byte) 0x80;
			} else if (state == ManchesterState.ManchesterState_Preamble) {
				// Entering Preamble clears frameReady, so an unread frame stops being reported.
				frameReady = false;
				payloadLength = 0;
				headerLength = 0;
				byteIndex = 0;
				bitMask = (byte) 0x80;
			} else if (state == ManchesterState.ManchesterState_Data) {
				// no-op
			}
		}
	}

	final int readFrame(byte[] destination, int length) {
		// Call only after frameReady is set; inactive is null before the first completed frame,
		// and length must not exceed 2048.
		System.arraycopy(inactive, 0, destination, 0, length);
		frameReady = false;
		return length;
	}
}
