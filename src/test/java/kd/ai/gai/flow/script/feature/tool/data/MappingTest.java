/*
 * mapping {…} builds a callable lookup. A plain value is returned as is, a function value is
 * applied to the key ('7' through parseLong gives 7L), and default answers unknown keys. Without
 * default, an unknown key throws at run time naming the key, and a duplicate key fails at compile
 * time.
 */
package kd.ai.gai.flow.script.feature.tool.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.Script;

class MappingTest {

	@Test
	void keyRoutesToValue() {
		assertEquals(Arrays.asList(1, 7L, "other"), Script.compile("m = mapping {a: 1, '7': parseLong, default: 'other'}; [m('a'), m('7'), m('zz')]").eval(new HashMap<>()));
		IscBizException e = assertThrows(IscBizException.class, () -> Script.compile("m = mapping {a: 1}; m('b')").eval(new HashMap<>()));
		assertTrue(e.getMessage().contains("'b'的目标值未找到"));
		assertThrows(IscBizException.class, () -> Script.compile("mapping {a: 1, a: 2}"));
	}
}
