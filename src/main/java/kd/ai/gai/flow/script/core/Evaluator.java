/*
 * The analyzed form of an expression, evaluated against the script's context.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptContext;

/**
 * 分析后的可求值元素。
 */
public interface Evaluator {

	Object eval(ScriptContext ctx);
}
