/*
 * Checks received frames against the command set and reads fields out of them. extractFrame
 * matches the first byte to a command and works out the expected length. It then checks the
 * trailing 8-bit check byte and returns either the trimmed frame or a one-byte marker: 0xFE for a
 * bad check byte, and 0xFD when no command matches or the data is too short. toDecodeResult maps
 * those markers to error results. The other accessors take a frame returned by extractFrame and
 * assume it holds the bytes they index.
 */
package com.bbpos.audiocom;

import java.util.Arrays;

final class FrameParser {
	/**
	 * Codes are compared with the first frame byte; 0xF1 lies above the signed byte range, so
	 * comparisons with it mask the byte with 0xFF.
	 */
	enum CommandCode {
		COMMAND_POWER_UP(0x15, 5),
		COMMAND_POWER_DOWN(0x16, 5),
		COMMAND_DATA_EXCHANGE(0x17, 262),
		COMMAND_GET_FIRMWARE_VERSION(0x18, 7),
		COMMAND_ACK(0xF1, 7);

		final int code;
		final int length;  // expected frame length for non-data-exchange commands

		CommandCode(int code, int length) {
			this.code = code;
			this.length = length;
		}
	}

	/**
	 * The lookup table is indexed by a value from 0 to 255 and folds each data byte into a running
	 * 8-bit check.
	 */
	private static final class Crc8Table {
		private static final byte[] TABLE = new byte[]{
			(byte) 0x00, (byte) 0x07, (byte) 0x0E, (byte) 0x09,
			(byte) 0x1C, (byte) 0x1B, (byte) 0x12, (byte) 0x15,
			(byte) 0x38, (byte) 0x3F, (byte) 0x36, (byte) 0x31,
			(byte) 0x24, (byte) 0x23, (byte) 0x2A, (byte) 0x2D,
			(byte) 0x70, (byte) 0x77, (byte) 0x7E, (byte) 0x79,
			(byte) 0x6C, (byte) 0x6B, (byte) 0x62, (byte) 0x65,
			(byte) 0x48, (byte) 0x4F, (byte) 0x46, (byte) 0x41,
			(byte) 0x54, (byte) 0x53, (byte) 0x5A, (byte) 0x5D,
			(byte) 0xE0, (byte) 0xE7, (byte) 0xEE, (byte) 0xE9,
			(byte) 0xFC, (byte) 0xFB, (byte) 0xF2, (byte) 0xF5,
			(byte) 0xD8, (byte) 0xDF, (byte) 0xD6, (byte) 0xD1,
			(byte) 0xC4, (byte) 0xC3, (byte) 0xCA, (byte) 0xCD,
			(byte) 0x90, (byte) 0x97, (byte) 0x9E, (byte) 0x99,
			(byte) 0x8C, (byte) 0x8B, (byte) 0x82, (byte) 0x85,
			(byte) 0xA8, (byte) 0xAF, (byte) 0xA6, (byte) 0xA1,
			(byte) 0xB4, (byte) 0xB3, (byte) 0xBA, (byte) 0xBD,
			(byte) 0xC7, (byte) 0xC0, (byte) 0xC9, (byte) 0xCE,
			(byte) 0xDB, (byte) 0xDC, (byte) 0xD5, (byte) 0xD2,
			(byte) 0xFF, (byte) 0xF8, (byte) 0xF1, (byte) 0xF6,
			(byte) 0xE3, (byte) 0xE4, (byte) 0xED, (byte) 0xEA,
			(byte) 0xB7, (byte) 0xB0, (byte) 0xB9, (byte) 0xBE,
			(byte) 0xAB, (byte) 0xAC, (byte) 0xA5, (byte) 0xA2,
			(byte) 0x8F, (byte) 0x88, (byte) 0x81, (byte) 0x86,
			(byte) 0x93, (byte) 0x94, (byte) 0x9D, (byte) 0x9A,
			(byte) 0x27, (byte) 0x20, (byte) 0x29, (byte) 0x2E,
			(byte) 0x3B, (byte) 0x3C, (byte) 0x35, (byte) 0x32,
			(byte) 0x1F, (byte) 0x18, (byte) 0x11, (byte) 0x16,
			(byte) 0x03, (byte) 0x04, (byte) 0x0D, (byte) 0x0A,
			(byte) 0x57, (byte) 0x50, (byte) 0x59, (byte) 0x5E,
			(byte) 0x4B, (byte) 0x4C, (byte) 0x45, (byte) 0x42,
			(byte) 0x6F, (byte) 0x68, (byte) 0x61, (byte) 0x66,
			(byte) 0x73, (byte) 0x74, (byte) 0x7D, (byte) 0x7A,
			(byte) 0x89, (byte) 0x8E, (byte) 0x87, (byte) 0x80,
			(byte) 0x95, (byte) 0x92, (byte) 0x9B, (byte) 0x9C,
			(byte) 0xB1, (byte) 0xB6, (byte) 0xBF, (byte) 0xB8,
			(byte) 0xAD, (byte) 0xAA, (byte) 0xA3, (byte) 0xA4,
			(byte) 0xF9, (byte) 0xFE, (byte) 0xF7, (byte) 0xF0,
			(byte) 0xE5, (byte) 0xE2, (byte) 0xEB, (byte) 0xEC,
			(byte) 0xC1, (byte) 0xC6, (byte) 0xCF, (byte) 0xC8,
			(byte) 0xDD, (byte) 0xDA, (byte) 0xD3, (byte) 0xD4,
			(byte) 0x69, (byte) 0x6E, (byte) 0x67, (byte) 0x60,
			(byte) 0x75, (byte) 0x72, (byte) 0x7B, (byte) 0x7C,
			(byte) 0x51, (byte) 0x56, (byte) 0x5F, (byte) 0x58,
			(byte) 0x4D, (byte) 0x4A, (byte) 0x43, (byte) 0x44,
			(byte) 0x19, (byte) 0x1E, (byte) 0x17, (byte) 0x10,
			(byte) 0x05, (byte) 0x02, (byte) 0x0B, (byte) 0x0C,
			(byte) 0x21, (byte) 0x26, (byte) 0x2F, (byte) 0x28,
			(byte) 0x3D, (byte) 0x3A, (byte) 0x33, (byte) 0x34,
			(byte) 0x4E, (byte) 0x49, (byte) 0x40, (byte) 0x47,
			(byte) 0x52, (byte) 0x55, (byte) 0x5C, (byte) 0x5B,
			(byte) 0x76, (byte) 0x71, (byte) 0x78, (byte) 0x7F,
			(byte) 0x6A, (byte) 0x6D, (byte) 0x64, (byte) 0x63,
			(byte) 0x3E, (byte) 0x39, (byte) 0x30, (byte) 0x37,
			(byte) 0x22, (byte) 0x25, (byte) 0x2C, (byte) 0x2B,
			(byte) 0x06, (byte) 0x01, (byte) 0x08, (byte) 0x0F,
			(byte) 0x1A, (byte) 0x1D, (byte) 0x14, (byte) 0x13,
			(byte) 0xAE, (byte) 0xA9, (byte) 0xA0, (byte) 0xA7,
			(byte) 0xB2, (byte) 0xB5, (byte) 0xBC, (byte) 0xBB,
			(byte) 0x96, (byte) 0x91, (byte) 0x98, (byte) 0x9F,
			(byte) 0x8A, (byte) 0x8D, (byte) 0x84, (byte) 0x83,
			(byte) 0xDE, (byte) 0xD9, (byte) 0xD0, (byte) 0xD7,
			(byte) 0xC2, (byte) 0xC5, (byte) 0xCC, (byte) 0xCB,
			(byte) 0xE6, (byte) 0xE1, (byte) 0xE8, (byte) 0xEF,
			(byte) 0xFA, (byte) 0xFD, (byte) 0xF4, (byte) 0xF3,
		};

		public static byte compute(byte[] data, int length) {
			// Starts from 0 and replaces the running value with the table entry at value XOR byte,
			// over the first length bytes; length 0 returns 0.
			byte crc = 0;
			for (int i = 0; i < length; i++) {
				crc = TABLE[(crc ^ data[i]) & 0xFF];
			}
			return crc;
		}
	}

	private static final byte[] EMPTY_BYTES = new byte[0];

	static byte[] extractFrame(byte[] input) {
		if (input == null) {
			return EMPTY_BYTES;
		}

		boolean isValidCommand = false;
		if (input.length > 0) {
			// Commands are tried in declaration order, and the first whose code matches and whose
			// length fits the input decides. Example: 0x17 0x01 0x00 0xAB c gives length 1 + 4 =
			// 5; the check covers the first 4 bytes and must equal c. An input shorter than its
			// length matches nothing and yields 0xFD, not 0xFE.
			for (CommandCode command : CommandCode.values()) {
				// expectedLength is -1 for a data-exchange input under 4 bytes, which skips that
				// command.
				if (expectedLength(command, input) >= 0 && (input[0] & 0xFF) == command.code && input.length >= expectedLength(command, input)) {
					if (expectedLength(command, input) >= 0 && expectedLength(command, input) <= input.length && Crc8Table.compute(input, expectedLength(command, input) - 1) == input[expectedLength(command, input) - 1]) {
						isValidCommand = true;
					}
					// Bytes past the expected length are dropped from the copy.
					return isValidCommand
						? Arrays.copyOfRange(input, 0, expectedLength(command, input))
						: singleByte(0xFE);
				}
			}
		}
		return singleByte(0xFD);
	}

	private static byte[] singleByte(int value) {
		return new byte[]{(byte) value};
	}

	private static int expectedLength(CommandCode command, byte[] data) {
		// For data exchange, the length is the little-endian payload count in bytes 1 and 2 plus
		// 4; inputs under 4 bytes give -1.
		if (command.code == CommandCode.COMMAND_DATA_EXCHANGE.code) {
			if (data.length < 4) {
				return -1;
			}
			int payloadLength = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
			return payloadLength + 4;
		}
		return command.length;
	}

	static boolean isAck(byte[] data) {
		// The mask is needed because 0xF1, read as a signed byte, is negative and would never
		// match.
		return (data[0] & 0xFF) == CommandCode.COMMAND_ACK.code;
	}

	static boolean isFirmwareVersion(byte[] data) {
		return data[0] == CommandCode.COMMAND_GET_FIRMWARE_VERSION.code;
	}

	static boolean isPowerUpAck(byte[] data) {
		// In an ACK, byte 3 carries the code of the command being acknowledged.
		return (data[0] & 0xFF) == CommandCode.COMMAND_ACK.code && data[3] == CommandCode.COMMAND_POWER_UP.code;
	}

	static boolean isPowerDownAck(byte[] data) {
		return (data[0] & 0xFF) == CommandCode.COMMAND_ACK.code && data[3] == CommandCode.COMMAND_POWER_DOWN.code;
	}

	static boolean isDataExchangeAck(byte[] data) {
		return (data[0] & 0xFF) == CommandCode.COMMAND_ACK.code && data[3] == CommandCode.COMMAND_DATA_EXCHANGE.code;
	}

	static boolean isDataExchange(byte[] data) {
		return data[0] == CommandCode.COMMAND_DATA_EXCHANGE.code;
	}

	static int getStatusByte(byte[] data) {
		// The byte is returned without masking, so values from 0x80 come back negative.
		return data[2];
	}

	static int getParamA(byte[] data) {
		return data[3] & 0xFF;
	}

	static int getParamB(byte[] data) {
		return data[4] & 0xFF;
	}

	static String toHexString(byte[] data) {
		if (data[0] != CommandCode.COMMAND_DATA_EXCHANGE.code) {
			return "";
		}

		int payloadLength = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
		// The payload starts at byte 3, and this guard only requires the payload to fit after
		// those 3 bytes, not the check byte.
		if (payloadLength + 3 > data.length) {
			return "";
		}

		byte[] payload = new byte[payloadLength];
		for (int i = 3; i < payloadLength + 3; i++) {
			payload[i - 3] = data[i];
		}

		if (payload == null) {
			return "";
		}

		StringBuilder hex = new StringBuilder(payload.length);
		for (int i = 0, length = payload.length; i < length; i++) {
			// Adding 0x100 forces three hex digits and substring drops the leading 1, giving two
			// lowercase digits per byte: 0x0A becomes 10a, then 0a.
			hex.append(Integer.toString((payload[i] & 0xFF) + 0x100, 16).substring(1));
		}
		return hex.toString();
	}

	static AudioComController.DecodeResult toDecodeResult(byte[] data) {
		if (data == null || data.length == 0) {
			return AudioComController.DecodeResult.DECODE_UNKNOWN_ERROR;
		}
		// Only the two extractFrame markers are told apart; anything else, including a valid
		// frame, maps to the unknown error.
		if ((data[0] & 0xFF) == 0xFE) {
			return AudioComController.DecodeResult.DECODE_CRC_ERROR;
		}
		if ((data[0] & 0xFF) == 0xFD) {
			return AudioComController.DecodeResult.DECODE_COMM_ERROR;
		}
		return AudioComController.DecodeResult.DECODE_UNKNOWN_ERROR;
	}

	static String[] getVersionParts(byte[] data) {
		if (data.length < 6) {
			return new String[0];
		}
		if (6 > data.length) {
			return new String[0];
		}
		// Bytes 3 to 5 become signed decimal strings, and the fourth slot stays null.
		return new String[]{
			Integer.toString(data[3]),
			Integer.toString(data[4]),
			Integer.toString(data[5]),
			null
		};
	}
}
