/*
 * Stops a node from firing a compensation that its parent execution has already registered. It
 * compares the node's outgoing COMPENSATION transitions with the ID set that RegisterCompensation
 * keeps for the parent execution.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.Set;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.bos.dataentity.resource.ResManager;

/**
 * 检查节点的补偿，防止重复触发相同的补偿。
 *
 */
public final class CheckCompensation extends Command {

    /**
     * CheckCompensation 指令。
     */
    public static final Command CMD = new CheckCompensation();

    private CheckCompensation() {
        super(2000001);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        ExecutionImpl p = e.getParent();
        Set<String> set = RegisterCompensation.getCandidates(p);
        NodeImpl node = (NodeImpl) e.getDefine();
        // Only COMPENSATION transitions are checked; the first match pushes an IscBizException
        // naming the node's title, marks e as failed and returns 0, while no match returns 1.
        for (TransitionImpl t : node.getOutGoing()) {
            if (t.getType() == Transition.Type.COMPENSATION && set.contains(t.getId())) {
                // 触发相同的补偿，抛出异常
                Exception err = new IscBizException(String.format(ResManager.loadKDString("节点（%s）的补偿节点已经触发，禁止重复执行。", "CheckCompensation_0", "ai-gai-flow", new Object[0]), e.getDefine().getTitle()));
                e.getRuntime().pushError(err);
                e.bizFailed();
                return 0;
            }
        }
        return 1;
    }

    @Override
    public String toString() {
        return "check-compensation";
    }
}
