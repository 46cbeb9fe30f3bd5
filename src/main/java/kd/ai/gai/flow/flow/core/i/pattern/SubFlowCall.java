/*
 * Prepares a node to run a child flow: apply stores the loader on the node and inserts a
 * StartSubFlow instruction with the resolved input variables. It then sets an Output whose source
 * list is null, so results come from the child flow's own output variables in order and go to the
 * resolved outputs.
 */
package kd.ai.gai.flow.flow.core.i.pattern;

import kd.ai.gai.flow.flow.core.i.c.composite.StartSubFlow;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.Output;
import kd.ai.gai.flow.flow.core.i.model.Pattern;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.SubFlowLoader;

/**
 * 调用子流程：节点的变量 inputs 依次作为子流程的输入，子流程的输出依次写回节点的变量 outputs。
 * 与多实例子节点一样占用 CALL_CHILDREN 位置。
 */
public class SubFlowCall extends Pattern {

    private final SubFlowLoader loader;
    private final String[] inputs;
    private final String[] outputs;

    public SubFlowCall(SubFlowLoader loader, String[] inputs, String[] outputs) {
        super(700, "CALL_SUB_FLOW", "CALL_CHILDREN");
        this.loader = loader;
        this.inputs = inputs;
        this.outputs = outputs;
    }

    @Override
    public void apply(NodeImpl node) {
        node.setSubFlowLoader(loader);
        node.insert(new StartSubFlow(loader, retrieve(node, inputs)));
        node.setOutput(new Output(null, retrieve(node, outputs)));
    }

    private static VariableImpl[] retrieve(NodeImpl node, String[] names) {
        // A null names array yields an empty array, so a call with no inputs or outputs still
        // builds a valid instruction and Output.
        VariableImpl[] vars = new VariableImpl[names == null ? 0 : names.length];
        for (int i = 0; i < vars.length; i++) {
            vars[i] = node.retrieveVariable(names[i]);
        }
        return vars;
    }
}
