/*
 * Runs the script engine end to end: each test compiles a script with Script.compile and evaluates
 * it against a Map, a custom Context, an Object array or a LifeScriptContext, then checks the
 * returned value and what the script wrote back into that holder. The tests also cover JSON
 * parsing, grammar and runtime error reporting with script line numbers, timeouts, turning a
 * compiled expression into a setter, constant names, built-in names, memory control and crypto
 * functions. Tests that change process-wide state, such as System.out or a system property,
 * restore it in finally blocks.
 */
package kd.ai.gai.flow.script;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.mem.MemoryUtil;
import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.core.ConstReference;
import kd.ai.gai.flow.script.core.NativeFunction;

class ScriptTest {

	/**
	 * Builds a mutable HashMap from alternating key/value arguments. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key, a non-String key fails the cast, and a
	 * repeated key keeps the later value.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** A Context that takes only the names it already holds. */
	static Context context(Map<String, Object> data) {
		// set returns false for any key not already present, so a script can only update existing
		// entries here.
		return new Context() {
			public Object get(String p) { return data.get(p); }
			public boolean set(String p, Object v) {
				if (!data.containsKey(p)) return false;
				data.put(p, v);
				return true;
			}
			public boolean contains(String p) { return data.containsKey(p); }
		};
	}

	@Test
	void evalOverMapContextAndArray() {
		Map<String, Object> m = map("a", 1, "b", 2, "e", 3, "o", map("k", "v"));
		assertEquals(3, Script.compile("c = a + b").eval(m));
		// v is missing, so the post-increment yields the old value (null) and stores 1.
		assertNull(Script.compile("v++").eval(m));
		// The pre-increment yields the new value: missing i becomes 1.
		assertEquals(1, Script.compile("++i").eval(m));
		// e goes from 3 to 6 and x is assigned 6. The string then reads the nested map through
		// o.k.
		assertEquals("x = 6, v", Script.compile("e *= 2; x = e; 'x = ' + x + ', ' + o.k").eval(m));
		assertEquals(true, Script.compile("i < 3").eval(m));
		// The map gained c, v, i and x from the earlier scripts, and e was doubled in place.
		assertEquals(map("a", 1, "b", 2, "c", 3, "e", 6, "v", 1, "i", 1, "x", 6, "o", map("k", "v")), m);
		// 1 + 2 * (2 + 3) = 11. A list literal comes back as a java.util.List equal to
		// Arrays.asList.
		assertEquals(Arrays.asList(11, "6"), Script.compile("[a + 2 * (b + 3), toString(6)]").eval(m));

		Map<String, Object> data = map("v", null);
		assertEquals(2, Script.compile("v++; tmp = v * 2; tmp").eval(context(data)));
		assertEquals(map("v", 1), data);

		Object[] args = {4, 5};
		// With an Object[] holder, $0 and $1 index into the array: 4 + 5 = 9.
		assertEquals(9, Script.compile("$0 + $1").eval(args));
		// Assigning to $1 writes through to the caller's array.
		Script.compile("$1 = 'five'").eval(args);
		assertEquals("five", args[1]);
	}

	@Test
	void printAndSleep() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		long start = System.currentTimeMillis();
		try {
			// print writes its arguments with no line break, and println adds
			// System.lineSeparator().
			Script.compile("print('v=' + v, '; '); Sleep(1秒); println('done')").eval(map("v", 1));
		} finally {
			System.setOut(out);
		}
		long used = System.currentTimeMillis() - start;
		assertEquals("v=1; done" + System.lineSeparator(), buf.toString());
		// The 1000–3000 ms window proves Sleep(1秒) waited at least a second while allowing for
		// scheduling delay.
		assertTrue(used >= 1000 && used < 3000, "slept " + used);
	}

	@Test
	void parseJson(@TempDir File dir) throws Exception {
		String json = "{\"a\": [1, -2.5, 3e2, 12345678901], \"b\": {\"c\": true, \"d\": null}, \"s\": \"\\u4e2d\\n'\", \"f\": false}";
		Map<?, ?> m = (Map<?, ?>) Script.parseJson(json);
		// Whole numbers that fit an int come back as Integer, 12345678901 comes back as Long, and
		// fractions or exponents come back as BigDecimal.
		assertEquals(Arrays.asList(1, new BigDecimal("-2.5"), new BigDecimal("3e2"), 12345678901L), m.get("a"));
		assertEquals(map("c", true, "d", null), m.get("b"));
		assertEquals("中\n'", m.get("s"));
		assertEquals(false, m.get("f"));
		File f = new File(dir, "x.json");
		Files.write(f.toPath(), json.getBytes("UTF-8"));
		assertEquals(m, Script.parseJson(f));
		assertEquals(m, Script.parseJson(new StringReader(json)));
		assertEquals(Arrays.asList(map(), new ArrayList<>()), Script.parseJson("[{}, []]"));
		// A missing file gives null rather than an exception.
		assertNull(Script.parseJson(new File(dir, "none.json")));
		for (String bad : new String[] {"{\"a\": 1", "{\"a\" 1}", "[1, , 2]", "{\"a\": }", "\"abc"}) {
			assertThrows(IscBizException.class, () -> Script.parseJson(bad), bad);
		}
		IscBizException e = assertThrows(IscBizException.class, () -> Script.parseJson(new StringReader("[1, 2")));
		// A malformed Reader input carries the same grammar code as a malformed String.
		assertEquals("SCRIPT_GRAMMAR_ERROR@CommonError", e.getCode());
	}

	@Test
	void grammarAndRuntimeErrors() {
		IscBizException g = assertThrows(IscBizException.class, () -> Script.compile("a = (1 +"));
		assertEquals("SCRIPT_GRAMMAR_ERROR@CommonError", g.getCode());
		ScriptException se = assertThrows(ScriptException.class, () -> Script.compile(new StringReader("a = 1;\nb = 'x")));
		assertEquals(2, se.getLineNumber());

		// A runtime error keeps its own Java type, but its top stack frame is rewritten to file
		// "行号" and the script line (2). formatException then ends with "行号:2".
		ArithmeticException r = assertThrows(ArithmeticException.class, () -> Script.compile("a = 1;\nb = a / 0").eval(map()));
		assertEquals("行号", r.getStackTrace()[0].getFileName());
		assertEquals(2, r.getStackTrace()[0].getLineNumber());
		assertTrue(Util.formatException(r).endsWith("行号:2"), Util.formatException(r));

		Script.register(new NativeFunction() {
			public String name() { return "failChecked"; }
			public Object call(ScriptContext ctx, Object[] args) { return ScriptTest.<RuntimeException>sneaky(new Exception("checked")); }
		});
		IscBizException x = assertThrows(IscBizException.class, () -> Script.compile("\n\nfailChecked()").eval(map()));
		assertEquals("SCRIPT_RUNTIME_ERROR@CommonError", x.getCode());
		assertEquals(3, x.getCause().getStackTrace()[0].getLineNumber());
	}

	/**
	 * The cast to T erases to Throwable at runtime, so any Throwable is rethrown unchanged while
	 * the throws clause only names T. It never returns; the Object return type just lets it sit in
	 * a return expression.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> Object sneaky(Throwable t) throws T {
		throw (T) t;
	}

	@Test
	void timeout() {
		Script s = Script.compile("Sleep(300); x = 1");
		s.setTimeout(100);
		Map<String, Object> m = map();
		assertThrows(TimeoutException.class, () -> s.eval(m));
		assertNull(m.get("x"));
		// A timeout of 0 disables the limit, so the same compiled Script runs to completion and
		// returns 1.
		s.setTimeout(0);
		assertEquals(1, s.eval(m));
	}

	@Test
	void asSetter() {
		Map<String, Object> m = map("o", map());
		ScriptContext ctx = new LifeScriptContext(m);
		Script.compile("n").asSetter().set(ctx, 5);
		Script.compile("o.k").asSetter().set(ctx, 6);
		assertEquals(map("n", 5, "o", map("k", 6)), m);
		assertThrows(UnsupportedOperationException.class, () -> Script.compile("a; b").asSetter());
	}

	@Test
	void constReference() {
		Map<String, Object> names = map("x", new ConstReference("x"));
		// A ConstReference lets x be read (2 + 1 = 3). Assigning to it compiles but throws when
		// evaluated.
		assertEquals(3, Script.compile("x + 1", names).eval(map("x", 2)));
		assertThrows(UnsupportedOperationException.class, () -> Script.compile("x = 1", names).eval(map("x", 2)));
	}

	@Test
	void registeredNames() {
		assertEquals(Types.VARCHAR, Script.compile("VARCHAR").eval());
		// DATETIME maps to the java.sql.Types TIMESTAMP code.
		assertEquals(Types.TIMESTAMP, Script.compile("DATETIME").eval());
		long small = (Long) Script.compile("ObjectSize([1])").eval();
		// ObjectSize returns a Long estimate that grows with the contents.
		assertTrue(small > 0 && small < (Long) Script.compile("ObjectSize([1, 'abc', {k: [2, 3]}])").eval());

		LifeScriptContext ctx = new LifeScriptContext(map());
		List<Object> list = new ArrayList<>(Arrays.asList("a", "b"));
		System.setProperty("ISC_COLLECTION_MEMORY_LIMIT", "10");
		try {
			// Passes despite the limit of 10 because memory control is off on a new context.
			// Enabling it from a script makes the same check throw, and disabling it lets it pass
			// again.
			MemoryUtil.checkCollectionMemorySize(list, ctx);
			Script.compile("__enableMemoryControl()").eval(ctx);
			assertTrue(ctx.isMemoryControlEnabled());
			assertThrows(IscBizException.class, () -> MemoryUtil.checkCollectionMemorySize(list, ctx));
			Script.compile("__disableMemoryControl()").eval(ctx);
			MemoryUtil.checkCollectionMemorySize(list, ctx);
		} finally {
			System.clearProperty("ISC_COLLECTION_MEMORY_LIMIT");
		}
	}

	@Test
	void cryptoFunctions() throws Exception {
		assertEquals(Arrays.asList("aGVsbG8g5Lit", "hello 中"),
				Script.compile("b = Base64Encode('hello 中'); [b, Base64Decode(b, 'UTF-8')]").eval());
		Map<String, Object> m = map("key", "0123456789abcdef");
		String c = (String) Script.compile("AES_ECB_PKCS5('秘密', key)").eval(m);
		assertNotEquals("秘密", c);
		assertEquals("秘密", Script.compile("AES_ECB_PKCS5_Decrypt(c, key)").eval(map("c", c, "key", m.get("key"))));
		// Decrypting with a different 16-character key throws IscBizException.
		assertThrows(IscBizException.class, () -> Script.compile("AES_ECB_PKCS5_Decrypt(c, 'fedcba9876543210')").eval(map("c", c)));

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		java.security.KeyPair pair = g.generateKeyPair();
		RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
		// The JWK fields use URL-safe base64 without padding. BigInteger.toByteArray can add a
		// leading zero sign byte, and the script function is given those bytes as they are.
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		Map<String, Object> jwk = map("kty", "RSA", "n", b64.encodeToString(k.getModulus().toByteArray()),
				"e", b64.encodeToString(k.getPublicExponent().toByteArray()), "d", b64.encodeToString(k.getPrivateExponent().toByteArray()),
				"p", b64.encodeToString(k.getPrimeP().toByteArray()), "q", b64.encodeToString(k.getPrimeQ().toByteArray()),
				"dp", b64.encodeToString(k.getPrimeExponentP().toByteArray()), "dq", b64.encodeToString(k.getPrimeExponentQ().toByteArray()),
				"qi", b64.encodeToString(k.getCrtCoefficient().toByteArray()));
		PrivateKey key = (PrivateKey) Script.compile("JwkToRSAPrivateKey(jwk)").eval(map("jwk", jwk));
		Signature s = Signature.getInstance("SHA256withRSA");
		// Signing with the key the script rebuilt and verifying with the generated public key
		// proves the rebuilt private key matches the pair.
		s.initSign(key);
		s.update("data".getBytes("UTF-8"));
		byte[] sig = s.sign();
		s.initVerify(pair.getPublic());
		s.update("data".getBytes("UTF-8"));
		assertTrue(s.verify(sig));
	}
}
