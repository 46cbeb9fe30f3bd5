/*
 * Base of node merge commands. arrivals finds sibling executions waiting on the same node, and
 * merge ends them so that only the current execution continues.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 合并操作（标签 1000000，节点开始之前）。到达节点的每个转移都产生一个执行；
 * 合并成立时，当前执行继续，其他已到达（尚未越过合并指令）的同一节点的兄弟执行结束。
 */
abstract class AbstractMerge extends Command {

    AbstractMerge() {
        super(1000000);
    }

    /**
     * 同一父执行、同一数据区中，同一节点上尚未越过合并指令的其他执行。
     */
    static List<ExecutionImpl> arrivals(ExecutionImpl e) {
        List<ExecutionImpl> list = new ArrayList<>();
        for (ExecutionImpl s : e.getParent().getChildren()) {
            // A sibling counts when it sits on the same node in the same memory, with an ip that
            // is not negative and not past the current one. Executions that have gone beyond the
            // merge are not counted.
            if (s != e && s.getDefine() == e.getDefine() && s.getMemory() == e.getMemory()
                    && s.getIp() >= 0 && s.getIp() <= e.getIp()) {
                list.add(s);
            }
        }
        return list;
    }

    static int merge(List<ExecutionImpl> arrivals) {
        for (ExecutionImpl s : arrivals) {
            // Ends the other arrivals. The returned 1 lets the current execution go on into the
            // node.
            s.end();
        }
        return 1;
    }
}
