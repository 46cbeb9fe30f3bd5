/*
 * Node of the flow graph: a variable scope with a parent.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 流程节点。顶层节点的父节点是流程的根节点。
 */
public interface Node extends VariableScope {

    Node getParent();
}
