/*
 * Holds parenthesized, comma-separated parts: analyze returns an analyzed copy once, and eval
 * turns the parts into Undefined, a single value or a list.
 */
package kd.ai.gai.flow.script.statement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.parser.Undefined;

/**
 * 圆括号中逗号分隔的列表 (a, b)。元素是各部分（分析前是语句，分析后是结果）；terminator() 是右括号。
 * 求值：无元素为 Undefined.VALUE，一个元素为其值，多个为值的列表。
 */
public class Arguments extends Statement implements Evaluator {

	public Arguments(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator,
			List<Object> parts) {
		super(engine, ctx, line, column, terminator, parts);
	}

	@Override
	public Object analyze() throws ScriptException {
		// An instance that is already analyzed is returned unchanged, so analyzing it again does
		// no extra work.
		if (analyzed()) return this;
		return new Arguments(getEngine(), getContext(), line(), column(), terminator(), analyzeParts(this)).done();
	}

	/**
	 * Shared helper: nested statements are analyzed, and other parts such as literals are kept as
	 * they are.
	 */
	static List<Object> analyzeParts(Statement s) throws ScriptException {
		List<Object> list = new ArrayList<>(s.length());
		for (int i = 0; i < s.length(); i++) {
			Object part = s.get(i);
			list.add(part instanceof Statement ? ((Statement) part).analyze() : part);
		}
		return list;
	}

	@Override
	public Object eval(ScriptContext ctx) {
		if (length() == 0) return Undefined.VALUE;
		// One part yields its bare value, so (a) is just a and acts as grouping; two or more parts
		// give a list of values in order.
		if (length() == 1) return Util.eval(ctx, get(0));
		List<Object> values = new ArrayList<>(length());
		for (int i = 0; i < length(); i++) {
			values.add(Util.eval(ctx, get(i)));
		}
		return values;
	}

	@Override
	public String toString() {
		return "(" + super.toString() + ")";
	}
}
