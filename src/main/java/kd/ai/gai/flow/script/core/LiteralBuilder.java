/*
 * Turns the raw source text after a keyword into a single element.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptException;

/**
 * 把关键字之后到行尾的原文构造成一个元素（见 StatementEnd）。
 */
public interface LiteralBuilder {

	Object build(String text) throws ScriptException;
}
