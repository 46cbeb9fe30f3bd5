/*
 * Runs the shared transition step: a subclass picks the outgoing transitions through findNext, and
 * the final invoke either moves to their targets or reports that none applied. transitNext creates
 * one sibling execution per chosen transition, so subclasses only decide which transitions fire.
 */
package kd.ai.gai.flow.flow.core.i.c.trans;

import java.util.List;

import kd.ai.gai.flow.flow.core.exception.NoNextTransitException;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.DataAreaImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;
import kd.bos.dataentity.resource.ResManager;

/**
 * 转移操作抽象类，用于判定是否可以转移，以及转移目标。
 *
 */
abstract class AbstractTransit extends Command {

    protected AbstractTransit(int label) {
        super(label);
    }

    /**
     * 返回满足条件的转移对象。
     *
     * @param e 执行实例
     * @return 转移集合
     */
    abstract List<TransitionImpl> findNext(ExecutionImpl e);

    @Override
    public final int invoke(ExecutionImpl e) {
        List<TransitionImpl> trans = this.findNext(e);
        // A null result and an empty result are treated alike: the runtime gets a
        // NoNextTransitException, e is marked failed by bizFailed, and 0 is returned.
        if (trans != null && !trans.isEmpty()) {
            transitNext(e, trans);
            return 1;
        } else {
            // 没有满足的转移，触发异常。
            NoNextTransitException noTransit = new NoNextTransitException(
                    String.format(ResManager.loadKDString("节点{%s}没有满足条件的转移！", "AbstractTransit_0", "ai-gai-flow", new Object[0]), e)
            );
            e.getRuntime().pushError(noTransit);
            e.bizFailed();
            return 0;
        }
    }

    /**
     * 转移到下个节点。
     *
     * @param e     执行实例
     * @param trans 用于转移的流对象
     */
    static void transitNext(ExecutionImpl e, List<TransitionImpl> trans) {
        DataAreaImpl mem = e.getMemory();
        ExecutionImpl parent = e.getParent();
        RuntimeImpl runtime = e.getRuntime();
        // Each new execution takes e's parent, not e, so it becomes a sibling of e; all of them
        // share e's data area, into which every transition's data is transferred before its target
        // is pushed.
        for (TransitionImpl tran : trans) {
            // 转移数据。
            tran.transferData(mem);
            NodeImpl node = tran.getTarget();
            // 创建新执行实例（传递数据区）
            ExecutionImpl next = new ExecutionImpl(parent, node, mem);
            // 标记执行实例的转移来源
            next.setPrior(e.getId(), e.getDefine().getId(), tran.getId());
            // 开始下一个节点
            runtime.push(next);
        }
    }
}
