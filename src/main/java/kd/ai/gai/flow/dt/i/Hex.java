/*
 * Static encoder and decoder between byte arrays and text with two hex characters per byte.
 */
package kd.ai.gai.flow.dt.i;

import kd.bos.dataentity.resource.ResManager;

/**
 * 十六进制文本（小写）与字节数组的转换。
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String encode(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The & 0xf mask drops the sign bits that >> copies from a negative byte: -1 gives 15
			// for both digits and encodes as ff.
			chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
		}
		return new String(chars);
	}

	public static byte[] decode(String text) {
		if (text.length() % 2 != 0)
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("十六进制文本的长度不是偶数：%s", "Hex_0", "ai-gai-flow", new Object[0]), text));
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// parseInt yields 0 to 255 for each pair, and the byte cast maps ff to -1. A non-hex
			// pair throws NumberFormatException, and empty text gives an empty array.
			bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
