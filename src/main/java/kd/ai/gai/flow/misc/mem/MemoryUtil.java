/*
 * Throws when a collection in a run with memory control on grows past a byte limit; to keep adds
 * cheap, it measures with ObjectSizeCalculator only at sampled sizes.
 */
package kd.ai.gai.flow.misc.mem;

import java.util.Collection;

import kd.ai.gai.flow.except.IscBizException;
import kd.bos.dataentity.resource.ResManager;

/**
 * 内存控制：运行时开启内存控制时，集合占用的内存不得超过系统属性 ISC_COLLECTION_MEMORY_LIMIT（字节，缺省64MB）。
 * 为免每次添加都遍历集合，只在元素个数是2的幂或4096的倍数时计算。
 */
public final class MemoryUtil {

	private MemoryUtil() {
	}

	public static void checkCollectionMemorySize(Collection<?> c, RuntimeContext ctx) {
		if (ctx == null || !ctx.isMemoryControlEnabled()) return;
		int n = c.size();
		// Sampled sizes are 0, 1, 2, 4, 8 and so on, plus every multiple of 4096. n & (n - 1)
		// clears the lowest set bit, so it is 0 only for 0 and powers of two; for example, n = 12
		// gives 8, so the call returns without measuring.
		if ((n & (n - 1)) != 0 && n % 4096 != 0) return;
		// 64L << 20 is 67108864 bytes, and the property is read again on every measured call.
		long limit = Long.getLong("ISC_COLLECTION_MEMORY_LIMIT", 64L << 20);
		long size = new ObjectSizeCalculator().calculate(c);
		if (size > limit) {
			throw new IscBizException(String.format(ResManager.loadKDString("集合占用的内存（%1$s字节）超过了上限（%2$s字节）。",
					"MemoryUtil_0", "ai-gai-flow", new Object[0]), size, limit));
		}
	}
}
