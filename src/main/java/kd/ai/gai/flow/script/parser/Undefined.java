/*
 * Singleton marker value that prints as undefined, separate from null.
 */
package kd.ai.gai.flow.script.parser;

/**
 * 空表达式 () 的值。
 */
public final class Undefined {
	public static final Undefined VALUE = new Undefined();

	private Undefined() {
	}

	@Override
	public String toString() {
		return "undefined";
	}
}
