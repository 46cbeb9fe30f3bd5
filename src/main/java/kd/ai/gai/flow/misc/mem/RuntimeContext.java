/*
 * Lets a run tell MemoryUtil whether collection size checks apply.
 */
package kd.ai.gai.flow.misc.mem;

/**
 * 运行时上下文：告诉内存检查（MemoryUtil）是否开启内存控制。
 */
public interface RuntimeContext {

	boolean isMemoryControlEnabled();
}
