/*
 * Lets an element report its script line, so failures can be traced back to source.
 */
package kd.ai.gai.flow.script.feature.control.advanced;

/**
 * 能报告所在脚本行号的元素；求值失败时 Util.eval 据此补充脚本行的栈帧。
 */
public interface Debuggable {

	int line();
}
