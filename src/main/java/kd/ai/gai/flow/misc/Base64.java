/*
 * Base64 encoding and decoding through java.util.Base64's basic encoder and decoder.
 */
package kd.ai.gai.flow.misc;

/**
 * 标准Base64编码。
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}

}
