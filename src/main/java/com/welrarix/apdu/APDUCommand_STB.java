package com.welrarix.apdu;

import thtf.hid.ReaderApi;

/**
 * Passes each call straight to ReaderApi, which holds the card state, and returns its results
 * unchanged.
 */
public class APDUCommand_STB implements IAPDUCommand {
	ReaderApi readapi;
	public APDUCommand_STB()
	{
		readapi = new ReaderApi();
	}
	@Override
	public boolean OpenCard() {
		boolean res = readapi.OpenCard();
		return res;
	}
	@Override
	public boolean Excute(APDUSTLV apdu) {
		boolean res = readapi.Excute(apdu);
		return res;
	}
	@Override
	public boolean CloseCard() {
		boolean res = readapi.CloseCard();
		return res;
	}
	@Override
	public String GetVersion() {
		String res = readapi.GetVersion();
		return res;
	}

}
