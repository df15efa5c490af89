package com.alvotro.utl;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtlTest {

	private final TimeZone saved = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(saved);
	}

	@Test
	public void timestampsFromFieldsAreUtcAndFromItemDatesLocal() {
		// UTC+2, and +3 in summer.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
		// Fields: UTC whatever the device zone, month from 0.
		assertEquals(0, Utl.getTimestampFrom(1970, 0, 1, 0, 0, 0));
		assertEquals(1714551300L, Utl.getTimestampFrom(2024, 4, 1, 8, 15, 0));
		// The added length carries over the day and the month.
		assertEquals(Utl.getTimestampFrom(2024, 5, 1, 0, 30, 30), Utl.getTimestampTo(2024, 4, 31, 23, 30, 0, 1, 0, 30));
		// Item dates are wall time of the device zone; anything but "yyyy-MM-dd HH:mm:ss" gives "".
		assertEquals(String.valueOf(86400 - 7200), Utl.getTimestampFromItemDate("1970-01-02 00:00:00"));
		assertEquals(String.valueOf(1714551300L - 3 * 3600), Utl.getTimestampFromItemDate("2024-05-01 08:15:00"));
		assertEquals("", Utl.getTimestampFromItemDate("2024-05-01T08:15:00"));
		assertEquals("", Utl.getTimestampFromItemDate("2024-5-1 08:15:00"));
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertEquals("86400", Utl.getTimestampFromItemDate("1970-01-02 00:00:00"));
	}

	@Test
	public void localTimeAddsZoneOffsetAndDaylightOfThatDate() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Helsinki"));
		// The comment's example: UTC+2 with one hour of daylight time moves 08:05:57 to 11:05:57,
		// written with two spaces.
		assertEquals("2012-09-13  11:05:57", Utl.convertToLocalTime("2012-09-13 08:05:57"));
		// In winter only the raw offset is added, and the date rolls over.
		assertEquals("2012-01-14  00:30:00", Utl.convertToLocalTime("2012-01-13 22:30:00"));
		assertEquals("", Utl.convertToLocalTime("2012-09-13  08:05:57"));
	}
}
