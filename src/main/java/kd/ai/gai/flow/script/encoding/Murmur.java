/*
 * Computes a 32-bit MurmurHash3 of a string's encoded bytes. The input is mixed four bytes at a
 * time, then any leftover bytes, then the length, and a final avalanche step spreads the bits.
 */
package kd.ai.gai.flow.script.encoding;

import kd.ai.gai.flow.dt.D;

/**
 * MurmurHash3（x86，32位，种子0）。
 */
public class Murmur {

	/**
	 * 字符串按UTF-8字节计算的32位哈希值。
	 */
	public static int calc32(String s) {
		byte[] data = s.getBytes(D.UTF_8);
		int h = 0;
		// Rounds the length down to a multiple of four for the block loop; 7 bytes give n = 4 and
		// a 3-byte tail.
		int n = data.length & ~3;
		for (int i = 0; i < n; i += 4) {
			// Reads each block little-endian. The top byte needs no mask because shifting it by 24
			// drops its sign-extended bits.
			int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | data[i + 3] << 24;
			h ^= mix(k);
			h = Integer.rotateLeft(h, 13) * 5 + 0xe6546b64;
		}
		int k = 0;
		// The cases fall through on purpose, so a 3-byte tail gathers all three bytes before the
		// single mix. An empty tail skips the mix.
		switch (data.length & 3) {
			case 3:
				k ^= (data[n + 2] & 0xff) << 16;
			case 2:
				k ^= (data[n + 1] & 0xff) << 8;
			case 1:
				k ^= data[n] & 0xff;
				h ^= mix(k);
		}
		h ^= data.length;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}

	private static int mix(int k) {
		return Integer.rotateLeft(k * 0xcc9e2d51, 15) * 0x1b873593;
	}

}
