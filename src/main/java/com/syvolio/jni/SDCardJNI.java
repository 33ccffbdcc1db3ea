/*
 * Loads the native SDCard library during class initialization and declares three native methods
 * for SD card access.
 */
package com.syvolio.jni;

public class SDCardJNI {

	static {
		System.loadLibrary("SDCard");
		new SingletonXorDecoder();
		new XorDecoderFinal();
		new XorDecoderSecond();
	}

	public native int  initSDCard(String msg);

	public native int interactSDCardWithMMCHeader(byte[] b,short size, byte[] dataToReceive, byte[] md5data);
	
	public native int shutdownSDCard();
}
