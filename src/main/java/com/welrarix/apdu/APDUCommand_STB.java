/*
 * Passes every interface call straight to a ReaderApi created in the constructor and returns its
 * results unchanged, so all card handling lives in that library.
 */
package com.welrarix.apdu;

import thtf.hid.ReaderApi;

public class APDUCommand_STB implements IAPDUCommand {
	ReaderApi readapi;
	public APDUCommand_STB()
	{
		readapi = new ReaderApi();
	}
	@Override
	public boolean OpenCard() {
		return readapi.OpenCard();
	}
	@Override
	public boolean Excute(APDUSTLV apdu) {
		return readapi.Excute(apdu);
	}
	@Override
	public boolean CloseCard() {
		return readapi.CloseCard();
	}
	@Override
	public String GetVersion() {
		return readapi.GetVersion();
	}

}
