package kd.ai.gai.flow.script.core;

/**
 * 标记：该关键字构造的是语句（如 switch2），不作为表达式的值使用；引擎对它的分析与其他 Constructor 相同。
 */
public interface NotExpression {
}
