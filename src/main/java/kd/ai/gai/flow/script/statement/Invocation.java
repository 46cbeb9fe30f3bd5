/*
 * Represents a call in the script tree: element 0 yields the function and the remaining elements
 * are its arguments. eval() checks the run's timeout, then evaluates the head. A NativeFunction
 * goes to the static call(), which evaluates the arguments left to right before invoking it; any
 * other head value is refused. toString() prints an analyzed call either as an infix operator or
 * as name(args).
 */
package kd.ai.gai.flow.script.statement;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.core.Operator;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.feature.control.advanced.Debuggable;
import kd.ai.gai.flow.script.parser.Program;
import kd.bos.dataentity.resource.ResManager;

/**
 * 未分析时是一条语句（或其一部分）的元素序列，analyze() 分析它；分析后是调用：0号元素是函数，其余是参数。
 */
public class Invocation extends Statement implements Debuggable, kd.ai.gai.flow.script.core.Evaluator {

	/**
	 * Only a line is known here, so the column is 0 and there is no terminator.
	 */
	public Invocation(LifeScriptEngine engine, Map<String, Object> ctx, Object[] elements, int line) {
		super(engine, ctx, line, 0, null, Arrays.asList(elements));
	}

	/**
	 * isBlock 只对 StatementBuilder 有意义，语句本身不用它。
	 */
	public Invocation(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator,
			List<Object> elements, boolean isBlock) {
		super(engine, ctx, line, column, terminator, elements);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		Program.checkTimeout(ctx);
		Object fn = Util.eval(ctx, get(0));
		if (fn instanceof NativeFunction) {
			return call(ctx, (NativeFunction) fn, this);
		}
		// The message shows the unevaluated head element, not the value it produced.
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不是函数。", "Invocation_0",
				"ai-gai-flow", new Object[0]), get(0)));
	}

	/**
	 * 依次求值 iv 的1号及以后的元素，以它们为参数调用 fn。
	 */
	public static Object call(ScriptContext ctx, NativeFunction fn, Invocation iv) {
		// Length minus one: elements [f, a, b] give two arguments, and a bare [f] gives an empty
		// array.
		Object[] args = new Object[iv.length() - 1];
		for (int i = 0; i < args.length; i++) {
			args[i] = Util.eval(ctx, iv.get(i + 1));
		}
		return fn.call(ctx, args);
	}

	@Override
	public String toString() {
		if (!analyzed()) return super.toString();
		Object head = get(0);
		// Only an operator with exactly two operands prints infix, so [+, a, b] becomes "a + b";
		// every other head prints as head(arg, ...).
		if (head instanceof Operator && length() == 3) return get(1) + " " + head + " " + get(2);
		StringBuilder sb = new StringBuilder().append(head).append('(');
		for (int i = 1; i < length(); i++) {
			if (i > 1) sb.append(", ");
			// String arguments are wrapped in single quotes so they can be told apart from names.
			sb.append(get(i) instanceof String ? "'" + get(i) + "'" : get(i));
		}
		return sb.append(')').toString();
	}
}
