/*
 * StringUtil trims and cuts text with an ellipsis, reverses it and strips trailing characters. It
 * also turns exception chains into readable text and masks a value by hash while keeping its tail.
 */
package kd.ai.gai.flow.misc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.err.CommonError;

class StringUtilTest {

	@Test
	void trimAndReverse() {
		assertEquals("abc", StringUtil.trim(" abc ", 10));
		// Text longer than the limit is cut and ends in "…"; a newline ends the kept text early.
		assertEquals("abcdefg…", StringUtil.trim("abcdefghijk", 10));
		assertEquals("ab …", StringUtil.trim("ab\ncdefghijk", 10));
		assertNull(StringUtil.trim((Object) null, 5));
		assertEquals("cba", StringUtil.reverse("abc"));
		// Blank input gives the supplied default.
		assertEquals("d", StringUtil.trim("  ", "d"));
		assertEquals("a", StringUtil.rtrim("a//", '/'));
	}

	@Test
	void exceptionsToText() {
		// The NUL inside the cause's message comes out as a space in every rendering below.
		Exception e = CommonError.INPUT_READER_FAILURE.wrap(new IOException("disk\0full"));
		Exception outer = new RuntimeException("outer", e);
		// The outer message comes first, then each cause on a new "//" line.
		assertEquals("outer　\n// 原因: 数据读取失败，原因是：disk full", StringUtil.getCascadeMessage(outer));
		String text = StringUtil.toString(e);
		assertTrue(text.startsWith("数据读取失败，原因是：disk full"), text);
		assertTrue(text.contains("错误码：INPUT_READER_FAILURE@CommonError"), text);
		// The full text also carries the error code, the server id and the Java cause line.
		assertTrue(text.contains("/serverId:" + NetUtil.getServerId()), text);
		assertTrue(text.contains("Caused by: java.io.IOException: disk full"), text);
		// trim on the exception itself matches trim on its full text.
		assertEquals(StringUtil.trim(text, 60), StringUtil.trim((Object) e, 60));
		// With no message, the class name stands in.
		assertEquals("java.lang.IllegalStateException", StringUtil.getMessage(new IllegalStateException()));
	}

	@Test
	void hashMask() {
		String masked = StringUtil.hashMask("13812345678", 4);
		// The mask keeps the last 4 characters after "_", gives the same result for the same input
		// and differs when any earlier digit differs.
		assertTrue(masked.endsWith("_5678"));
		assertEquals(masked, StringUtil.hashMask("13812345678", 4));
		assertNotEquals(masked, StringUtil.hashMask("13912345678", 4));
		// Input no longer than the kept tail is returned unchanged.
		assertEquals("ab", StringUtil.hashMask("ab", 4));
	}
}
