/*
 * A callable script function; its arguments arrive already evaluated.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptContext;

/**
 * 脚本可调用的函数，参数已求值。
 */
public interface NativeFunction extends Identifier {

	Object call(ScriptContext ctx, Object[] args);
}
