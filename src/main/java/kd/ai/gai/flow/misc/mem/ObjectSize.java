/*
 * Script function that returns the estimated byte size of its first argument's object graph, as a
 * Long.
 */
package kd.ai.gai.flow.misc.mem;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 脚本函数 ObjectSize(x)：x 及其可达对象占用的内存估计（字节，Long）。
 */
public final class ObjectSize implements NativeFunction {

	@Override
	public String name() {
		return "ObjectSize";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Each call gets a new calculator, so no visited set carries over between calls.
		return new ObjectSizeCalculator().calculate(args[0]);
	}
}
