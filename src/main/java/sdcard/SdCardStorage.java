/*
 * Drives a card through native SD-card calls behind the CardAdapter interface. open picks a path
 * (one queued by setSdPath, one read from a file, or one found by findSdCardPath probing candidate
 * directories through tryPath) and passes it to initSDCard. transmit frames an APDU with a "14"
 * header and length, exchanges it through interactSDCardWithMMCHeader and unwraps the reply. The
 * status-word reads use the same exchange. setPowered discards a queued path.
 */
package sdcard;

import android.os.Environment;

import com.syvolio.jni.SDCardJNI;
import com.cylalix.adapter.CardAdapter;
import com.cylalix.tool.Tool;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class SdCardStorage extends CardAdapter{
	private SDCardJNI sdCardJni = new SDCardJNI(); 
	private String path = "/mnt/sdcard/TyTmpfile.dat";
	private final String tempFileName = File.separator + "ZFtempfile.dat";
	/**
	 * Set by setSdPath, used once by the next open, and cleared by setPowered.
	 */
	private boolean hasPendingData = false;
	private String pendingData = "";

	/**
	 * A candidate passes only if it exists, initSDCard on it plus tempFileName returns 0, and
	 * getStatusWord contains "9000" while storage is mounted.
	 */
	private boolean tryPath(String path, int type) {
		boolean flag = false;
		File file = new File(path);
		if (file.exists()) {
				String tmpTempFileName = path + tempFileName;
				int result = sdCardJni.initSDCard(tmpTempFileName);
				if (result == 0) {
					String status = getStatusWord();
					if ((status != "") && status.contains("9000") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File tempFile = Environment.getExternalStorageDirectory();
						tempFile = new File("");
						if (!tempFile.exists()) {
							try {
								tempFile.createNewFile();
								BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
								writer.write(tmpTempFileName);
								writer.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(file.exists()){
							file.delete();
						}
						
						flag =  true;
					} else {
						if (file.exists()) {
							file.delete();
						}
						File tempFile = new File("");
						if (tempFile.exists()) {
							tempFile.delete();
						}
					}
				}
		}
		return flag;
	}

	private static boolean deleteTempFile() {
		File tmpFile = new File("");
		if (tmpFile.exists())
			return tmpFile.delete();
		return true;
	}

	private String findSdCardPath() {
		String path = "";
		// Each suffix is tried twice: appended to the external storage directory, then on its own.
		String parrents[] = {"", File.separator + "ext_sdcard", 
				File.separator + "external_sd", File.separator + "extsd", 
				File.separator + "sdcard-ext"};
		if ((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			for (String parrent : parrents) {
				path = sdDir.toString() + parrent;
				if (tryPath(path, 0)) {
					return path;
				}
				path = parrent;
				if (tryPath(path, 0)) {
					return path;
				}
			}

			if (sdDir.exists()) {
				File dirs[] = sdDir.listFiles();
				for (int i = 0; i < dirs.length; i++) {
					String dirPath = dirs[i].toString().toLowerCase();

					if (dirPath.indexOf("") != dirPath.lastIndexOf("")) {
						if (tryPath(dirs[i].toString(), 0)) {
							return dirs[i].toString();
						}

					}
				}
			}

			// If every probe fails, path still holds the last bare suffix, File.separator +
			// "sdcard-ext", not an empty string.
			return path;
		} else {
			// When storage is not mounted, no probe runs and "" is returned.
			return path;
		}
	}

	@Override
	public String readAtr() {
		String retAtr = "";
		byte apduin[] = Tool.str2bytes("");
		byte apduout[] = new byte[800];
		byte reaLen[] = new byte[8];
		int result = sdCardJni.interactSDCardWithMMCHeader(apduin, (short) apduin.length, apduout, reaLen);
		if (result != 0) {
			retAtr = "";
		} else {
			String strout = Tool.toHex(apduout);
			// Length comes from the first two bytes: {32, 1} gives 32 + 16 = 48, so the substring
			// covers characters 10 to 96. Bytes above 127 are negative in Java and shrink the sum.
			int respLen = reaLen[0] + reaLen[1] * 16;
			retAtr = strout.substring(10, respLen * 2);
		}
		return retAtr;
	}

	@Override
	public String setSdPath(String sdPath) {
		this.pendingData = sdPath;
		this.pendingData += tempFileName;
		this.hasPendingData = true;
		return sdPath;
	}

	@Override
	public String setPowered(boolean on) {
		this.hasPendingData = false;
		this.pendingData = "";
		return "";
	}

	@Override
	public String transmit(byte[] apdu) {
		String respApdu = "-1";
		try {
			String strApdu = Tool.toHex(apdu);
			int len = strApdu.length();
			// Fewer than two characters means an empty APDU, which yields "-1" without a native
			// call.
			if (len < 2){
				respApdu = "-1";
			} else {

				StringBuffer sbuf = new StringBuffer();
				// The frame is "14", then the APDU byte count (len / 2, so a 5-byte APDU gives 5)
				// passed to Int2HexStr with 8, then the APDU itself.
				sbuf.append("14");
				sbuf.append(Tool.Int2HexStr((len / 2), 8));
				sbuf.append(strApdu);

				byte apduin[] = Tool.str2bytes(sbuf.toString());
				byte apduout[] = new byte[800];
				byte reaLen[] = new byte[2];
				int result = sdCardJni.interactSDCardWithMMCHeader(
						apduin, (short) apduin.length, apduout, reaLen);

				if (result != 0) {
					throw new Exception("interactSDCardWithMMCHeader error:" + result);
				} else {
					String strout = Tool.toHex(apduout);
					
					byte buf[] = new byte[4];
					// Reply layout: byte 0 is skipped, bytes 1 to 4 go to byteToInt as the payload
					// length, and the payload starts at offset 5. A length over 795 makes
					// arraycopy throw.
					System.arraycopy(apduout, 1, buf, 0, 4);
					int recvlen = Tool.byteToInt(buf, 0, 3);

					byte outdata[] = new byte[recvlen];
					System.arraycopy(apduout, 5, outdata, 0, recvlen);
					respApdu = Tool.toHex(outdata);
				}
			}
		} catch (Throwable t) {
			// Any throwable, including the checked Exception above, leaves unchanged and
			// undeclared.
			throw rethrow(t);
		}
		return respApdu;
	}

	@Override
	public String getSdPath() {
		return this.path;
	}

	@Override
	public String getStatusWord() {
		String retVal = "";
		byte apduin[] = Tool.str2bytes("");
		byte apduout[] = new byte[800];
		byte reaLen[] = new byte[8];
		int result = sdCardJni.interactSDCardWithMMCHeader(apduin, (short) apduin.length, apduout, reaLen);
		if (result != 0) {
			// A failed exchange or a reply without "9000" deletes the temp file.
			deleteTempFile();
			retVal = "";
		} else {
			String strout = Tool.toHex(apduout);
			int respLen = reaLen[0] + reaLen[1] * 16;

			retVal = strout.substring(10, respLen * 2);
			if (!retVal.contains("9000")) {
				deleteTempFile();
			}
		}
		return retVal;
	}

	@Override
	public String getSecondStatusWord() {
		// Unlike readAtr and getStatusWord, failure here returns null, not "".
		String retAtr = null;
		byte apduin[] = Tool.str2bytes("");
		byte apduout[] = new byte[800];
		byte reaLen[] = new byte[8];
		int result = sdCardJni.interactSDCardWithMMCHeader(apduin, (short) apduin.length, apduout, reaLen);
		if (result != 0) {
			retAtr = null;
		} else {
			String strout = Tool.toHex(apduout);
			int respLen = reaLen[0] + reaLen[1] * 16;
			retAtr = strout.substring(10, respLen * 2);
		}
		return retAtr;
	}

	@Override
	public int open() throws IOException {
		int returnVal = -1;
		// The queued path already ends with tempFileName, because setSdPath appended it.
		if (this.hasPendingData) {
			this.path = this.pendingData;
			int result = sdCardJni.initSDCard(this.path);
			if (result == 0) {
				returnVal = 0;
			}
		} else {
			File file = new File("");
			if (file.exists()) {
				FileInputStream is = new FileInputStream("");
				StringBuffer buffer = new StringBuffer();
				// Each byte read becomes one char, so the file contents become the path as stored.
				while (true) {
					int value = is.read();
					if (value == -1) {
						break;
					}
					buffer.append((char) value);
				}
				is.close();
				this.path = (buffer.toString());
			} else {
				this.path = findSdCardPath();
				this.path += tempFileName;
			}
			// An empty path falls back to tempFileName under "/mnt/sdcard".
			if (this.path.equals(""))
				this.path = "/mnt/sdcard" + tempFileName;
			int result = sdCardJni.initSDCard(this.path);
			if (result == 0) {
				returnVal = 0;
			}
		}
		// 0 when initSDCard succeeds, otherwise -1.
		return returnVal;
	}

	@Override
	public int getStatus() {
		// Returns the shutdownSDCard result, so each call also shuts the card down.
		return sdCardJni.shutdownSDCard();
	}

	// Rethrows the throwable unchanged, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown. The RuntimeException
		// return type lets callers write "throw rethrow(t)".
		throw (T) thrown;
	}

}
