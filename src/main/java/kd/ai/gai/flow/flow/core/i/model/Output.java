/*
 * Copies values out of a finished child data area into the host execution's variables, pairing
 * from[i] with to[i] by index. If a target has a counter and a collection type, the value does not
 * replace the whole variable. It replaces one element of a copy of the host's list, at the index
 * held by the child's counter variable, so each instance fills its own slot.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collection;

import kd.ai.gai.flow.dt.CollectionDataType;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.i.runtime.DataAreaImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 子数据区结束时，把其中的变量值输出到宿主执行的变量（from[i] 到 to[i]）。
 * <p>
 * from 为 null 时（子流程调用）取子数据区所属流程的输出变量。目标变量登记了计数变量且是列表时
 * （多实例），值写在列表中该实例的序号上。
 */
public class Output {

    private final VariableImpl[] from;
    private final VariableImpl[] to;

    public Output(VariableImpl[] from, VariableImpl[] to) {
        this.from = from;
        this.to = to;
    }

    @SuppressWarnings("unchecked")
    public void output(DataAreaImpl area) {
        ExecutionImpl host = area.getHost();
        // With a null from, the flow's output variables are used in declared order. The loop runs
        // to to.length, so from must have at least as many entries as to.
        VariableImpl[] from = this.from != null ? this.from
                : area.getFlow().getOutputVariables().toArray(new VariableImpl[0]);
        for (int i = 0; i < to.length; i++) {
            Object value = area.getAt(from[i]);
            VariableImpl counter = to[i].getCounter();
            if (counter != null && to[i].getType() instanceof CollectionDataType) {
                // The host list is copied and the copy is written back with set. list.set throws
                // if the counter index is not inside the current list, e.g. index 3 on a list of 3
                // items.
                ArrayList<Object> list = new ArrayList<>((Collection<Object>) host.get(to[i]));
                list.set(D.i(area.getAt(counter)), value);
                value = list;
            }
            host.set(to[i], value);
        }
    }
}
