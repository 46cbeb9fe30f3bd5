/*
 * Cipher round-trips text with an explicit key or the default one, and a wrong key is refused with
 * a fixed message. EncryptUtil.encrypt hashes with the named JDK digest and returns Base64.
 */
package kd.ai.gai.flow.misc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.encoding.EncryptUtil;

class CipherTest {

	@Test
	void encryptDecrypt() {
		String c = Cipher.encrypt("秘密 text", "key1");
		assertNotEquals("秘密 text", c);
		assertEquals("秘密 text", Cipher.decrypt(c, "key1"));
		assertEquals("abc", Cipher.decrypt(Cipher.encrypt("abc")));
		// Decrypting with a different key throws instead of returning garbage.
		IscBizException e = assertThrows(IscBizException.class, () -> Cipher.decrypt(c, "key2"));
		assertEquals("密码错误！", e.getMessage());
	}

	@Test
	void digests() throws Exception {
		java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
		// The expected digest covers the text plus a trailing NUL byte, so EncryptUtil must hash
		// that same NUL.
		md.update("abc\0".getBytes("UTF-8"));
		assertEquals(java.util.Base64.getEncoder().encodeToString(md.digest()), EncryptUtil.encrypt("abc", "SHA-256"));
		// MD5's 16 bytes become 24 Base64 characters, padding included.
		assertEquals(24, EncryptUtil.encrypt("abc", "MD5").length());
		// Algorithm names are matched by case: "md5" is refused.
		assertThrows(UnsupportedOperationException.class, () -> EncryptUtil.encrypt("abc", "md5"));
	}
}
