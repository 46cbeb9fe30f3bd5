/*
 * Reverses AES_ECB_PKCS5: decodes the data if needed, decrypts with the same key handling, and
 * returns the plaintext as text.
 */
package kd.ai.gai.flow.script.misc;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 脚本函数 AES_ECB_PKCS5_Decrypt(data, key)：AES_ECB_PKCS5 的逆运算，data 是 Base64 文本或字节数组，返回 UTF-8 文本。
 */
public class AES_ECB_PKCS5_Decrypt implements NativeFunction {

	@Override
	public String name() {
		return "AES_ECB_PKCS5_Decrypt";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object data = args[0];
		if (data == null) return null;
		try {
			// Byte arrays are decrypted as they are. Other values are read as Base64 through the
			// MIME decoder, which skips line breaks and other characters outside the alphabet.
			byte[] bytes = data instanceof byte[] ? (byte[]) data : Base64.getMimeDecoder().decode(data.toString());
			return new String(AES_ECB_PKCS5.cipher(Cipher.DECRYPT_MODE, args[1]).doFinal(bytes), D.UTF_8);
		} catch (Exception e) {
			// Bad Base64, a wrong key or a padding mismatch all surface as DECRYPTION_FAILURE.
			throw CommonError.DECRYPTION_FAILURE.wrap(e);
		}
	}
}
