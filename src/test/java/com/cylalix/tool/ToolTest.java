/*
 * Checks three things: the hour in Tool's timestamp against the default time zone, the UCS-2
 * encode and decode round trip, and how digit pairs are packed into chars.
 */
package com.cylalix.tool;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class ToolTest {
	/**
	 * Saved so restoreZone can undo the default zone that a test sets.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void anAfternoonTimestampHasItsHourOfTheDay() {
		// A zone in which it is now 15 o'clock or a little later.
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Hours to add to UTC to reach 15 o'clock. At 10 UTC this is 5, giving GMT+5; at 20 UTC it
		// is 19, which is over 12, so GMT-5 is used instead.
		int offset = (15 - hour + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(offset > 12 ? "GMT-" + (24 - offset) : "GMT+" + offset));
		String stamp = Tool.getDateTimeString2();
		// The timestamp must carry the current local hour at characters 8 and 9.
		assertEquals(new SimpleDateFormat("HH").format(Calendar.getInstance().getTime()), stamp.substring(8, 10));
	}

	@Test
	public void latinOneTextIsTaggedAndComesBackWhole() {
		assertEquals("café", Tool.ucs2Decode(Tool.ucs2Encode("café")));
		assertEquals("cafe", Tool.ucs2Decode(Tool.ucs2Encode("cafe")));
	}

	@Test
	public void packedDigitsKeepEveryByte() {
		// Each digit pair becomes one char with its second digit in the high half, so "18" gives
		// 0x81.
		assertEquals("\u0081\u0092", Tool.halfByteEncode("1829"));
	}
}
