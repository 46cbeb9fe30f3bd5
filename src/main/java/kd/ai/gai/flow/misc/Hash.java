/*
 * Computes an MD5 digest of a byte array, turning NoSuchAlgorithmException into a CommonError.
 */
package kd.ai.gai.flow.misc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.ai.gai.flow.err.CommonError;

/**
 * 摘要算法。
 */
public class Hash {

	public static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, "MD5");
		}
	}

}
