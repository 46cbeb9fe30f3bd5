/*
 * Starts an async section of a flow by building one child runtime, or one per element of an array
 * variable, each given deep copies of the chosen input variables and wrapped in an AsyncActor. The
 * matching async-end execution is created or reused, queued at low priority on the parent runtime,
 * and given the actor list. Each child is registered in the root memory and tagged with that end's
 * id. The actors are then handed to AsyncUtil with the executor and a thread cap. invoke returns
 * 0, so the parent's progress continues from the async end.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.FlowTrace;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.model.AbstractExecutable;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableMappingX;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;
import kd.ai.gai.flow.script.feature.tool.data.DeepClone;

public class AsyncBegin extends Command {
    //异步的线程池
    private final TaskExecutor executor;
    //数组拆分变量，空代表不是数据类的拆分
    private final VariableMappingX arraySplitVar;

    //协程的用户自己需要的数据填写值
    private final VariableImpl[] inputVars;

    private final NodeImpl asyncEndNode;

    private final int maxThreads;

    public AsyncBegin(TaskExecutor executor,
                      VariableMappingX arraySplitVar,
                      VariableImpl[] inputVars,
                      NodeImpl asyncEndNode,
                      int maxThreads) {
        super(3999999);
        this.executor = executor;
        this.arraySplitVar = arraySplitVar;
        this.inputVars = inputVars;
        this.asyncEndNode = asyncEndNode;
        // At least two: a configured 0 or 1 becomes 2, while 5 stays 5.
        this.maxThreads = Math.max(2, maxThreads);
    }

    /**
     * 异步实现：创建小协程，准备异步结束的执行，再把小协程作为actor提交到线程池并发执行
     */
    @Override
    public int invoke(ExecutionImpl asyncBegin) {
        List<RuntimeImpl> threads = createAsyncThreads(asyncBegin);

        // The end execution is created before the actors so each child can record its id.
        ExecutionImpl asyncEnd = createAsyncEnd(asyncBegin);

        List<AsyncActor> actors = prepareAsyncActors(threads, asyncBegin, asyncEnd);
        //这里利用线程池将任务全部提交，从而控制协程的线程池数
        AsyncUtil.submitAsyncActors(this.executor, this.maxThreads, actors);
        // PARENT HANDLES NEXT BEHAVIOR AFTER ASYNCEND
        return 0;
    }

    /**
     * 把小协程转成actor，然后把他们设置到异步结束的执行上
     */
    private List<AsyncActor> prepareAsyncActors(List<RuntimeImpl> threads,
                                                ExecutionImpl asyncBegin,
                                                ExecutionImpl asyncEnd) {
        List<AsyncActor> actors = new ArrayList<>(threads.size());
        for (RuntimeImpl thread : threads) {
            // REGISTER THE THREAD TO THE ROOT MEMORY
            asyncEnd.getRuntime().getRootMemory().registerAsyncThread(thread);

            // MUST RECORD THE PARENT ASYNCEND ID
            thread.setParentAsyncEndId(asyncEnd.getId());
            actors.add(new AsyncActor(thread));
        }
        AsyncUtil.setActors(asyncEnd, actors);
        return actors;
    }

    /**
     * 生成异步结束的执行
     */
    private ExecutionImpl createAsyncEnd(ExecutionImpl asyncBegin) {
        // When begin and end are the same node, the current execution is reused: it is moved with
        // seek and queued at low priority instead of creating a second execution.
        if (this.asyncEndNode == asyncBegin.getDefine()) {
            asyncBegin.seek(19500000);
            asyncBegin.getRuntime().pushLowPriority(asyncBegin);
            return asyncBegin;

        } else {
            ExecutionImpl asyncEnd = new ExecutionImpl(
                    asyncBegin.getParent(),
                    this.asyncEndNode,
                    asyncBegin.getMemory()
            );
            // Links the new end back to the begin execution and node; the begin execution is then
            // stopped and the end queued.
            asyncEnd.setPrior(asyncBegin.getId(), asyncBegin.getDefine().getId(), null);

            asyncBegin.stop();
            asyncBegin.getRuntime().pushLowPriority(asyncEnd);
            return asyncEnd;
        }
    }

    /**
     * 创建协程，如果是数组拆分的直接按数据长度分成N个协程，如果不是就一个协程
     */
    private List<RuntimeImpl> createAsyncThreads(ExecutionImpl asyncBegin) {
        if (this.arraySplitVar == null) {
            RuntimeImpl thread = createAsyncThread(asyncBegin, 1);
            return D.asList(thread);
        }

        VariableImpl arrayVariable = this.arraySplitVar.getArrayVariable();
        @SuppressWarnings("unchecked")
        Collection<Object> values = (Collection<Object>) asyncBegin.get(arrayVariable);
        // A null array yields no children, yet the async end is still created and queued with an
        // empty actor list.
        if (values == null) {
            return Collections.emptyList();
        }

        VariableImpl elementVariable = this.arraySplitVar.getElementVariable();
        List<RuntimeImpl> threads = new ArrayList<>(values.size());
        int seq = 0;
        for (Object value : values) {
            // Sequence numbers start at 1 and follow the collection's iteration order; each child
            // gets its element in the element variable.
            ++seq;
            RuntimeImpl thread = createAsyncThread(asyncBegin, seq);
            thread.set(elementVariable, value);
            threads.add(thread);
        }
        return threads;
    }

    /**
     * 创建小协程
     */
    private RuntimeImpl createAsyncThread(ExecutionImpl asyncBegin, int seq) {
        AbstractExecutable asyncBeginNode = asyncBegin.getDefine();

        String runtimeId = asyncBegin.getRuntime().getId() == null ?
                FlowRuntime.getMainRuntimeId() : asyncBegin.getRuntime().getId();

        // For example, runtime id R1, seq 2 and node id N5 give "[R1].2/N5"; a null runtime id
        // uses the main runtime id instead.
        String id = '[' + runtimeId + "]." + seq +
                '/' + asyncBeginNode.getId();
        FlowImpl flow = asyncBeginNode.getFlow();

        RuntimeImpl thread = new RuntimeImpl(flow, id);
        //设置这些小协程为异步
        AsyncUtil.setAsync(thread, this.asyncEndNode);
        thread.setStartupX(asyncBeginNode.getId());
        thread.setHost(asyncBegin.getRuntime().getHost());
        thread.setCancellationToken(asyncBegin.getRuntime().getCancellationToken());

        FlowTrace flowTrace = asyncBegin.getRuntime().getFlowTrace();
        // Each child gets its own copy of the trace, while host and cancellation token are passed
        // on from the parent runtime.
        thread.setFlowTrace(flowTrace.clone());

        //复制变量，就是把父协程的变量进行复制给他
        for (VariableImpl var : this.inputVars) {
            Object value = asyncBegin.get(var);
            //深拷贝，保证不做同时操作
            Object cloned = DeepClone.clone(value);
            thread.set(var, cloned);
        }
        return thread;
    }

}
