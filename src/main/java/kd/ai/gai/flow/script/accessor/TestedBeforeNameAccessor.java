/*
 * Compile-time handler for "." in templates. analyze checks that the right side is a name, then
 * returns an Evaluator that tests for the member before reading it. Unlike the "." in Operators,
 * it never throws for a missing member or for a target that is not a Map or Context, and it has no
 * setter.
 */
package kd.ai.gai.flow.script.accessor;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.core.Operator;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.parser.ExpressionAnalyzer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 模板中的成员访问“.”（Format.parse 放入编译期名称表）：a.b 先检查 a 中有没有 b，有才读取，没有时值为 null，
 * 所以缺少的属性不会报错（例如 XmlObject 不认识的“#”属性）。a 是 Map（containsKey）或 Context（contains）时检查；
 * a 为 null 或其他类型时值为 null。只读，不能赋值。
 */
public class TestedBeforeNameAccessor implements Constructor, Operator {

	@Override
	public Object analyze(Statement statement, Position pos) throws ScriptException {
		Object target = pos.getOperand(statement, 0);
		Object b = pos.getOperand(statement, 1);
		// A String operand after the dot is rejected here, while the "." in Operators accepts one.
		if (!(b instanceof Identifier)) {
			throw new ScriptException(String.format(ResManager.loadKDString("“.”之后应是名称：%s", "TestedBeforeNameAccessor_0",
					"ai-gai-flow", new Object[0]), statement), null, statement.line(), statement.column());
		}
		String name = ((Identifier) b).name();
		return new Evaluator() {
			@Override
			public Object eval(ScriptContext ctx) {
				// The target is evaluated again on every eval, not once during analysis.
				Object o = Util.eval(ctx, target);
				// get is called only after containsKey returns true. An absent key and a key
				// mapped to null both give null.
				if (o instanceof Map) return ((Map<?, ?>) o).containsKey(name) ? ((Map<?, ?>) o).get(name) : null;
				if (o instanceof Context) return ((Context) o).contains(name) ? ((Context) o).get(name) : null;
				return null;
			}

			@Override
			public String toString() {
				return target + "." + name;
			}
		};
	}

	@Override
	public String name() {
		return ".";
	}

	@Override
	public int priority() {
		return ExpressionAnalyzer.MEMBER;
	}

	@Override
	public int type() {
		return BINARY;
	}

	@Override
	public String toString() {
		return name();
	}
}
