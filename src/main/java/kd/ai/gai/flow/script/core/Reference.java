/*
 * A bare name in a script, acting as both value and assignment target. Reads and writes go through
 * Util against the live ScriptContext, so each evaluation sees the current binding.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.Util;

/**
 * 对脚本上下文中一个名称的引用：取值读上下文，赋值写上下文。
 */
public class Reference implements Identifier, Accessor {
	private final String name;

	private Reference(String name) {
		this.name = name;
	}

	public static Reference create(String name) {
		return new Reference(name);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return Util.get(ctx, name);
	}

	@Override
	public Object set(ScriptContext ctx, Object value) {
		Util.set(ctx, name, value);
		// Returns the assigned value itself, so an assignment used as an expression yields what
		// was stored.
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
