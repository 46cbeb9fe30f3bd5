/*
 * Parallel split that takes every normal outgoing transition of the node.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 与分支操作（And-Split）：进行节点的每一个普通转移，不判断条件。
 */
public class AndSplit extends AbstractTransit {

    /**
     * Collected once at construction; conditions on these transitions are never evaluated.
     */
    private final List<TransitionImpl> trans = new ArrayList<>();

    public AndSplit(NodeImpl node) {
        super(20000000);
        for (TransitionImpl tran : node.getOutGoing()) {
            if (tran.getType() == Transition.Type.NORMAL) {
                trans.add(tran);
            }
        }
    }

    @Override
    List<TransitionImpl> findNext(ExecutionImpl e) {
        // Returns the same list instance on every call.
        return trans;
    }
}
