/*
 * An assignment target that stores a value into the script context and returns it.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptContext;

/**
 * 可赋值的目标（名称、成员）；Script.asSetter() 返回它。返回所赋的值。
 */
public interface Storer {

	Object set(ScriptContext ctx, Object value);
}
