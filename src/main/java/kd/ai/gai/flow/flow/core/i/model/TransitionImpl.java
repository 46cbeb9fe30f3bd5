/*
 * A directed link between two nodes with a type and an optional Condition. The constructor itself
 * adds the transition to the source's outgoing list and the target's incoming list, so building
 * one is enough to wire it into the graph.
 */
package kd.ai.gai.flow.flow.core.i.model;

import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.runtime.DataAreaImpl;
import kd.ai.gai.flow.flow.core.plugin.Condition;

/**
 * 节点之间的转移。创建时登记到源节点的出口与目标节点的入口。
 */
public class TransitionImpl extends AbstractElement implements Transition {

    private final NodeImpl source;
    private final NodeImpl target;
    private final Type type;
    /**
     * Null until setCondition is called; the only field that can change after construction.
     */
    private Condition condition;

    public TransitionImpl(FlowImpl flow, String id, String title, NodeImpl source, NodeImpl target, Type type) {
        super(flow, id, title);
        this.source = source;
        this.target = target;
        this.type = type;
        // Because registration happens here, every construction adds the transition to both nodes
        // again. A transition object should only be created when it belongs in the graph.
        source.addOutGoing(this);
        target.addInComing(this);
    }

    public NodeImpl getSource() {
        return source;
    }

    public NodeImpl getTarget() {
        return target;
    }

    @Override
    public Type getType() {
        return type;
    }

    public Condition getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * 转移不携带数据映射：目标执行与源执行共用同一数据区，这里没有要转移的数据。
     */
    public void transferData(DataAreaImpl mem) {
    }

    /**
     * A transition holds no instructions, so there is nothing to compile.
     */
    @Override
    void compile() {
    }
}
