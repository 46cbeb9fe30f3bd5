/*
 * Format.parse compiles a template whose #{...} snippets hold expressions, if/else and for-each,
 * and translate renders it against a Map, a Context or an array. The tests cover missing values,
 * iterating lists and primitive arrays, and property lookup through a Context. They also check a
 * single snippet's raw value and which malformed templates are refused at parse or at render time.
 */
package kd.ai.gai.flow.format;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.context.Context;

class FormatTest {

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		// Arguments alternate key and value; an odd count throws on the missing value.
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void translateOverMapContextAndArray() {
		// #{it.none} has no value and renders empty; an empty #{} is kept as literal text.
		Format f = Format.parse("Hi #{name}#{for-each:items->it [#{it.n}#{it.none}]}, #{if:vip VIP}#{else: plain} #{}", new HashMap<>());
		Map<String, Object> m = map("name", "Ann", "items", Arrays.asList(map("n", 1), map("n", 2)), "vip", false);
		assertEquals("Hi Ann[1][2], plain #{}", f.translate(m));
		// A non-boolean value such as "yes" takes the if branch where false took the else.
		m.put("vip", "yes");
		assertEquals("Hi Ann[1][2], VIP #{}", f.translate(m));
		// Without "->" the item keeps the list's name; a primitive array is iterated too.
		assertEquals("[1][2]", Format.parse("#{for-each:xs [#{xs}]}", new HashMap<>()).translate(map("xs", new int[] {1, 2})));

		// "." tests the property first: a Context whose get fails for unknown names gives no value.
		Context c = new Context() {
			public Object get(String p) { if (!"a".equals(p)) throw new IllegalStateException(p); return Arrays.asList("x", "y"); }
			public boolean set(String p, Object v) { return false; }
			public boolean contains(String p) { return "a".equals(p); }
		};
		// o.b renders empty because contains says no, so the throwing get is never asked for b.
		assertEquals("<x><y>", Format.parse("#{o.b}#{for-each:o.a->v <#{v}>}", new HashMap<>()).translate(map("o", c)));
		assertEquals("[x, y]", Format.parse("#{a}", new HashMap<>()).translate(c));

		// One snippet keeps its raw value; an array context names its items $0, $1 ...
		Format one = Format.parse("#{$0 + $1}", new HashMap<>());
		// A template that is one snippet gives 2 + 3 as the Integer 5 from translateValue and as
		// "5" from translate.
		assertEquals(5, one.translateValue(new kd.ai.gai.flow.script.LifeScriptContext(map("$0", 2, "$1", 3))));
		assertEquals("5", one.translate(new Object[] {2, 3}));
		// A null template renders as the empty string.
		assertEquals("", Format.parse(null, new HashMap<>()).translate(map()));
	}

	@Test
	void malformedTemplatesRefused() {
		// An unclosed #{ fails at parse; a bad expression inside fails in the script compiler with
		// IscBizException.
		assertThrows(IllegalArgumentException.class, () -> Format.parse("a #{b", new HashMap<>()));
		assertThrows(IscBizException.class, () -> Format.parse("#{a +}", new HashMap<>()));
		Format f = Format.parse("#{else: x}", new HashMap<>());
		// A lone else parses but fails only when rendered.
		assertThrows(UnsupportedOperationException.class, () -> f.translate(map()));
	}
}
