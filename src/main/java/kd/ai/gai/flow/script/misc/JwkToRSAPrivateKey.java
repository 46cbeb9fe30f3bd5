/*
 * Builds an RSA private key for scripts from a JWK given as a map or as JSON text; big() decodes
 * each member, and KeyFactory turns the chosen spec into a key.
 */
package kd.ai.gai.flow.script.misc;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 脚本函数 JwkToRSAPrivateKey(jwk)：把 RSA 私钥的 JWK（Map 或 JSON 文本）变成 java.security.PrivateKey。
 * 有 p、q、dp、dq、qi 时构造 CRT 形式，否则只用 n 与 d。
 */
public class JwkToRSAPrivateKey implements NativeFunction {

	@Override
	public String name() {
		return "JwkToRSAPrivateKey";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Text is parsed into a map first; any other argument is cast to a map as it is.
		Object jwk = args[0] instanceof CharSequence ? Script.parseJson(args[0].toString()) : args[0];
		Map<?, ?> m = (Map<?, ?>) jwk;
		try {
			// The presence of p alone selects the CRT spec, which then reads all eight members;
			// without p, e is never read.
			KeySpec spec = m.get("p") == null
					? new RSAPrivateKeySpec(big(m, "n"), big(m, "d"))
					: new RSAPrivateCrtKeySpec(big(m, "n"), big(m, "e"), big(m, "d"), big(m, "p"), big(m, "q"),
							big(m, "dp"), big(m, "dq"), big(m, "qi"));
			return KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (Exception e) {
			// Any failure inside the try, including a missing member in big(), is rethrown as
			// DECRYPTION_FAILURE.
			throw CommonError.DECRYPTION_FAILURE.wrap(e);
		}
	}

	private static BigInteger big(Map<?, ?> m, String name) {
		// Signum 1 keeps the value non-negative, so a single byte 0x80 gives 128, not -128;
		// members are read with the URL-safe Base64 alphabet.
		return new BigInteger(1, Base64.getUrlDecoder().decode(m.get(name).toString()));
	}
}
