/*
 * Marks symbols and keywords that can close a statement. Keywords may also claim the rest of the
 * line as raw text.
 */
package kd.ai.gai.flow.script.core;

/**
 * 能结束语句的符号或关键字。分号、逗号和右括号是 StatementEnd；关键字是 StatementEnd 时，
 * 它开始的结构的块一结束，语句随之结束，除非下一个元素是运算符或非 StatementEnd 的 StatementStart（如 catch）。
 * getLiteralBuilder() 非空时，关键字之后到行尾的原文交给它构造成一个元素。
 */
public interface StatementEnd {

	LiteralBuilder getLiteralBuilder();
}
