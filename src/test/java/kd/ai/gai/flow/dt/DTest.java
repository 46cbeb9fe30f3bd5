/*
 * Checks the D conversion helpers for numbers, text, booleans and timestamps, along with exception
 * wrapping, exception classification and asList. Each test feeds edge inputs such as blanks,
 * booleans and formatted strings, and pins the exact result or exception.
 */
package kd.ai.gai.flow.dt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;

class DTest {

	@Test
	void numbers() {
		// An empty string reads as zero rather than as an error.
		assertEquals(0, D.d(""));
		assertEquals(1.5, D.d("1.5"));
		assertThrows(IllegalArgumentException.class, () -> D.d(true));
		// The string is trimmed and its fraction dropped, so " 3.7 " gives 3, whereas D.i refuses
		// "3.7" below.
		assertEquals(3, D.l(" 3.7 "));
		assertEquals(1, D.l(true));
		assertEquals(5L, D.l(new Date(5)));
		assertEquals(1, D.i("TRUE"));
		assertThrows(NumberFormatException.class, () -> D.i("3.7"));
		// Grouping commas are removed, and a lone "-" reads as zero.
		assertEquals(new BigDecimal("1234.5"), D.n("1,234.5"));
		assertEquals(BigDecimal.ZERO, D.n("-"));
		assertEquals(BigDecimal.ONE, D.n(true));
	}

	@Test
	void textAndBoolean() {
		// The decimal is written in plain form, so 1E+3 becomes "1000".
		assertEquals("1000", D.s(new BigDecimal("1E+3")));
		assertNull(D.s("  "));
		assertEquals("x", D.s(null, "x"));
		assertTrue(D.x("同意"));
		assertTrue(D.x(new byte[] { 1 }));
		assertFalse(D.x(" off "));
		assertFalse(D.x(0.5));
		// A byte array longer than one byte is refused, and its hex form appears in the message.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> D.x(new byte[] { 1, 2 }));
		assertTrue(e.getMessage().contains("0102"), e.getMessage());
		assertThrows(IscBizException.class, () -> D.x("maybe"));
	}

	@Test
	void timestamps() {
		assertEquals(new Timestamp(1000), D.t(1000L));
		assertEquals(new Timestamp(1000), D.t("1000"));
		// A number with a fraction is read as a day count, so the .5 part lands on 12:00 of the
		// day.
		assertEquals(D.t("1899-12-31 12:00").getTime(), D.t(1.5).getTime());
		assertEquals("2020-06-03 12:04:03", D.format(D.t("2020/6/3 12:04:03"), "yyyy-MM-dd HH:mm:ss"));
		assertNull(D.t(" "));
		assertEquals("", D.format(null, "yyyy"));
		assertEquals("yyyy-MM-dd'T'HH:mm", D.getDateFormat("2020-06-03T12:04"));
		assertEquals("yyyy/MM/dd HH:mm:ss.SSS", D.getDateFormat("2020/06/03 12:04:03.5"));
		assertEquals("HH:mm", D.getDateFormat("12:04"));
		assertThrows(IscBizException.class, () -> D.getDateFormat("2020 12"));
		assertThrows(IllegalArgumentException.class, () -> D.t("2020-06-03 x"));
	}

	@Test
	void errors() {
		IOException io = new IOException("disk");
		// A checked exception is wrapped in IscBizException that keeps its message and cause; a
		// runtime exception is returned as is, an Error is thrown, and D.e2 returns even a checked
		// exception unchanged.
		RuntimeException r = D.e(io);
		assertTrue(r instanceof IscBizException && r.getCause() == io && r.getMessage().equals("disk"));
		IllegalStateException ise = new IllegalStateException();
		assertSame(ise, D.e(ise));
		assertSame(io, D.e2(io));
		assertThrows(StackOverflowError.class, () -> D.e(new StackOverflowError()));
		Exception timeout = new RuntimeException("wrapped", new IOException("Read timeout"));
		// A timeout found in the cause chain makes the exception fatal, even though it is not an
		// error.
		assertTrue(D.isFatal(timeout));
		assertFalse(D.isError(timeout));
		assertTrue(D.isError(new OutOfMemoryError()));
		assertFalse(D.isFatal(null));
	}

	@Test
	void asList() {
		assertEquals(List.of(), D.asList());
		assertEquals(List.of("a"), D.asList("a"));
		assertEquals(List.of("a", "b"), D.asList("a", "b"));
		assertThrows(NullPointerException.class, () -> D.asList((Object[]) null));
	}
}
