/*
 * Marks keywords that open a structure and may supply a builder for it.
 */
package kd.ai.gai.flow.script.core;

/**
 * 开始一个结构的关键字（如 try）。getStatementBuilder() 非空时，解析器把关键字及其后的元素直到第一个 {...} 块
 * （或语句结束符）交给它构造，结果作为一个元素留在当前语句中；为空时关键字作为普通元素参与分析。
 */
public interface StatementStart {

	StatementBuilder getStatementBuilder();
}
