/*
 * Gives a script element the name the engine registers and looks it up by.
 */
package kd.ai.gai.flow.script.core;

/**
 * 有名称的脚本元素：函数、运算符、关键字、引用。引擎按名称登记和查找。
 */
public interface Identifier {

	String name();
}
