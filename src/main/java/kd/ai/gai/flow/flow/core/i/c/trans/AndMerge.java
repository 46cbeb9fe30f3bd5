/*
 * Join that lets one execution continue only after executions have arrived through all of the
 * node's normal incoming transitions.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 与合并（And-Merge）：经过每一个普通入口转移都有执行到达后，节点执行一次；之前到达的执行停在这里等待。
 */
public class AndMerge extends AbstractMerge {

    /**
     * Fixed at construction from the normal incoming transition ids; other transition types are
     * not awaited.
     */
    private final Set<String> required = new HashSet<>();

    public AndMerge(NodeImpl node) {
        for (TransitionImpl tran : node.getInComing()) {
            if (tran.getType() == Transition.Type.NORMAL) {
                required.add(tran.getId());
            }
        }
    }

    @Override
    public int invoke(ExecutionImpl e) {
        List<ExecutionImpl> arrivals = arrivals(e);
        Set<String> arrived = new HashSet<>();
        // The current execution's own transition counts as arrived.
        arrived.add(e.getTransitionId());
        for (ExecutionImpl s : arrivals) {
            arrived.add(s.getTransitionId());
        }
        // Example: required is {t1, t2}. The first arrival via t1 sees {t1} and parks with 0. The
        // arrival via t2 sees {t1, t2}, ends the first and continues. Two arrivals on t1 still
        // count as one.
        return arrived.containsAll(required) ? merge(arrivals) : 0;
    }
}
