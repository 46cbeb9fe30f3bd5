/*
 * Collects a flow definition step by step on one FlowImpl and compiles it in end. Variables,
 * inputs and outputs go to the flow's root, and nodes and groups are created against the flow.
 * Transitions and group members look nodes up by id through getNode, so a node must already be
 * known to the flow before anything refers to it.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.GroupImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.bos.dataentity.resource.ResManager;

/**
 * 流程构建器：声明流程变量、输入输出、节点、组和转移，{@link #end()} 编译流程。
 */
public class FlowBuilder {

    private final FlowImpl flow;

    FlowBuilder(FlowImpl flow) {
        this.flow = flow;
    }

    /**
     * 声明流程级变量。
     */
    public void variable(String id, String name, String title, DataType type) {
        flow.getRoot().addVariable(id, name, title, type);
    }

    /**
     * 把变量加为流程输入，{@code execute(args)} 按加入顺序赋值。
     */
    public void addInput(String name) {
        flow.addInput(flow.getRoot().retrieveVariable(name));
    }

    /**
     * 把变量加为流程输出，流程关闭后 {@code getOutput()} 按加入顺序返回。
     */
    public void addOutput(String name) {
        flow.addOutput(flow.getRoot().retrieveVariable(name));
    }

    /**
     * 新建顶层节点。
     */
    public NodeBuilder node(String id, String title) {
        return new NodeBuilder(new NodeImpl(flow, flow.getRoot(), id, title));
    }

    public GroupBuilder group(String id, String title) {
        return new GroupBuilder(flow, new GroupImpl(flow, id, title));
    }

    public Transition transition(String id, String title, String from, String to, Transition.Type type) {
        // Both ends are resolved at this point, so an unknown from or to id fails here with
        // IscBizException, not later at compile time.
        return new TransitionImpl(flow, id, title, getNode(flow, from), getNode(flow, to), type);
    }

    /**
     * 编译并返回流程。
     */
    public Flow end() {
        // Compiles in place and returns the very object that was built, not a copy.
        flow.compile();
        return flow;
    }

    /**
     * Package-private so that GroupBuilder shares this lookup and its error message, which names
     * the flow and the missing id.
     */
    static NodeImpl getNode(FlowImpl flow, String id) {
        NodeImpl node = flow.getNode(id);
        if (node == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程“%1$s”中没有节点“%2$s”。",
                    "FlowBuilder_0", "ai-gai-flow", new Object[0]), flow, id));
        }
        return node;
    }
}
