/*
 * Runs a list of statements in order, whether a brace block or a whole program. The constructor
 * records each element's start line. analyze() builds a second Block that holds the analyzed
 * elements but shares that line table. eval() reports each line to Program.step before evaluating
 * its element, and stops early once a LifeScriptContext carries a signal.
 */
package kd.ai.gai.flow.script.statement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptContext;
import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.feature.control.advanced.Debuggable;
import kd.ai.gai.flow.script.parser.Program;

/**
 * 语句列表 { a; b }（程序本身也是一个 Block）。元素是各条语句（分析后是其结果）。
 * 求值时依次执行，值为最后一条的值；上下文有信号（break 等）时停止。
 */
public class Block extends Statement implements Evaluator, Debuggable {
	/**
	 * One start line per element, indexed like the element list; an element that is not a
	 * Statement takes the block's own line.
	 */
	private final int[] lines;

	public Block(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator,
			List<Object> statements) {
		super(engine, ctx, line, column, terminator, statements);
		lines = new int[statements.size()];
		for (int i = 0; i < lines.length; i++) {
			Object s = statements.get(i);
			lines[i] = s instanceof Statement ? ((Statement) s).line() : line;
		}
	}

	/**
	 * Shares raw's line array, which eval reads by position, so the analyzed list must keep one
	 * entry per original statement, in the same order.
	 */
	private Block(Block raw, List<Object> analyzed) {
		super(raw.getEngine(), raw.getContext(), raw.line(), raw.column(), raw.terminator(), analyzed);
		lines = raw.lines;
	}

	@Override
	public Object analyze() throws ScriptException {
		if (analyzed()) return this;
		return analyzed(Arguments.analyzeParts(this));
	}

	/**
	 * 本块分析后的形式，各语句的分析结果为 statements。
	 */
	public Block analyzed(List<Object> statements) {
		return (Block) new Block(this, statements).done();
	}

	/**
	 * 第 i 条语句的起始行号。
	 */
	public int line(int i) {
		return lines[i];
	}

	@Override
	public Object eval(ScriptContext ctx) {
		Object value = null;
		for (int i = 0; i < length(); i++) {
			Program.step(ctx, lines[i]);
			value = Util.eval(ctx, get(i));
			// The value of the statement that raised the signal is still returned; a block with no
			// statements yields null.
			if (ctx instanceof LifeScriptContext && ((LifeScriptContext) ctx).getSignal() != 0) break;
		}
		return value;
	}

	@Override
	public String toString() {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < length(); i++) list.add(String.valueOf(get(i)));
		return "{" + String.join("; ", list) + "}";
	}
}
