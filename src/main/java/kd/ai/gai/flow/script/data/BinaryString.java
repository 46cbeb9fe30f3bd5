/*
 * Carries raw bytes as a CharSequence so text functions can handle them. ISO-8859-1 maps every
 * byte to exactly one char from 0 to 255, so length() equals the byte count and charAt(i) is byte
 * i taken as unsigned.
 */
package kd.ai.gai.flow.script.data;

import java.nio.charset.StandardCharsets;

/**
 * 以文本形式携带的字节数据：每个字节是一个字符（ISO-8859-1），getBytes() 返回原字节。
 */
public final class BinaryString implements CharSequence {
	private final byte[] bytes;
	private final String text;

	public BinaryString(byte[] bytes) {
		this.bytes = bytes;
		this.text = new String(bytes, StandardCharsets.ISO_8859_1);
	}

	public byte[] getBytes() {
		// Returns a copy, so callers cannot change the bytes behind the cached text.
		return bytes.clone();
	}

	@Override
	public int length() {
		return text.length();
	}

	@Override
	public char charAt(int index) {
		return text.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return text.subSequence(start, end);
	}

	@Override
	public String toString() {
		return text;
	}
}
