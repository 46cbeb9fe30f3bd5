/*
 * Symmetric encryption helpers for strings and byte arrays. The string forms turn text into UTF-8
 * bytes, run them through transform and Base64-encode the result. Decryption reverses that order:
 * Base64-decode, transform, then UTF-8 decode. Every call derives its key in string2key and builds
 * a fresh javax.crypto.Cipher, so the class shares no mutable state between calls. The
 * one-argument forms use DEFAULT_KEY, and the algorithm always comes from DEFAULT_ALGO, so
 * encrypting and decrypting sides must run with the same system properties.
 */
package kd.ai.gai.flow.misc;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.except.IscBizException;
import kd.bos.dataentity.resource.ResManager;

public class Cipher {
	private Cipher() {
	}

	public static String encrypt(String s) {
		return encrypt(s, DEFAULT_KEY);
	}

	public static String decrypt(String c) {
		return decrypt(c, DEFAULT_KEY);
	}

	public static String encrypt(String s, String key) {
		try {
			byte[] tmp = encrypt(s.getBytes(D.UTF_8), key);
			return new String(Base64.encode(tmp), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IscBizException(e);
		}
	}

	public static String decrypt(String c, String key) {
		try {
			byte[] tmp = Base64.decode(c.getBytes(D.UTF_8));
			return new String(decrypt(tmp, key), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IscBizException(e);
		}
	}

	public static byte[] encrypt(byte[] data, String key) {
		return transform(data, key, javax.crypto.Cipher.ENCRYPT_MODE);
	}

	public static byte[] decrypt(byte[] data, String key) {
		return transform(data, key, javax.crypto.Cipher.DECRYPT_MODE);
	}

	/**
	 * A BadPaddingException, which decrypting with the wrong key usually causes, becomes an
	 * IscBizException carrying a localized wrong-password message; every other failure is passed
	 * to D.e and rethrown.
	 */
	private static byte[] transform(byte[] data, String key, int mode) {
		try {
			javax.crypto.Cipher ci = getCipher(mode, key);
			return ci.doFinal(data);
		} catch (Exception e) {
			if (e instanceof BadPaddingException) {
				throw new IscBizException(ResManager.loadKDString("密码错误！", "Cipher_0", "isc-iscb-util", new Object[0]),
						e);
			}
			throw D.e(e);
		}
	}

	private static javax.crypto.Cipher getCipher(int mode, String key)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		SecretKeySpec spec = string2key(key);
		// With the default "AES" and no mode given, the standard JDK providers pick ECB with PKCS5
		// padding.
		javax.crypto.Cipher ci = javax.crypto.Cipher.getInstance(DEFAULT_ALGO);
		ci.init(mode, spec);
		return ci;
	}

	/**
	 * Any key string is accepted: its UTF-8 bytes go through Hash.md5, and that digest becomes the
	 * raw key material.
	 */
	private static SecretKeySpec string2key(String key) {
		try {
			byte[] bkey = Hash.md5(key.getBytes(D.UTF_8));
			return new SecretKeySpec(bkey, DEFAULT_ALGO);
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	/**
	 * Read once at class load from the __ISC_DEFAULT_KEY system property, with a built-in
	 * fallback, so changing the property later has no effect.
	 */
	public static final String DEFAULT_KEY = System.getProperty("__ISC_DEFAULT_KEY", "<ISC_DEFAULT_KEY>");

	/**
	 * Also read once at class load; the same value names both the key spec algorithm and the
	 * transformation passed to getInstance.
	 */
	public static final String DEFAULT_ALGO = System.getProperty("__ISC_DEFAULT_ALGO", "AES");
}
