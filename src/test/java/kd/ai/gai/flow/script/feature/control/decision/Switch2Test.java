/*
 * switch2 (true) runs only the first case whose condition is true: n = 3 picks 'mid' and skips the
 * later true case. A comma instead of a semicolon between cases fails at compile time.
 */
package kd.ai.gai.flow.script.feature.control.decision;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.Script;

class Switch2Test {

	@Test
	void firstTrueConditionRuns() {
		assertEquals("mid", Script.compile("n = 3; switch2 (true) { n > 5 : r = 'big'; n > 1 : r = 'mid'; true : r = 'small'; } r").eval(new HashMap<>()));
		IscBizException e = assertThrows(IscBizException.class, () -> Script.compile("switch2 (1) { 1 : 'a', 2 : 'b'; }"));
		assertTrue(e.getMessage().contains("必须用分号"));
	}
}
