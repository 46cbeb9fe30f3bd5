/*
 * Script encryption with AES in ECB mode and PKCS5 padding, returning Base64 text. The static
 * cipher helper builds an initialized Cipher from the script key and is shared with the decrypt
 * function.
 */
package kd.ai.gai.flow.script.misc;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptContext;

import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 脚本函数 AES_ECB_PKCS5(data, key)：用 AES/ECB/PKCS5Padding 加密，data 是文本（UTF-8）或字节数组，
 * key 的字节（16、24 或 32 个）即密钥；返回密文的 Base64 文本。
 */
public class AES_ECB_PKCS5 implements NativeFunction {

	@Override
	public String name() {
		return "AES_ECB_PKCS5";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Null data yields null before the key is looked at.
		if (args[0] == null) return null;
		try {
			// Any failure, such as a key of the wrong length or bad input, is wrapped as
			// ENCRYPTION_FAILURE.
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, args[1]).doFinal(Base64Encode.bytes(args[0])));
		} catch (Exception e) {
			throw CommonError.ENCRYPTION_FAILURE.wrap(e);
		}
	}

	/**
	 * Creates a new Cipher on every call, so no cipher state is shared between calls or threads.
	 */
	static Cipher cipher(int mode, Object key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key length selects the AES variant: 16, 24 or 32 bytes.
		c.init(mode, new SecretKeySpec(Base64Encode.bytes(key), "AES"));
		return c;
	}
}
