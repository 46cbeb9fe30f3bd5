/*
 * Checks IscBizException and its relatives: the cap on message length, the code and default error
 * code, message trimming, and data that may be set only once.
 */
package kd.ai.gai.flow.except;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IscBizExceptionTest {

	@Test
	void codeMessageAndData() {
		String longText = "x".repeat(9000);
		IscBizException e = new IscBizException(longText);
		// A 9000-character message is cut to at most 8000 characters and marked with an ellipsis.
		assertTrue(e.getMessage().length() <= 8000);
		assertTrue(e.getMessage().endsWith("…"));
		assertEquals("ISC_BIZ_EXCEPTION", e.getErrorCode().getCode());
		assertNull(e.getCode());
		IscBizException coded = new IscBizException("C1", " trimmed ", null);
		assertEquals("C1", coded.getCode());
		assertEquals("trimmed", coded.getMessage());
		coded.setData("d");
		assertEquals("d", coded.getData());
		assertThrows(UnsupportedOperationException.class, () -> coded.setData("again"));
		assertNull(new UneatableException(new RuntimeException("r")).getCode());
		assertEquals("r", new TaskCancelException("r").getMessage());

		AiEngineException a = new AiEngineException("line1\n" + longText);
		// Only the first line is kept, followed by " …".
		assertEquals("line1 …", a.getMessage());
		assertEquals("AI_ENGINE_EXCEPTION", a.getErrorCode().getCode());
		AiEngineException b = new AiEngineException("A1", "m", new IllegalStateException());
		assertEquals("A1", b.getCode());
		assertTrue(b.getCause() instanceof IllegalStateException);
		// Setting null does not count as setting data, so "d" is still accepted once.
		b.setData(null);
		b.setData("d");
		assertThrows(UnsupportedOperationException.class, () -> b.setData("again"));
	}
}
