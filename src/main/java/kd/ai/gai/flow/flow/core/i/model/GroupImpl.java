/*
 * Named set of variables with no micro-program. Nodes see its variables through join.
 */
package kd.ai.gai.flow.flow.core.i.model;

/**
 * 变量组：组中的变量对加入组的节点（{@link NodeImpl#join(GroupImpl)}）可见。
 */
public class GroupImpl extends AbstractVariableScope {

    public GroupImpl(FlowImpl flow, String id, String title) {
        super(flow, id, title);
    }

    /**
     * Nothing to compile, because a group holds only variables.
     */
    @Override
    void compile() {
    }
}
