/*
 * Child-flow launch step. It copies the current execution's values into a new data area for the
 * loaded flow, then queues an execution of that flow's root node.
 */
package kd.ai.gai.flow.flow.core.i.c.composite;

import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.c.DebuggerBreakpoint;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.runtime.DataAreaImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.plugin.SubFlowLoader;

/**
 * 启动子流程：加载子流程，在宿主为当前执行的子数据区中运行它的根节点；
 * inputs[i] 的值作为子流程第 i 个输入变量的值。子数据区结束时由节点的 Output 输出结果。
 */
public class StartSubFlow extends Command implements DebuggerBreakpoint {

    private final SubFlowLoader loader;
    private final VariableImpl[] inputs;

    public StartSubFlow(SubFlowLoader loader, VariableImpl[] inputs) {
        super(10000000);
        this.loader = loader;
        this.inputs = inputs;
    }

    @Override
    public int invoke(ExecutionImpl e) {
        // The loader picks the flow for each execution; the result must be a FlowImpl because of
        // the cast.
        FlowImpl subflow = (FlowImpl) loader.getFlow(e);
        List<VariableImpl> vars = subflow.getInputVariables();
        // Inputs are matched by position: inputs[i] feeds the sub-flow's i-th input variable. The
        // sub-flow must declare at least inputs.length inputs, or vars.get throws.
        int[] addresses = new int[inputs.length];
        Object[] values = new Object[inputs.length];
        for (int i = 0; i < inputs.length; i++) {
            addresses[i] = vars.get(i).getAddress();
            // Values are read once, at launch; later changes in the caller are not seen by the
            // sub-flow.
            values[i] = e.get(inputs[i]);
        }
        // The area is hosted by e and laid out by the sub-flow's variable table. Only the listed
        // addresses start with values.
        DataAreaImpl area = new DataAreaImpl(e, subflow, addresses, values);
        e.getRuntime().push(new ExecutionImpl(e, subflow.getRoot(), area));
        // Returns 1 without waiting; the following 10000001 wait command keeps the parent parked
        // until the child execution ends.
        return 1;
    }
}
