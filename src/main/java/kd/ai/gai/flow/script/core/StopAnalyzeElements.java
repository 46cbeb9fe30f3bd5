package kd.ai.gai.flow.script.core;

/**
 * 标记：StatementStart 关键字的构造器接收未经分析的元素（结构自行分析其块）。否则元素先分析再交给构造器。
 */
public interface StopAnalyzeElements {
}
