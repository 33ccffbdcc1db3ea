/*
 * Process-wide static state kept in plain public fields: the current Activity and Handler, open
 * and capability flags, and two sets of byte codes, one for region (BEIJING 0 to UNKOWN 3) and one
 * for phone mode (NFC 2 to STB 5).
 */
package com.welrarix.apdu;

import android.app.Activity;
import android.os.Handler;

/**
 * 存放公共应用数据
 */
public class GlobalVar {
	public static Activity activity = null;
	public static Handler myHandler = null;
	public static final byte TY=0;
	public static final byte WD=1;
	public static Boolean backSign = false;
	public static boolean bOpen = false;
	public static byte[] resetResp = new byte[256];
	public static byte local = GlobalVar.UNKOWN;
	public static String pacNum = "";
	public static final byte BEIJING = 0;
	public static final byte HARBIN = 1;
	public static final byte CHONGQING = 2;
	public static final byte UNKOWN = 3;

	//手机终端支持模式
	public static final byte NFC = 2;
	public static final byte SIM = 4;
	public static final byte NO = 3;
	public static final byte STB = 5;
	/**
	 * devicename starts as UNKOWN, whose value 3 equals NO. CHONGQING and NFC both equal 2, so a
	 * code alone does not show which set it came from.
	 */
	public static int devicename = UNKOWN;
	public static boolean isSupportNfc = false;
	public static boolean isSupportSim = false;
	public static boolean isSupportAS = false;
	public static boolean isSupportSTB = false;
	public static boolean isNoCard = true;
}
