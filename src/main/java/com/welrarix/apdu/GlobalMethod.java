/*
 * Provides hex, byte and char conversions, parses 23-byte card records returned with a 9000 status
 * word into display strings, and splits or assembles the server's online recharge packets. Every
 * record parser first checks the response through wholeRecord and returns InvalidRecords for
 * anything malformed, so a caller can drop a bad record by comparing against that string. Amounts
 * are read as hex fen and formatted by ConvertFenToYuan.
 */
package com.welrarix.apdu;

import com.cylalix.tool.Tool;

/**
 * Conversions between hex text, bytes and chars, the parsers of the card's records, and the online
 * recharge packets exchanged with the server.
 * <p>
 * Server packet (apduSeq): apduNo entries, each index (1 byte), S (1 byte: 0 for a status word
 * only, 1 for data), L (1 byte) and the command (L bytes), all as hex text. The answer (getresp):
 * for each entry its index (1 byte), the response's length L in bytes (1 byte) and the response
 * (data and status word), as hex text, concatenated.
 */
public class GlobalMethod {

	private static final String INVALID = "InvalidRecords";

	/** Length in hex characters of a 23-byte record followed by its status word. */
	private static final int RECORD_HEX = 23 * 2 + 4;

	public static byte[] hex2byte(byte[] asciiHex) {
		return Tool.str2bytes(new String(asciiHex));
	}

	public static byte[] hexStringToByte(String hex) {
		return Tool.str2bytes(hex);
	}

	/**
	 * Hex of the first len bytes of b; a len larger than b.length throws.
	 */
	public static String byte2hex(byte[] b, int len) {
		byte[] part = new byte[len];
		System.arraycopy(b, 0, part, 0, len);
		return Bytes2HexString(part);
	}

	public static String Bytes2HexString(byte[] b) {
		return Tool.toHex(b).toUpperCase();
	}

	/**
	 * Two hex characters per char, and a trailing odd character is ignored, so "1A2" gives the
	 * single char 0x1A.
	 */
	public static char[] stringToChar(String hex) {
		char[] chars = new char[hex.length() / 2];
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return chars;
	}

	public static void SetCharArray(char[] array, char value, int n) {
		for (int i = 0; i < n; i++) {
			array[i] = value;
		}
	}

	/**
	 * Each char is masked to its low byte, so values above 0xFF lose their high bits.
	 */
	public static String toHexString(char[] chars) {
		StringBuilder sb = new StringBuilder();
		for (char c : chars) {
			sb.append(String.format("%02X", c & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Fen to yuan with two decimals and the sign in front: -1234 gives "-12.34" and 5 gives
	 * "0.05".
	 */
	public static String ConvertFenToYuan(long fen) {
		long abs = Math.abs(fen);
		return (fen < 0 ? "-" : "") + abs / 100 + "." + String.format("%02d", abs % 100);
	}

	/** The record's hex without its status word, or null unless it is whole and ends in 9000. */
	private static String wholeRecord(String resp) {
		// Accepts exactly 50 hex characters ending in 9000; a 22-byte record, or another status
		// word such as 6A83, yields null.
		if (resp == null || resp.length() != RECORD_HEX || !resp.endsWith("9000")) {
			return null;
		}
		return resp.substring(0, RECORD_HEX - 4);
	}

	private static long fen(String hex) {
		return Long.parseLong(hex, 16);
	}

	/**
	 * PBOC e-purse transaction log: bytes 0-1 serial, 2-4 overdraft limit, 5-8 amount, 9 type, 10-15
	 * terminal, 16-19 date yyyymmdd and 20-22 time hhmmss, both BCD.
	 */
	private static String logRecord(String resp, boolean load) {
		String rec = wholeRecord(resp);
		if (rec == null) {
			return INVALID;
		}
		// Offsets are counted in hex characters, twice the byte offsets: type at byte 9, amount at
		// bytes 5-8, date at 16-19 and time at 20-22.
		String type = rec.substring(18, 20);
		String amount = ConvertFenToYuan(fen(rec.substring(10, 18)));
		String d = rec.substring(32, 40);
		String t = rec.substring(40, 46);
		// A load (type 02) keeps only the date. For
		// 0001000000000007D002112233445566202402100800009000 the amount 7D0 is 2000 fen, giving
		// "2024年02月10日,20.00".
		if (load && type.equals("02")) {
			return d.substring(0, 4) + "年" + d.substring(4, 6) + "月" + d.substring(6, 8) + "日," + amount;
		}
		// Types 05, 06 and 09 count as payments.
		// 00020000000000009605112233445566202402100800009000 gives "2024-02-10 08:00:00,1.50"
		// because 0x96 is 150 fen. Any other type gives InvalidRecords.
		if (!load && (type.equals("05") || type.equals("06") || type.equals("09"))) {
			return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8) + " "
					+ t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6) + "," + amount;
		}
		return INVALID;
	}

	public static String getPaymentDateBeijing(String resp) {
		return logRecord(resp, false);
	}

	public static String getPaymentDateHarbin(String resp) {
		return logRecord(resp, false);
	}

	public static String getPaymentDateChongqing(String resp) {
		return logRecord(resp, false);
	}

	public static String getRechangeDateHarbin(String resp) {
		return logRecord(resp, true);
	}

	public static String getRechangeDateChongqing(String resp) {
		return logRecord(resp, true);
	}

	/**
	 * Beijing load file: bytes 0-2 date yymmdd in BCD, 3-6 balance before, 7-10 balance after, 11-14
	 * amount, all in fen.
	 */
	public static String getRechangeDateBeijing(String resp) {
		String rec = wholeRecord(resp);
		if (rec == null) {
			return INVALID;
		}
		// The two-digit year gets "20" in front, so an all-zero record gives
		// "2000年00月00日,0.00,0.00,0.00".
		return "20" + rec.substring(0, 2) + "年" + rec.substring(2, 4) + "月" + rec.substring(4, 6) + "日,"
				+ ConvertFenToYuan(fen(rec.substring(6, 14))) + ","
				+ ConvertFenToYuan(fen(rec.substring(14, 22))) + ","
				+ ConvertFenToYuan(fen(rec.substring(22, 30)));
	}

	/**
	 * Reads apduNo entries one after another, each starting where the last ended. "010105"
	 * followed by "00B0840008" gives index 1, S 1, length "05" and a 10-character command. Input
	 * shorter than its lengths claim throws StringIndexOutOfBoundsException.
	 */
	public static APDUSTLV[] getapdu(String apduSeq, int apduNo) {
		APDUSTLV[] apdus = new APDUSTLV[apduNo];
		int pos = 0;
		for (int i = 0; i < apduNo; i++) {
			apdus[i] = new APDUSTLV();
			apdus[i].setIndex(Integer.parseInt(apduSeq.substring(pos, pos + 2), 16));
			apdus[i].setApduS(Integer.parseInt(apduSeq.substring(pos + 2, pos + 4), 16));
			String len = apduSeq.substring(pos + 4, pos + 6);
			int end = pos + 6 + 2 * Integer.parseInt(len, 16);
			apdus[i].setApduLen(len);
			apdus[i].setApdu(apduSeq.substring(pos + 6, end));
			apdus[i].setApduNum(apduNo);
			pos = end;
		}
		return apdus;
	}

	public static String getresp(APDUSTLV[] apdus) {
		StringBuilder sb = new StringBuilder();
		for (APDUSTLV apdu : apdus) {
			// A null response is sent with length 0, so index 1 gives "0100". The 10-byte response
			// 10000123456789019000 gives "010A" followed by the response itself.
			String resp = apdu.getResp() == null ? "" : apdu.getResp();
			sb.append(String.format("%02X%02X", apdu.getIndex(), resp.length() / 2)).append(resp);
		}
		return sb.toString();
	}
}
