package kd.ai.gai.flow.flow.core.i.c.trans;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;

/**
 * 智能合并：同一父执行下没有其他活动的执行还能（经普通转移）到达本节点时，节点执行一次。
 * 否则放入低优先级队列，稍后再判断（普通队列为空时先等待10毫秒，不占满控制器）。
 */
public class SmartMerge extends AbstractMerge {

    @Override
    public int invoke(ExecutionImpl e) {
        NodeImpl node = (NodeImpl) e.getDefine();
        for (ExecutionImpl s : e.getParent().getChildren()) {
            if (s.getDefine() != node && s.getDefine() instanceof NodeImpl && s.getMemory() == e.getMemory()
                    && ((NodeImpl) s.getDefine()).canReach(node)) {
                RuntimeImpl runtime = e.getRuntime();
                if (runtime.executionQueueIsEmpty()) {
                    D.sleep(10);
                }
                runtime.pushLowPriority(e);
                return 0;
            }
        }
        return merge(arrivals(e));
    }
}
