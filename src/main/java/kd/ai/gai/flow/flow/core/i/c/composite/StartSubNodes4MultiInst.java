/*
 * Multi-instance launch step. It splits a collection variable, gives each element its own data
 * area with a fixed address layout, and queues every start child node in every area.
 * Collection-typed return variables are pre-sized before launch so that results can be stored by
 * element position.
 */
package kd.ai.gai.flow.flow.core.i.c.composite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import kd.ai.gai.flow.dt.CollectionDataType;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.c.DebuggerBreakpoint;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.runtime.DataAreaImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 多实例启动子节点：分割变量的每个元素一个子数据区，其中分割变量的影子取该元素、计数变量取元素序号、
 * 参数变量取当前值，然后在其中启动开始子节点。列表类型的返回变量先置为元素个数的空列表，
 * 各实例结束时按序号填入（见 {@code Output}），所以结果保持元素顺序。
 */
public class StartSubNodes4MultiInst extends Command implements DebuggerBreakpoint {

    private final NodeImpl node;
    private final VariableImpl splitVar;
    private final VariableImpl[] returnVars;
    private final int[] addresses;
    private final VariableImpl[] paramVars;

    public StartSubNodes4MultiInst(NodeImpl node, VariableImpl splitVar, VariableImpl splitShadow,
                                   VariableImpl[] paramVars, VariableImpl[] returnVars, VariableImpl countVar) {
        super(10000000);
        this.node = node;
        this.splitVar = splitVar;
        this.paramVars = paramVars;
        this.returnVars = returnVars;
        // Address layout for each instance area: [0] is the split shadow, [1] is the counter, and
        // [2..] are the params in order. Two params give a length of 4.
        this.addresses = new int[paramVars.length + 2];
        addresses[0] = splitShadow.getAddress();
        addresses[1] = countVar.getAddress();
        for (int i = 0; i < paramVars.length; i++) {
            addresses[i + 2] = paramVars[i].getAddress();
        }
    }

    @Override
    public int invoke(ExecutionImpl e) {
        Collection<?> values = (Collection<?>) e.get(splitVar);
        // A null collection is treated as empty.
        int n = values == null ? 0 : values.size();
        for (VariableImpl r : returnVars) {
            if (r.getType() instanceof CollectionDataType) {
                // Example: n = 3 gives [null, null, null], so each instance can write its slot by
                // index, whatever order the instances finish in. This happens even when n is 0,
                // which leaves an empty list.
                e.set(r, new ArrayList<>(Collections.nCopies(n, null)));
            }
        }
        if (n == 0) {
            // No element means no child execution. Returning 1 reaches the wait command, which
            // finds no children and continues.
            return 1;
        }
        int seq = 0;
        for (Object value : values) {
            // Every element gets a fresh array and area, so instances never share values.
            Object[] inputs = new Object[addresses.length];
            inputs[0] = value;
            // The counter is zero-based: the first element gets 0.
            inputs[1] = seq++;
            for (int i = 0; i < paramVars.length; i++) {
                // Param values are read at launch and copied into every instance.
                inputs[i + 2] = e.get(paramVars[i]);
            }
            DataAreaImpl area = new DataAreaImpl(e, node.getFlow(), addresses, inputs);
            // Every start child runs in every instance: 3 elements and 2 start children give 6
            // executions. Children of one instance share its area.
            for (NodeImpl child : node.getChildren()) {
                if (child.isStart()) {
                    e.getRuntime().push(new ExecutionImpl(e, child, area));
                }
            }
        }
        return 1;
    }
}
