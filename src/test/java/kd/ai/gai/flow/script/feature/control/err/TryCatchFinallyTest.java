/*
 * try/catch/finally is an expression whose value comes from the try block, or from the catch block
 * when it runs. The catch variable receives the Java exception itself; calling an unknown function
 * gives UnsupportedOperationException. finally runs either way, and compile rejects a try with no
 * catch or finally, or a catch placed after finally.
 */
package kd.ai.gai.flow.script.feature.control.err;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.Script;

class TryCatchFinallyTest {

	@Test
	void tryCatchFinally() {
		Map<String, Object> m = new HashMap<>();
		// log is 't' when the call fails, and finally appends 'f'. The 'no' after the failing call
		// is never reached.
		assertEquals("caught", Script.compile("r = try { log = 't'; undefinedFn(); 'no' } catch (e) { err = e; 'caught' } finally { log = log + 'f' }; r").eval(m));
		assertTrue(m.get("err") instanceof UnsupportedOperationException);
		assertEquals("tf", m.get("log"));
		// only finally: the value is the try block's; an uncaught error still runs finally
		assertEquals(5, Script.compile("try { 5 } finally { g = 2 }").eval(m));
		assertThrows(UnsupportedOperationException.class, () -> Script.compile("try { undefinedFn() } finally { h = 3 }").eval(m));
		// h is 3 even though the error propagated, so finally ran first.
		assertEquals(3, m.get("h"));

		assertTrue(assertThrows(IscBizException.class, () -> Script.compile("try { 1 }")).getMessage().contains("try没有对应的catch或finally"));
		assertTrue(assertThrows(IscBizException.class, () -> Script.compile("try { 1 } finally { 2 } catch (e) { 3 }")).getMessage().contains("catch不在try之后"));
	}
}
