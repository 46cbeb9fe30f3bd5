/*
 * Describes how an operator binds. The three kind flags are distinct bits, so one operator can
 * combine them, for example BINARY|PREFIX.
 */
package kd.ai.gai.flow.script.core;

/**
 * 运算符。priority() 越大结合越紧（赋值为1，成员访问与调用为10）；优先级为0的前缀运算符取其后的整个表达式。
 * type() 是位组合：{@link #PREFIX}、{@link #POSTFIX}、{@link #BINARY}，例如“-”是 BINARY|PREFIX，
 * 其前缀形式按一元运算的优先级（8）结合。
 * 运算符若是 Constructor，则由 analyze 构造求值器；否则若是 NativeFunction，则以求值后的操作数调用它。
 */
public interface Operator {
	int PREFIX = 1;
	int POSTFIX = 2;
	int BINARY = 4;

	int priority();

	int type();
}
