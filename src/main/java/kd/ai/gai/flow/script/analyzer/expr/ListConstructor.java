/*
 * List literal node. analyze replaces each Statement part with its analysis result in a new
 * instance marked done(); eval turns the parts into a new ArrayList on every call.
 */
package kd.ai.gai.flow.script.analyzer.expr;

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

/**
 * 列表字面量 [a, b]，求值为 ArrayList。
 */
public class ListConstructor extends Statement implements Evaluator {

	public ListConstructor(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column,
			StatementEnd terminator, List<Object> parts) {
		super(engine, ctx, line, column, terminator, parts);
	}

	@Override
	public Object analyze() throws ScriptException {
		// An instance that is already analyzed is returned as it is, so analyzing twice does no
		// extra work.
		if (analyzed()) return this;
		List<Object> list = new ArrayList<>(length());
		for (int i = 0; i < length(); i++) {
			Object part = get(i);
			// Parts that are not Statements, such as literals, are kept unchanged.
			list.add(part instanceof Statement ? ((Statement) part).analyze() : part);
		}
		return new ListConstructor(getEngine(), getContext(), line(), column(), terminator(), list).done();
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// A new list on every eval, with parts evaluated left to right, so a caller that changes
		// the list does not affect later evaluations.
		List<Object> values = new ArrayList<>(length());
		for (int i = 0; i < length(); i++) {
			values.add(Util.eval(ctx, get(i)));
		}
		return values;
	}

	@Override
	public String toString() {
		return "[" + super.toString() + "]";
	}
}
