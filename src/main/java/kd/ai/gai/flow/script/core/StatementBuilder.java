/*
 * Lets a structure keyword build its own element from the raw tokens the parser collected,
 * starting with the keyword itself.
 */
package kd.ai.gai.flow.script.core;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;

/**
 * 由 StatementStart 关键字返回，构造其结构。elements 的0号是关键字本身；isBlock 表示结构由 {...} 块结束，
 * 否则 terminator 是结束它的符号。
 */
public interface StatementBuilder {

	Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator,
			List<Object> elements, boolean isBlock) throws ScriptException;
}
