/*
 * Statement analysis is a chain of pluggable steps, each with a priority. An analyzer's result
 * ends the chain once it is no longer a Statement.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.parser.ExpressionAnalyzer;

/**
 * 语句分析器。引擎对每条语句按 priority() 由小到大依次调用已登记的分析器，返回的若不再是 Statement 即为分析结果；
 * {@link #DEFAULT}（优先级0，表达式分析）最后执行。DEFAULT 同时以名称 "default" 登记，作为 mapping 缺省项的键。
 */
public interface Analyzer {

	Analyzer DEFAULT = new ExpressionAnalyzer();

	Object analyze(Statement statement) throws ScriptException;

	int priority();
}
