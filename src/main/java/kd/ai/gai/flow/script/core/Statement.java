/*
 * Holds one parsed statement: its elements, plus the engine, name table, position and terminator
 * that were in force when it was parsed. analyze() hands the statement to the engine's analyzer
 * chain. Analyzers that return a Statement as a final result first mark it with done(), so a later
 * analyze() call returns it unchanged instead of reanalyzing it. reconstruct() lets an analyzer
 * rebuild part of a statement at the same source position.
 */
package kd.ai.gai.flow.script.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.statement.Invocation;

/**
 * 语句：解析得到的元素序列，连同编译它的引擎、编译期名称表和起始行列。analyze() 交给引擎的分析器，
 * 分析结果不再分析第二次。
 */
public abstract class Statement {
	private final LifeScriptEngine engine;
	private final Map<String, Object> context;
	private final int line;
	private final int column;
	private final StatementEnd terminator;
	private final Object[] elements;
	private boolean analyzed;

	protected Statement(LifeScriptEngine engine, Map<String, Object> context, int line, int column,
			StatementEnd terminator, List<Object> elements) {
		this.engine = engine;
		this.context = context;
		this.line = line;
		this.column = column;
		this.terminator = terminator;
		// Copies the list into an array, so later changes to the caller's list do not alter this
		// statement.
		this.elements = elements.toArray();
	}

	public int length() {
		return elements.length;
	}

	public Object get(int i) {
		return elements[i];
	}

	public LifeScriptEngine getEngine() {
		return engine;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public int line() {
		return line;
	}

	public int column() {
		return column;
	}

	/**
	 * 结束该语句的符号（分号、逗号或右括号），没有时为null。
	 */
	public StatementEnd terminator() {
		return terminator;
	}

	public boolean analyzed() {
		return analyzed;
	}

	/**
	 * 标记为分析结果并返回自身。
	 */
	public Statement done() {
		analyzed = true;
		return this;
	}

	public Object analyze() throws ScriptException {
		// An analyzed statement is its own result; otherwise the engine's analyzers run in
		// priority order.
		return analyzed ? this : engine.analyze(this);
	}

	/**
	 * 用另一组元素构造同一位置的（未分析的）语句。
	 */
	public Statement reconstruct(Object[] elements) {
		// Keeps engine, name table, line, column and terminator, so errors in the rebuilt part
		// still point at the original source position.
		return new Invocation(engine, context, line, column, terminator, Arrays.asList(elements), false);
	}

	@Override
	public String toString() {
		// Joins elements with single spaces and quotes raw strings, so the elements "a" and the
		// reference x print as 'a' x.
		StringBuilder sb = new StringBuilder();
		for (Object o : elements) {
			if (sb.length() > 0) sb.append(' ');
			sb.append(o instanceof String ? "'" + o + "'" : o);
		}
		return sb.toString();
	}
}
