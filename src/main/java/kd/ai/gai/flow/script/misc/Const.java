/*
 * Immutable holder for a single value fixed at construction.
 */
package kd.ai.gai.flow.script.misc;

/**
 * 持有一个不变的对象，如各接口的 REF。
 */
public final class Const<T> {
	private final T value;

	public Const(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}
}
