/*
 * Records a finished node's compensation transitions on its parent execution. CheckCompensation
 * reads that shared set later through getCandidates.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 登记补偿：节点的业务完成后（标签 19000001），把它的补偿转移登记在父执行上，
 * 以后同一父执行下再运行这个节点时由 {@link CheckCompensation} 拒绝。
 */
public final class RegisterCompensation extends Command {

    /**
     * One shared instance serves every node; all state is kept on the parent execution.
     */
    public static final Command CMD = new RegisterCompensation();

    private static final String PROPERTY = "compensations";

    private RegisterCompensation() {
        super(19000001);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        // Expects a parent execution. The set lives there, so every sibling under that parent sees
        // the same registrations.
        ExecutionImpl p = e.getParent();
        @SuppressWarnings("unchecked")
        Set<String> set = (Set<String>) p.getProperty(PROPERTY);
        // The set is created lazily on first registration and stored back on the parent.
        if (set == null) {
            set = new HashSet<>();
            p.setProperty(PROPERTY, set);
        }
        // Adds every compensation transition id of this node. Repeated runs add nothing new,
        // because the set ignores duplicates.
        for (TransitionImpl t : ((NodeImpl) e.getDefine()).getOutGoing()) {
            if (t.getType() == Transition.Type.COMPENSATION) {
                set.add(t.getId());
            }
        }
        return 1;
    }

    /**
     * 父执行上已登记的补偿转移id，没有时为空集合。
     */
    @SuppressWarnings("unchecked")
    static Set<String> getCandidates(ExecutionImpl p) {
        // Unlike invoke, a null parent is accepted here and yields the empty set.
        Object set = p == null ? null : p.getProperty(PROPERTY);
        // The empty set returned here is immutable; the real set is only created by invoke.
        return set == null ? Collections.emptySet() : (Set<String>) set;
    }

    @Override
    public String toString() {
        return "register-compensation";
    }
}
