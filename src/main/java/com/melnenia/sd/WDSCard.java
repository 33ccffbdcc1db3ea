package com.melnenia.sd;

/**
 * Native bindings. Open modes (0x00, 0x01) and card types (0x02, 0x04) are separate groups; the
 * password flags 0x01, 0x08 and 0x10 are distinct bits, and WD_SDPASS shares its value with
 * WD_EXCLUSIVE_OPEN.
 */
public class WDSCard {
	/** 共享方式 */
	public static final int WD_SHARE_OPEN = 0x00;
	/** 独享方式 */
	public static final int WD_EXCLUSIVE_OPEN = 0x01;

	// 卡类型标定
	/** 可读写SD卡 */
	public static final int WD_SDKEY = 0x02;
	/** 可读SD卡 */
	public static final int WD_SDKPASS = 0x04;
	
	//以下密码为权限控制的密码
	/** SD卡授权密码 */
	public static final int WD_SDPASS = 0x01;
	/** User区授权密码 */
	public static final int WD_URPASS = 0x08;
	/** SIM区授权密码 */
	public static final int WD_SIMPASS = 0x10;

	static {
		// Runs once when the class loads; if the library is missing, UnsatisfiedLinkError is
		// thrown and no method here can be used.
		System.loadLibrary("WDSCard"); // load native library
	}

	/**
	 * 枚举安全卡列表
	 * 
	 * @param cmdType 枚举命令代码
	 * @param nameList
	 */
	public native int enumSCard(int cmdType, String[] nameList);

	/**
	 * 
	 * @param nCardIdx
	 * 
	 * @param pszCardName
	 *            读卡器名称
	 * @param openMode
	 *            WD_SHARE_OPEN  WD_EXCLUSIVE_OPEN
	 */
	public native int openSCard(int nCardIdx, String pszCardName, int openMode);

	public native int closeSCard(int hICCard);

	public native String getVer(int iVerType);

	/**
	 * APDU透传
	 * 
	 * @param hDevice
	 * @param lpCmdBuf
	 * @param dwCmdLen
	 * @param lpRspBuf
	 * @param dwRspLenBuf
	 * @param nDelayms
	 */
	public native int transmitAPDU(int hDevice, byte[] lpCmdBuf, int dwCmdLen, byte[] lpRspBuf, int[] dwRspLenBuf, int nDelayms);

	/**
	 * 复位安全卡
	 * @param hDevice
	 * @param lpRstBuf
	 */
	public native int resetSCard(int hDevice, byte[] lpRstBuf);
}
