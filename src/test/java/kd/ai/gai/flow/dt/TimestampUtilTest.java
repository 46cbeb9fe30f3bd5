/*
 * Checks that TimestampUtil.parse accepts date, time, compact and zoned forms with fractional
 * seconds, and that format keeps nanosecond digits beyond the pattern's three.
 */
package kd.ai.gai.flow.dt;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

class TimestampUtilTest {

	/**
	 * Epoch milliseconds of an ISO date-time with an offset, so zoned parses can be compared as
	 * instants.
	 */
	private static long at(String isoOffset) {
		return OffsetDateTime.parse(isoOffset).toInstant().toEpochMilli();
	}

	@Test
	void parseForms() throws Exception {
		assertEquals(Timestamp.valueOf(LocalDateTime.of(2020, 6, 3, 0, 0)), TimestampUtil.parse("2020-06-03"));
		// Slashes and an unpadded month and day are accepted.
		assertEquals(Timestamp.valueOf(LocalDateTime.of(2020, 6, 3, 12, 4, 3)), TimestampUtil.parse("2020/6/3 12:04:03"));
		assertEquals(Timestamp.valueOf(LocalDateTime.of(2020, 6, 3, 12, 4)), TimestampUtil.parse("20200603T1204"));
		Timestamp nanos = TimestampUtil.parse("2020-06-03T12:04:03.123456789");
		assertEquals(123456789, nanos.getNanos());
		// A fraction of ".5" is half a second, that is 500000000 nanos.
		assertEquals(500000000, TimestampUtil.parse("12:04:03.5").getNanos());
		assertEquals(TimestampUtil.parse("12:04:03"), TimestampUtil.parse("120403")); // bare digits: a time of day
		assertEquals(TimestampUtil.parse("12:04"), TimestampUtil.parse("1204"));
		assertEquals(at("2020-06-03T12:04:03Z"), TimestampUtil.parse("2020-06-03T12:04:03Z").getTime());
		// An offset written as "+08" or "+0800" is read as +08:00, giving the same instant.
		assertEquals(at("2020-06-03T12:04:03+08:00"), TimestampUtil.parse("2020-06-03T12:04:03+08").getTime());
		assertEquals(at("2020-06-03T12:04:03+08:00"), TimestampUtil.parse("2020-06-03 12:04:03 +0800").getTime());
		Timestamp zoned = TimestampUtil.parse("2020-06-03T12:04:03.5+08:00");
		assertEquals(at("2020-06-03T12:04:03.5+08:00"), zoned.getTime());
		assertThrows(IllegalArgumentException.class, () -> TimestampUtil.parse("2020-06-03T"));
		// A trailing T with nothing after it is refused, as is a fraction that follows minutes
		// only.
		assertThrows(IllegalArgumentException.class, () -> TimestampUtil.parse("12:04.5"));
	}

	@Test
	void formatKeepsNanos() throws Exception {
		Timestamp ts = TimestampUtil.parse("2020-06-03 12:04:03.1234567");
		// When there are more than three fractional digits, all of them are printed even though
		// the pattern asks for SSS; with exactly three, the output matches the pattern.
		assertEquals("2020-06-03 12:04:03.1234567", TimestampUtil.format(ts, "yyyy-MM-dd HH:mm:ss.SSS"));
		assertEquals("2020-06-03 12:04:03.123", TimestampUtil.format(TimestampUtil.parse("2020-06-03 12:04:03.123"), "yyyy-MM-dd HH:mm:ss.SSS"));
	}
}
