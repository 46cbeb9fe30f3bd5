/*
 * Runs scripts against a map built from key/value pairs. It covers $$ template strings,
 * Json2XmlWithAttribute and the XmlObject it returns, ParseJson and getBytes2. Errors are checked
 * across the whole cause chain, because the expected message may sit on a wrapped cause.
 */
package kd.ai.gai.flow.script.feature.tool.string;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.data.BinaryString;

class TextTest {

	static Object run(String script, Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return Script.compile(script).eval(m);
	}

	/**
	 * Joins the message of each exception in the cause chain with '|', so contains finds a message
	 * at any depth. A null message appends "null".
	 */
	static String causes(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (; e != null; e = e.getCause()) sb.append(e.getMessage()).append('|');
		return sb.toString();
	}

	@Test
	void smartString() {
		assertEquals("Hello Bob!", run("$$ 'Hello #{name}!'", "name", "Bob"));
		// $$ applied to a variable uses its value as the template, and the list is rendered
		// through List.toString.
		assertEquals("3 items: [1, 2, 3]", run("$$ x", "x", "#{n} items: #{list}", "n", 3, "list", Arrays.asList(1, 2, 3)));
		// A variable whose value is not a string fails.
		Throwable e = assertThrows(RuntimeException.class, () -> run("$$ x", "x", 5));
		assertTrue(causes(e).contains("'x'的值不是字符串"), causes(e));
		assertEquals("yes", run("$$ '#{if:ok yes}#{else: no}'", "ok", true));
		assertEquals("no", run("$$ '#{if:ok yes}#{else: no}'", "ok", false));
		// for-each binds i to each element, giving "[1][2]". The outer i is still 7 afterwards, so
		// the loop variable does not replace it.
		assertEquals("[[1][2], 7]", run("s = $$ '#{for-each:l->i [#{i}]}'; [s, i]", "l", List.of(1, 2), "i", 7).toString());
	}

	@Test
	void json2XmlAndXmlObject() {
		// Keys starting with '-' become attributes, and a list becomes a comma-joined attribute or
		// repeated elements. '#text' becomes element text, and the null child n is left out.
		Object x = run("Json2XmlWithAttribute({a: {'-id': 1, '-tags': ['p', 'q'], b: [1, 2], c: {'#text': 'hi', '-k': 'v'}, n: null}})");
		assertEquals("<a id=\"1\" tags=\"p,q\"><b>1</b><b>2</b><c k=\"v\">hi</c></a>", x.toString());
		// Text from '#text' follows the child elements.
		assertEquals("<a><b>1</b>x</a>", run("Json2XmlWithAttribute({a: {b: 1, '#text': 'x'}})").toString());
		XmlObject o = (XmlObject) x;
		// #name is the element name and id an attribute. #text joins descendant text, "1" + "2" +
		// "hi" = "12hi", and to_text equals toString.
		assertEquals("[a, 1, 12hi, true]", run("[x.#name, x.id, x.#text, x.to_text == t]", "x", o, "t", x.toString()).toString());
		// The three children are b, b and c; #children:b keeps only those named b.
		assertEquals(3, ((List<?>) o.get("#children")).size());
		assertEquals(2, ((List<?>) o.get("#children:b")).size());
		XmlObject c = (XmlObject) ((List<?>) o.get("#children:c")).get(0);
		// These writes change the XmlObject in place. Assigning a map to x.d adds a child with
		// those attributes, and x('e', {z: 2}) appends child e and returns it so e.y can add an
		// attribute.
		run("c.#text = 'yo'; c.k = 'w'; x.d = {m: 1}; e = x('e', {z: 2}); e.y = 3", "x", o, "c", c);
		assertEquals("<a id=\"1\" tags=\"p,q\"><b>1</b><b>2</b><c k=\"w\">yo</c><d m=\"1\"/><e y=\"3\" z=\"2\"/></a>", o.toString());
		// pretty indents children by two spaces.
		assertTrue(o.pretty().contains("\n  <b>1</b>"));
		// The root map must have exactly one key.
		Throwable e = assertThrows(RuntimeException.class, () -> run("Json2XmlWithAttribute({a: 1, b: 2})"));
		assertTrue(causes(e).contains("必须有且仅有一个键值对"), causes(e));
	}

	@Test
	void parseJsonAndGetBytes2() {
		assertEquals(Arrays.asList(1, "x"), ((Map<?, ?>) run("ParseJson(s)", "s", "{\"a\": [1, \"x\"]}")).get("a"));
		// An empty string parses to null.
		assertNull(run("ParseJson('')"));
		// With no charset, getBytes2 gives the three UTF-8 bytes, and GBK gives two.
		assertArrayEquals(new byte[] {(byte) 0xe4, (byte) 0xb8, (byte) 0xad}, (byte[]) run("getBytes2('中')"));
		assertEquals(2, ((byte[]) run("getBytes2('中', 'GBK')")).length);
		byte[] raw = {1, 2};
		// A BinaryString yields its raw bytes unchanged; the charset argument is not applied to
		// them.
		assertArrayEquals(raw, (byte[]) run("getBytes2(b, 'GBK')", "b", new BinaryString(raw)));
		Throwable e = assertThrows(RuntimeException.class, () -> run("getBytes2('a', 'no-such')"));
		assertTrue(causes(e).contains("不支持字符集“no-such”"), causes(e));
	}
}
