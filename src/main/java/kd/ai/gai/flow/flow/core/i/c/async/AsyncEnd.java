/*
 * Joins async branches at their end point. On a runtime flagged IS_ASYNC whose execution has no
 * "async_threads" property, it nulls every variable that is not an output and force-stops.
 * Otherwise it runs each AsyncActor, then calls D.sleep(10) and re-pushes itself at low priority
 * until every actor reports done, and then copies outputs to the parent. With arrayOutputVars,
 * each thread's element values are gathered into a map keyed by thread id and kept in the
 * "outputs" property across suspensions; without them, the first actor's outputVars are copied
 * directly. ResumeAsyncThread reads the same "isSuspend" and "outputs" keys.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.AsyncThreadsFailedException;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableMappingX;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;

public class AsyncEnd extends Command {
    private VariableImpl[] outputVars;
    private VariableMappingX[] arrayOutputVars;
    /**
     * Built once from outputVars and the element variables of arrayOutputVars; any flow variable
     * outside this set is nulled by cleanUselessVariables.
     */
    private Set<VariableImpl> usefulVars; //有用的变量，执行前应清除无用的变量。

    private final TaskExecutor executor;
    private final int maxThreads;

    private static final String KEY_IS_SUSPEND = "isSuspend";
    private static final String KEY_OUTPUTS = "outputs";

    public AsyncEnd(TaskExecutor executor, int maxThreads, VariableImpl[] outputVars, VariableMappingX[] arrayOutputVars) {
        // ResumeAsyncThread passes 19500000 to seekCommand to find this command, and
        // JumpToAsyncEnd returns the same number.
        super(19500000);

        this.outputVars = outputVars;
        this.arrayOutputVars = arrayOutputVars;

        this.usefulVars = collectUsefulVars(outputVars, arrayOutputVars);

        this.executor = executor;
        this.maxThreads = maxThreads;
    }

    /**
     * A null array adds nothing, so if both are null the set is empty and every flow variable gets
     * cleared; duplicate variables collapse into one entry.
     */
    private Set<VariableImpl> collectUsefulVars(VariableImpl[] outputVars, VariableMappingX[] arrayOutputVars) {
        int length = getLength(outputVars) + getLength(arrayOutputVars);
        Set<VariableImpl> usefulVars = new HashSet<>(length);
        if (outputVars != null) {
            for (VariableImpl v : outputVars) {
                usefulVars.add(v);
            }
        }
        if (arrayOutputVars != null) {
            for (VariableMappingX v : arrayOutputVars) {
                usefulVars.add(v.getElementVariable());
            }
        }
        return usefulVars;
    }

    private static int getLength(Object[] array) {
        return array == null ? 0 : array.length;
    }

    @Override
    public int invoke(ExecutionImpl e) {
        // This branch-runtime case checks the same condition under which JumpToAsyncEnd returns 1:
        // only output values are kept before the stop.
        if (AsyncUtil.isAsync(e) && !e.contains("async_threads")) {
            cleanUselessVariables(e);
            e.forceStop();
            return 0;
        }
        List<AsyncActor> actors = AsyncUtil.getActors(e);
        // If any actor is unfinished, the execution is pushed back at low priority so this command
        // runs again later.
        if (!actorsIsDone(e, actors)) {
            D.sleep(10);
            e.getRuntime().pushLowPriority(e);
            return 0;
        }

        //处理输出变量
        if (arrayOutputVars != null) return outputMultiAsyncThreads(e, actors);

        // Without arrayOutputVars only the first actor of the list is read.
        return outputSingleAsyncThread(e, actors);
    }

    /**
     * 清除无用变量。
     */
    private void cleanUselessVariables(ExecutionImpl e) {
        FlowImpl flow = e.getRuntime().getFlow();
        // Walks the flow's variables by index and nulls each memory slot whose variable is not in
        // usefulVars.
        for (int i = 0, j = flow.variableCount(); i < j; i++) {
            VariableImpl v = flow.getVariable(i);
            if (!usefulVars.contains(v))
                e.getMemory().setAt(v, null);
        }
    }

    /**
     * run is invoked on all actors before any isDone check; the first unfinished actor gives
     * false, and an empty list gives true.
     */
    private boolean actorsIsDone(ExecutionImpl e, List<AsyncActor> actors) {
        for (AsyncActor actor : actors)
            actor.run();
        for (AsyncActor actor : actors)
            if (!actor.isDone()) return false;
        return true;
    }

    /**
     * Same pattern as actorsIsDone, but it tests the thread's "is_done" property through
     * AsyncUtil.isDone rather than the actor's own isDone.
     */
    private boolean actorsIsClosed(List<AsyncActor> actors) {
        for (AsyncActor actor : actors)
            actor.run();
        for (AsyncActor actor : actors)
            if(!AsyncUtil.isDone(actor.getThread())) return false;
        return true;
    }

    /**
     * If every thread is closed or any actor failed, results are written now; otherwise the
     * partial map is saved and the execution suspends.
     */
    private int outputMultiAsyncThreads(ExecutionImpl e, List<AsyncActor> actors) {
        List<Throwable> errors = new ArrayList<>(actors.size());
        Map<String, Map<String, Object>> mapValues = collecOutputs(e, actors, errors);

        if(actorsIsClosed(actors) || !errors.isEmpty())
            return handleOutputs(e, errors, mapValues);
        else
            return suspend(e, mapValues);
    }

    /**
     * Stores the map under "outputs" and sets "isSuspend" so ResumeAsyncThread will resubmit
     * branches; the single-thread path passes null here.
     */
    private int suspend(ExecutionImpl e, Map<String, Map<String, Object>> mapValues){
        e.setProperty(KEY_OUTPUTS, mapValues);
        e.setProperty(KEY_IS_SUSPEND, true);
        e.suspend();
        return 0;
    }

    /**
     * Outputs are written even when errors exist, so the parent receives whatever values were
     * collected; the method returns 1 on success, or else marks a business failure and pushes one
     * wrapped exception.
     */
    private int handleOutputs(ExecutionImpl e,List<Throwable> errors, Map<String, Map<String, Object>> mapValues){
        setOutputs(e, mapValues);

        if (errors.isEmpty()) return 1;

        e.bizFailed();
        e.getRuntime().pushError(wrap(e, errors));
        return 0;
    }

    /**
     * 线程输出的变量赋值给上级。
     */
    private void setOutputs(ExecutionImpl e, Map<String, Map<String, Object>> mapValues) {
        // Entries are read in map order, and a map that starts empty is a LinkedHashMap, so lists
        // follow the order in which threads were first seen. Example: threads t1 and t2 with
        // element x give the array variable [x of t1, x of t2]; a thread lacking x contributes
        // null.
        for (VariableMappingX arrayOutputVar : arrayOutputVars) {
            VariableImpl varImpl = arrayOutputVar.getArrayVariable();
            VariableImpl elementVarImpl = arrayOutputVar.getElementVariable();

            List<Object> values = new ArrayList<>(mapValues.size());
            for (Map.Entry<String, Map<String, Object>> entry : mapValues.entrySet()) {
                Map<String, Object> mapRuntimeValues = entry.getValue();
                values.add(mapRuntimeValues.get(elementVarImpl.getId()));
            }
            e.set(varImpl, values);
        }
    }

    /**
     * 为每个数组输出变量准备一个值列表。
     */
    private List<Object>[] prepareValuesArray(List<AsyncActor> actors) {
        // One list per entry of arrayOutputVars, each presized to the actor count.
        List<Object>[] values = new List[arrayOutputVars.length];
        for (int i = 0; i < values.length; i++)
            values[i] = new ArrayList<>(actors.size());
        return values;
    }

    /**
     * Returns the map saved by an earlier suspend, so values gathered before a suspension survive;
     * if nothing was saved it returns a new LinkedHashMap.
     */
    private Map<String,Map<String,Object>> getRestoredOutputs(ExecutionImpl e){
        Object outputs = e.getProperty(KEY_OUTPUTS);
        if (outputs == null)
            return new LinkedHashMap<>();

        return (Map<String,Map<String,Object>>)outputs;
    }
    /**
     * 搜集每一个线程的输出。
     */
    private Map<String, Map<String, Object>> collecOutputs(ExecutionImpl e, List<AsyncActor> actors, List<Throwable> errors) {
        // Starting from the restored map keeps the values of threads that were removed in an
        // earlier round.
        Map<String, Map<String, Object>> mapValues = getRestoredOutputs(e);

        for (AsyncActor actor : actors) {
            Throwable error = actor.getError();
            if (error != null) errors.add(error);

            // Each thread id keys its own map from element-variable id to value; a later round
            // overwrites those keys with current values.
            Map<String, Object> mapRuntimeValues = mapValues.computeIfAbsent(actor.getThread().getId(), k -> new HashMap<>());

            RuntimeImpl thread = actor.getThread();

            for (VariableMappingX arrayOutputVar : arrayOutputVars) {
                VariableImpl varImpl = arrayOutputVar.getElementVariable();
                Object value = thread.get(varImpl);
                mapRuntimeValues.put(varImpl.getId(), value);
            }

            // Finished threads are dropped from "async_threads" and unregistered from root memory;
            // unfinished ones share their interrupt queues with the main runtime.
            if(AsyncUtil.isDone(actor.getThread())){//如果线程运行完成，则清除线程。只适用于多线程
                AsyncUtil.removeAsyncActor(e, actor);
            }else{
                pushInterruptQueue(e, actor.getThread());
            }
        }

        return mapValues;
    }

    /**
     * Builds a single AsyncThreadsFailedException, tied to the node when the definition is a Node,
     * and attaches each branch error as suppressed.
     */
    private AsyncThreadsFailedException wrap(ExecutionImpl e, List<Throwable> errors) {
        AsyncThreadsFailedException error;
        if (e.getDefine() instanceof Node) {
            error = new AsyncThreadsFailedException((Node) e.getDefine());
        } else {
            error = new AsyncThreadsFailedException();
        }

        for (Throwable t : errors)
            error.addSuppressed(t);

        return error;
    }

    /**
     * An actor error fails the execution at once; an AsyncThreadsFailedException is pushed as is,
     * and any other error is wrapped first.
     */
    private int outputSingleAsyncThread(ExecutionImpl e, List<AsyncActor> actors) {
        AsyncActor actor = actors.get(0);
        //检测到错误，直接处理错误并返回。
        Throwable error = actor.getError();
        if (error != null) {
            e.bizFailed();
            if(error instanceof AsyncThreadsFailedException)
                e.getRuntime().pushError(error);
            else
                e.getRuntime().pushError(wrap(e, Collections.singletonList(error)));
            return 0;
        }

        // A thread not yet closed shares its interrupt queue and suspends the main execution with
        // no output map.
        if (!AsyncUtil.isDone(actor.getThread())) {
            pushInterruptQueue(e, actor.getThread());
            return suspend(e, null);
        }

        //输出变量到上级任务，并清除线程上下文。
        RuntimeImpl thread = actor.getThread();
        // outputVars must be non-null on this path; each variable is copied under the same
        // VariableImpl from the thread to the parent, and then the actor is removed.
        for (VariableImpl var : outputVars) {
            Object value = thread.get(var);
            e.set(var, value);
        }
        AsyncUtil.removeAsyncActor(e, actor);

        return 1;
    }


    /**
     * When the main queue is empty, everything is copied in order; otherwise only entries not
     * already present by equals are appended, so repeated polling adds no duplicates.
     */
    private void pushInterruptQueue(ExecutionImpl e, RuntimeImpl asyncThread) {//将子线程的inturruptQueue放入主线程，这样触发中断时才能找到子线程的cycle
        LinkedList<InterruptInfo> asyncThreadInterruptQueue = asyncThread.getInterruptQueue();
        LinkedList<InterruptInfo> interruptQueue = e.getRuntime().getInterruptQueue();
        if (interruptQueue.isEmpty()) {
            interruptQueue.addAll(asyncThreadInterruptQueue);
            return;
        }
        for (InterruptInfo interruptInfo : asyncThreadInterruptQueue) {
            if (!interruptQueue.contains(interruptInfo)) {
                interruptQueue.offer(interruptInfo);
            }
        }
    }

    /**
     * Read by ResumeAsyncThread so resumed actors are resubmitted with the same executor and
     * thread limit.
     */
    public TaskExecutor getExecutor() {
        return executor;
    }

    public int getMaxThreads() {
        return maxThreads;
    }
}
