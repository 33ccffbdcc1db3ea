/*
 * Builds the byte frames for the reader's power-up, power-down, firmware-version and send-data
 * commands and turns each into audio through AudioEncoder.encode, always at 3000 Hz and never
 * inverted. Static flags are computed once from Build.MANUFACTURER and Build.MODEL when the class
 * loads. They choose how many times each transmission repeats (retryCount) and whether its
 * trailing silence is doubled (legacyFlag), so every builder shares the same device tuning.
 * Separate helpers lower a volume level per model and tell whether a model has poor audio or is
 * supported at all. A builder handed a command it does not build returns EMPTY instead of
 * throwing.
 */
package com.bbpos.audiocom;

import android.os.Build;

final class AudioCommands {

	/**
	 * Returned by every builder when it is asked for a command it does not build.
	 */
	private static final byte[] EMPTY = new byte[0];
	/**
	 * Each code goes out as the first byte of its frame: 21, 22, 23 and 24 are 0x15, 0x16, 0x17
	 * and 0x18 in the reader's hex.
	 */
	enum Command {
		POWER_UP(21),
		POWER_DOWN(22),
		SEND_DATA(23),
		GET_FIRMWARE_VERSION(24);

		private final int code;
		Command(int code) {
			this.code = code;
		}

		final int getCode() {
			return this.code;
		}

	}

	/**
	 * Evaluated once at class load; these flags feed retryCount and legacyFlag, which cannot
	 * change while the process lives.
	 */
	private static boolean legacyDevice = (Build.MANUFACTURER.equalsIgnoreCase("") ||
	Build.MANUFACTURER.equalsIgnoreCase("") ||
	Build.MODEL.equalsIgnoreCase("") ||
	Build.MODEL.equalsIgnoreCase("") ||
	Build.MODEL.equalsIgnoreCase("Lenovo A668T") ||
	Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
	Build.MODEL.equalsIgnoreCase("") ||
	Build.MODEL.equalsIgnoreCase("") ||
	Build.MODEL.equalsIgnoreCase(""));
	
	private static boolean isTooky = (Build.MODEL.contains("TOOKY") ||
			Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
			Build.MODEL.equalsIgnoreCase("TOOKY T1982"));
	
	private static boolean isHyundai = (Build.MODEL.equalsIgnoreCase("7260") ||
			Build.MODEL.equalsIgnoreCase("HYUNDAI H6"));
	
	private static boolean isSpecialModel = (Build.MODEL.equalsIgnoreCase("7260") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6"));
	
	/**
	 * The first flag that holds wins. A model that sets only isTooky repeats each transmission 4
	 * times, one that sets isSpecialModel repeats it 8 times, one that sets only legacyDevice
	 * repeats it twice, and every other model sends once.
	 */
	private final static int retryCount = isSpecialModel ? 8 : isHyundai ? 6 : isTooky ? 4 : legacyDevice ? 2 : 1;
	/**
	 * Passed to encode as legacy, where 1 doubles the silence after each transmission from 16 to
	 * 32 bit times.
	 */
	private final static int legacyFlag = (legacyDevice ? 1 : 0);

	static double getToneDuration(int sampleRate) {
		return 730.6666666666667;
	}

	/**
	 * Lowers a volume level by a step chosen from the manufacturer and the model, then returns it.
	 * No lower bound is applied, so a small input can come back negative. A model in one of the
	 * 3-step branches turns 10 into 7, and a model that matches no branch gets its input back
	 * unchanged.
	 */
	static int adjustVolume(int newVolume) {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;

		// Either manufacturer spelling takes this branch, and inside it the model picks a drop of
		// 4, 2 or 3 steps.
		if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
			if (!model.equalsIgnoreCase("") &&
			!model.equalsIgnoreCase("")) {
				if (model.equalsIgnoreCase("milestone") || model.equalsIgnoreCase("")) {
					newVolume -= 4;
				} else if (model.equalsIgnoreCase("") || model.equalsIgnoreCase("")) {
					newVolume -= 2;
				} else {
					newVolume -= 3;
				}
			}
		} else {
			if (model.equalsIgnoreCase("")) {
				newVolume -= 1;
			} else if (model.equalsIgnoreCase("") ||
					model.equalsIgnoreCase("") ||
					model.equalsIgnoreCase("")) {
				newVolume -= 3;
			} else if (model.equalsIgnoreCase("")) {
				newVolume -= 2;
			} else if (model.equalsIgnoreCase("Galaxy Nexus")) {
				newVolume -= 3;
			} else if (model.equalsIgnoreCase("")) {
				newVolume -= 3;
			} else if (model.equalsIgnoreCase("") ||
			model.equalsIgnoreCase("")) {
				newVolume -= 2;
			}
		}
		return newVolume;
	}

	static boolean isBadAudioModel() {
		String model = Build.MODEL;
		return (model.equalsIgnoreCase("") ||
				model.equalsIgnoreCase("") ||
				model.equalsIgnoreCase("") ||
				model.equalsIgnoreCase("") ||
				model.equalsIgnoreCase("") ||
				model.equalsIgnoreCase("DROID2") ||
				model.equalsIgnoreCase("DROIDX") ||
				model.equalsIgnoreCase("DROID X2") ||
				model.equalsIgnoreCase("Milestone") ||
				model.equalsIgnoreCase("") ||
				model.equalsIgnoreCase("") ||
				model.equalsIgnoreCase(""));

	}

	/**
	 * False only for these three exact model names, ignoring case; a model string that merely
	 * contains one of them still counts as supported.
	 */
	static boolean isSupportedModel() {
		String model = Build.MODEL;
		return (!model.equalsIgnoreCase("TOOKY T85") &&
				!model.equalsIgnoreCase("HYUNDAI H6") &&
				!model.equalsIgnoreCase("Lenovo S880"));
	}

	/**
	 * The power-up frame is [21, innerCommand ? 1 : 0, powerup ? 0 : 3] and the firmware query is
	 * [24, innerCommand ? 1 : 0, 0]. With innerCommand false and powerup true, power-up is the hex
	 * 15 00 00. Any other command returns EMPTY, so SEND_DATA and POWER_DOWN must go through their
	 * own builders.
	 */
	static byte[] buildCommand(Command what, boolean innerCommand, boolean powerup) {
		if (what == Command.POWER_UP) {
			return buildEmptyCommand(Command.POWER_UP, innerCommand ? 1 : 0, powerup ? 0 : 3);
		} else if (what == Command.GET_FIRMWARE_VERSION) {
			return buildEmptyCommand(Command.GET_FIRMWARE_VERSION, innerCommand ? 1 : 0, 0);
		} else {
			return EMPTY;
		}
	}

	/**
	 * The frame is always 22, 0, 0, which is hex 16 00 00.
	 */
	static byte[] buildPowerDownCommand(Command what) {
		if (what == Command.POWER_DOWN) {
			char[] cmd = {
			(char) Command.POWER_DOWN.getCode(),
			(char) 0x00,
			(char) 0x00};
			return AudioEncoder.encode(cmd, 3000.0, false, retryCount, legacyFlag);
		} else {
			return EMPTY;
		}
	}

	/**
	 * Turns the trimmed hex payload into bytes and puts the command code and the length in front
	 * of them. For "00B0840008" the frame is 17 05 00 00 B0 84 00 08: five data bytes, with the
	 * length 5 sent as 05 00. A null payload throws NullPointerException, and an odd number of hex
	 * digits throws StringIndexOutOfBoundsException when the last pair is read.
	 */
	static byte[] buildSendDataCommand(Command what, String payload) {
		if (what == Command.SEND_DATA) {
			payload = payload.trim();
			char[] chars = new char[payload.length() / 2];
			for (int i = 0; i < payload.length(); i += 2) {
				// Each pair of hex digits becomes one char, high digit first: "B0" gives (11 << 4)
				// + 0 = 176.
				chars[i / 2] = (char) ((Character.digit(payload.charAt(i), 16) << 4) + Character.digit(payload.charAt(i + 1), 16));
			}
			// command code, then the payload length as two bytes, low byte first
			char[] cmd = new char[3 + chars.length];
			cmd[0] = (char) Command.SEND_DATA.getCode();
			cmd[1] = (char) (chars.length & 0xff);
			cmd[2] = (char) ((chars.length >> 8) & 0xff);
			System.arraycopy(chars, 0, cmd, 3, chars.length);

			return AudioEncoder.encode(cmd, 3000.0, false, retryCount, legacyFlag);
		} else {
			return EMPTY;
		}
	}
	
	/**
	 * Shared three-byte frame: the code, then the two parameters as given, each narrowed to a
	 * char.
	 */
	private static byte[] buildEmptyCommand(Command command, int safeVolume, int legacy) {
		char[] cmd = {
		(char) command.getCode(),
		(char) safeVolume,
		(char) legacy};
		return AudioEncoder.encode(cmd, 3000.0, false, retryCount, legacyFlag);
	}

}
