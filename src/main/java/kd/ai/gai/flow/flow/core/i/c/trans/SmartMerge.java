/*
 * Join that waits until no other sibling execution in the same memory can still reach this node.
 * Parked executions are re-checked when a sibling ends.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 智能合并：同一父执行下没有其他活动的执行还能（经普通转移）到达本节点时，节点执行一次。
 * 否则停在这里（不入队列，不占用控制器），同一父执行下的其他执行结束时再判断（见 {@link
 * kd.ai.gai.flow.flow.core.i.c.common.Lifecycle} 的结束指令）。
 */
public class SmartMerge extends AbstractMerge {

    @Override
    public int invoke(ExecutionImpl e) {
        NodeImpl node = (NodeImpl) e.getDefine();
        for (ExecutionImpl s : e.getParent().getChildren()) {
            // Only siblings on other nodes in the same data area that can reach this node through
            // normal transitions block the merge.
            if (s.getDefine() != node && s.getDefine() instanceof NodeImpl && s.getMemory() == e.getMemory()
                    && ((NodeImpl) s.getDefine()).canReach(node)) {
                // Returns 0 and parks without re-queueing; the end command of a sibling pushes
                // this execution again.
                return 0;
            }
        }
        // Once nothing else can arrive, earlier arrivals on this node are ended and this execution
        // continues.
        return merge(arrivals(e));
    }
}
