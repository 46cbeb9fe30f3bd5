/*
 * Typed, named flow variable that is also a process element.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.dt.DataType;

/**
 * 流程变量，在流程的变量表中有唯一的地址。
 */
public interface Variable extends ProcessElement {

    String getName();

    DataType getType();
}
