/*
 * HMAC_SHA1 and HMAC_SHA256 take text, or a list of text pieces read as one message, plus a text
 * key, and return hex strings: uppercase for SHA1 and lowercase for SHA256, as the exact expected
 * values show. HmacSHA256 and HmacSHA1 take byte arrays such as getBytes2 gives and return raw
 * bytes.
 */
package kd.ai.gai.flow.script.feature.tool.hash;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.script.Script;

class HashTest {

	static Object run(String script) {
		return Script.compile(script).eval(new HashMap<String, Object>());
	}

	/** RFC 2202 / RFC 4231 test case 2: key "Jefe", data "what do ya want for nothing?". */
	@Test
	void hmacFunctions() {
		String sha1 = "EFFCDF6AE5EB2FA2D27416D5F184DF9C259A7C79";
		String sha256 = "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843";
		assertEquals(sha1, run("HMAC_SHA1('what do ya want for nothing?', 'Jefe')"));
		// The pieces give the same digest as the whole string, so they are hashed in order as one
		// message.
		assertEquals(sha1, run("HMAC_SHA1(['what do ya ', 'want ', 'for nothing?'], 'Jefe')"));
		assertEquals(sha256, run("HMAC_SHA256('what do ya want for nothing?', 'Jefe')"));
		assertEquals(sha256, HexFormat.of().formatHex((byte[]) run("HmacSHA256(getBytes2('what do ya want for nothing?'), getBytes2('Jefe'))")));
		// A null message or key throws.
		assertThrows(RuntimeException.class, () -> run("HMAC_SHA1(null, 'k')"));
		assertThrows(RuntimeException.class, () -> run("HMAC_SHA256('d', null)"));
		// Mixing text and bytes fails with either argument order.
		assertThrows(RuntimeException.class, () -> run("HmacSHA1('d', getBytes2('k'))"));
		assertThrows(RuntimeException.class, () -> run("HmacSHA1(getBytes2('d'), 'k')"));
	}
}
