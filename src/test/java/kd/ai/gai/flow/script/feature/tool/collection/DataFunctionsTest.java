/*
 * Every check runs a one-off script against the same map m. Values placed into m (desc, src, d)
 * therefore stay visible to later scripts, and variables a script assigns stay there too.
 */
package kd.ai.gai.flow.script.feature.tool.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptContext;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.core.NativeFunction;

/** addAll, sort, deepClone and parseLong, each called from a script. */
class DataFunctionsTest {

	static Object eval(String script, Map<String, Object> m) {
		return Script.compile(script).eval(m);
	}

	@Test
	void dataFunctions() {
		Map<String, Object> m = new HashMap<>();
		assertEquals(Arrays.asList(1, 2, 3), eval("l = [1]; addAll(l, [2, 3]); l", m));
		assertEquals(Map.of("a", 1, "b", 2), eval("addAll({a: 1}, {b: 2})", m));
		assertTrue(assertThrows(UnsupportedOperationException.class, () -> eval("addAll(null, [1])", m)).getMessage().contains("NULL"));
		System.setProperty("ISC_COLLECTION_MEMORY_LIMIT", "10");
		try {
			// With a limit of 10 and control enabled in the same script, growing the list trips
			// the limit. The property is cleared in finally so later tests run without it.
			assertTrue(assertThrows(IscBizException.class, () -> eval("__enableMemoryControl(); addAll([1], [2, 3])", m)).getMessage().contains("超过了上限"));
		} finally {
			System.clearProperty("ISC_COLLECTION_MEMORY_LIMIT");
		}

		m.put("desc", new NativeFunction() {
			public String name() { return "desc"; }
			// Compares the arguments in reverse, which gives descending order when passed to sort.
			public Object call(ScriptContext ctx, Object[] args) { return ((Comparable) args[1]).compareTo(args[0]); }
		});
		assertEquals(Arrays.asList(1, 2, 3), eval("sort([3, 1, 2])", m));
		// Given a comparator and toString, sort yields the numbers in descending order as strings.
		assertEquals(Arrays.asList("3", "2", "1"), eval("sort([3, 1, 2], desc, toString)", m));
		// A non-comparator function as the second argument fails with a message naming Long.
		assertTrue(assertThrows(UnsupportedOperationException.class, () -> eval("sort([3, 1], parseLong)", m)).getMessage().contains("Long"));

		Set<Object> set = new HashSet<>(List.of("s"));
		Map<String, Object> src = new HashMap<>(Map.of("a", Arrays.asList(1, new HashMap<>(Map.of("b", "x"))), "set", set));
		m.put("src", src);
		Map<?, ?> copy = (Map<?, ?>) eval("deepClone(src)", m);
		assertEquals(src, copy);
		assertNotSame(src.get("a"), copy.get("a"));
		assertNotSame(((List<?>) src.get("a")).get(1), ((List<?>) copy.get("a")).get(1));
		assertNotSame(set, copy.get("set"));
		// deepClone gives new lists, maps and sets equal to the originals, but leaf values such as
		// "x" are shared by reference.
		assertSame(((Map<?, ?>) ((List<?>) src.get("a")).get(1)).get("b"), ((Map<?, ?>) ((List<?>) copy.get("a")).get(1)).get("b"));
		assertTrue(assertThrows(UnsupportedOperationException.class, () -> eval("deepClone(parseLong)", m)).getMessage().contains("ParseLong"));

		m.put("d", new Date(1000));
		// parseLong trims spaces, truncates 3.9 to 3, reads a Date as epoch milliseconds (1000),
		// reads true as 1, accepts the Long.MIN_VALUE text and returns null for an empty string.
		assertEquals(Arrays.asList(12L, 3L, 1000L, 1L, Long.MIN_VALUE, null),
				eval("[parseLong(' 12 '), parseLong(3.9), parseLong(d), parseLong(true), parseLong('-9223372036854775808'), parseLong('')]", m));
		// Text beyond the long range throws IscBizException.
		assertTrue(assertThrows(IscBizException.class, () -> eval("parseLong('12345678901234567890')", m)).getMessage().contains("太大"));
	}
}
