package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for a transit card, shared by the Java reader stand-ins: the text file named by the
 * environment variable SJYKT_CARD, read afresh on every call. '#' starts a comment, "ATR hex"
 * gives the reset answer, and "command-hex response-hex" lines answer commands (the response ends
 * with its status word). An unknown command answers 6D00; no variable or no file means no reader.
 */
public final class CardFile {
	private CardFile() {
	}

	/** The answer to a command (or to "ATR"), in upper-case hex; null when no card is present. */
	public static String answer(String key) {
		String path = System.getenv("SJYKT_CARD");
		if (path == null) {
			return null;
		}
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			for (String line; (line = in.readLine()) != null;) {
				String[] words = line.trim().split("\\s+");
				if (!line.startsWith("#") && words.length >= 2 && words[0].equalsIgnoreCase(key)) {
					return words[1].toUpperCase();
				}
			}
			return "ATR".equals(key) ? "" : "6D00";
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] answer(byte[] command) {
		String resp = answer(hex(command));
		return resp == null ? null : bytes(resp);
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xff));
		}
		return sb.toString();
	}

	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
