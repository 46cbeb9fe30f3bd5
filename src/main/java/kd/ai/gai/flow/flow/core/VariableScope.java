package kd.ai.gai.flow.flow.core;

/**
 * 变量作用域：按名称查找可见的变量。
 */
public interface VariableScope extends ProcessElement {

    /**
     * 按作用域查找变量，找不到时返回null。
     */
    Variable findVariable(String name);
}
