package com.welrarix.SJYKT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarix.apdu.APDUCommand_WD;
import com.welrarix.apdu.APDUService;
import com.welrarix.apdu.GlobalVar;

import org.junit.Test;

public class StartTest extends AppCase {

	@Test
	public void startFindsTheWdReaderAndTheBeijingCard() throws Exception {
		insertCard("beijing");
		start();
		assertTrue(APDUService.apduCommand instanceof APDUCommand_WD);
		assertEquals(GlobalVar.WD, GlobalVar.devicename);
		assertEquals(GlobalVar.BEIJING, GlobalVar.local);
		assertEquals("WD", ActivityMain.drive);
		assertEquals(activity.getString(R.string.bj_Mainurl1), loadedUrl());
	}

	@Test
	public void startWithoutACardOpensTheDefaultMainPage() throws Exception {
		start();
		assertEquals(false, GlobalVar.isNoCard);
		assertEquals("NO", ActivityMain.drive);
		String url = loadedUrl();
		assertTrue(url, url.startsWith(activity.getString(R.string.default_urlb) + activity.getString(R.string.Mainurl2)));
	}
}
