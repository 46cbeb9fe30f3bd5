/*
 * Builds a variable group and assigns nodes to it by id.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.GroupImpl;

/**
 * 组构建器：组中的变量对加入组的节点可见。
 */
public class GroupBuilder {

    private final FlowImpl flow;
    private final GroupImpl group;

    GroupBuilder(FlowImpl flow, GroupImpl group) {
        this.flow = flow;
        this.group = group;
    }

    public void variable(String id, String name, String title, DataType type) {
        group.addVariable(id, name, title, type);
    }

    public void addMember(String nodeId) {
        // An unknown id throws IscBizException from FlowBuilder.getNode; otherwise the node
        // records the group through join.
        FlowBuilder.getNode(flow, nodeId).join(group);
    }
}
