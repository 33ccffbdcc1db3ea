/*
 * Card channel contract: open, execute one APDUSTLV, close, and report a version string.
 */
package com.welrarix.apdu;

public interface IAPDUCommand {

	public abstract boolean OpenCard();

	public abstract boolean Excute(APDUSTLV apdu);

	public abstract boolean CloseCard();

	public abstract String GetVersion();

}
