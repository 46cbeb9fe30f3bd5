/*
 * Picks the outgoing transitions an or-choice node follows. The constructor sorts the node's
 * NORMAL transitions once into conditional and unconditional ones, and each findNext tests only
 * the conditional ones against the execution. Transitions of any other type are never followed.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 或分支操作（Or-Choice）。
 * <p>
 * 或分支控制由节点（A）转移到其后续节点（B0、B1、...）。转移的规则是：
 * <ul>
 * <li>（1）带输出条件的转移，满足条件时进行转移；</li>
 * <li>（2）没有输出条件的转移，总是进行转移；</li>
 * </ul>
 *
 */
public class OrChoice extends AbstractTransit {

    // 没有输出条件的转移
    private List<TransitionImpl> others = new ArrayList<>(2);
    // 需要计算输出条件的转移
    private List<TransitionImpl> candidates = new ArrayList<>();

    public OrChoice(NodeImpl node) {
        super(20000000);
        for (TransitionImpl tran : node.getOutGoing()) {
            if (tran.getType() == Transition.Type.NORMAL) {
                if (tran.getCondition() != null) {
                    candidates.add(tran);
                } else {
                    others.add(tran);
                }
            }
        }
        // An empty unconditional list is stored as null, which findNext checks to skip appending.
        if (others.size() == 0) {
            others = null;
        } else {
            others = Collections.unmodifiableList(others);
        }
    }

    /**
     * 获取匹配的所有可用转移。
     *
     * @param e 执行实例
     * @return 返回满足条件的转移对象。
     */
    @Override
    List<TransitionImpl> findNext(ExecutionImpl e) {
        // With no NORMAL transitions at all the result is empty, which the base invoke treats as a
        // failed transition.
        if (candidates.size() == 0 && others == null) {
            return Collections.emptyList();
        }
        // testConditions returns a fresh ArrayList, so appending is safe; matched conditional
        // transitions come first, then the unconditional ones, e.g. T1 true, T2 false and T3
        // without condition give [T1, T3].
        List<TransitionImpl> targets = testConditions(e);
        if (others != null) {
            targets.addAll(others);
        }
        return targets;
    }

    /**
     * 判断所有备选转移的条件。
     *
     * @param e 执行实例
     * @return 满足条件的转移
     */
    private List<TransitionImpl> testConditions(ExecutionImpl e) {
        List<TransitionImpl> targets = new ArrayList<>(1);
        for (TransitionImpl tran : candidates) {
            if (tran.getCondition().test(e)) {
                // 满足条件转移
                targets.add(tran);
            }
        }
        return targets;
    }
}
