/*
 * Guarded choice. Every normal transition whose condition holds is taken, and when none holds, the
 * unconditional normal transitions serve as the fallback.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 默认分支（节点既不是与分支也不是或分支时）：进行条件成立的普通转移；
 * 没有成立的条件时，进行每一个无条件的普通转移（条件是守卫，无条件转移是默认路径）。
 */
public class DefaultChoice extends AbstractTransit {

    private final List<TransitionImpl> conditional = new ArrayList<>();
    private final List<TransitionImpl> others = new ArrayList<>();

    public DefaultChoice(NodeImpl node) {
        super(20000000);
        for (TransitionImpl tran : node.getOutGoing()) {
            if (tran.getType() == Transition.Type.NORMAL) {
                (tran.getCondition() != null ? conditional : others).add(tran);
            }
        }
    }

    @Override
    List<TransitionImpl> findNext(ExecutionImpl e) {
        List<TransitionImpl> targets = new ArrayList<>(1);
        for (TransitionImpl tran : conditional) {
            // All true conditions are taken, not just the first.
            if (tran.getCondition().test(e)) {
                targets.add(tran);
            }
        }
        // Example: with c1 false, c2 false and one unconditional transition u, u is taken. If c1
        // is true, only c1 is taken and u is skipped. With no unconditional transitions, the
        // result may be empty.
        return targets.isEmpty() ? others : targets;
    }
}
