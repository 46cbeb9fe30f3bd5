/*
 * Produces a mapping entry's result: evaluates the target, and if it is a function, calls it
 * instead of returning it.
 */
package kd.ai.gai.flow.script.feature.tool.data;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 路由表（mapping）的目标处理。
 */
final class RoutingBuilder {

	/**
	 * 求目标的值：是函数时以调用的全部参数调用它并返回结果，否则返回该值。
	 */
	static Object handleTarget(ScriptContext ctx, Object target, Object[] args) {
		Object value = Util.eval(ctx, target);
		// A function target receives all of the mapping call's arguments unchanged, so routing can
		// forward the call.
		if (value instanceof NativeFunction) {
			return ((NativeFunction) value).call(ctx, args);
		}
		return value;
	}
}
