/*
 * Drives a flow runtime to completion by draining its queue of executions and stepping each one
 * until it finishes, yields, or the trace reports an interruption. Errors are never thrown
 * mid-run: exceptions and node failures are pushed onto the runtime's error stack, and node
 * failures are wrapped with the failing node. After the trace is closed, the public entry point
 * rethrows any recorded error, then handles interruption and finally cancellation. Interrupt and
 * cancel handling only run when the runtime carries a cancellation token.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.AsyncThreadsFailedException;
import kd.ai.gai.flow.flow.core.FlowTrace;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.exception.NodeExecuteException;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.bos.dataentity.utils.StringUtils;

public final class ControllerImpl {

    /**
     * Convenience entry that always clears earlier errors before running.
     */
    public static void execute(RuntimeImpl runtime) {
        execute(runtime, true);
    }

    /**
     * 执行流程运行时
     *
     * @param runtime    流程运行时
     * @param resetError 是否重置错误
     */
    public static void execute(RuntimeImpl runtime, boolean resetError) {
        if (resetError) {
            runtime.resetError();
        }
        FlowTrace trace = runtime.getFlowTrace();
        // An exception escaping a step is recorded rather than propagated, so the finally block
        // always closes the flow trace first.
        try {
            execute(runtime, trace);
            runtime.setStopped(true);
        } catch (Exception ex) {
            runtime.pushError(ex);
        } finally {
            runtime.setStopped(false);
            trace.endFlow();
        }
        // If an error is recorded it is thrown here, which also skips the interrupt and cancel
        // handling below.
        checkError(runtime);
        handleInterrupt(runtime);
        handleCancel(runtime);
    }

    private static void handleCancel(RuntimeImpl runtime) {
        // 已取消时终止运行时及所有未关闭的异步分支
        if (runtime.getCancellationToken() != null && runtime.getCancellationToken().isCancelled()) {
            runtime.setTerminated();
            runtime.getRootMemory().getAsyncThreads().forEach((key, asyncThread) -> {
                if (!asyncThread.isClosed()) {
                    asyncThread.terminate();
                }
            });
        }
    }

    private static void handleInterrupt(RuntimeImpl runtime) {
        // Applies only when a token exists and is not cancelled, to a runtime with no id that is
        // not terminated; the popped interrupt info is consumed even when no application is
        // notified.
        if (runtime.getCancellationToken() != null && !runtime.getCancellationToken().isCancelled()) {
            if (runtime.getId() == null && !runtime.isTerminated()) {
                InterruptInfo interruptInfo = runtime.popInterruptInfo();
                if (interruptInfo != null && StringUtils.isNotEmpty(interruptInfo.getResumePoint().getNodeId())) {
                    // 通知中断节点所属的应用
                    NodeImpl node = runtime.getFlow().getNode(interruptInfo.getResumePoint().getNodeId());
                    if (node.getApplication() != null) {
                        node.getApplication().onRuntimeInterrupt(interruptInfo);
                    }
                }
            }
        }
    }

    private static void checkError(RuntimeImpl runtime) {
        Throwable error = runtime.getError();
        if (error != null) {
            throw D.e(error);
        }

    }

    /**
     * Pops executions one at a time until the queue is empty or one reports an interruption, which
     * ends the whole run and leaves the rest queued.
     */
    private static void execute(RuntimeImpl runtime, FlowTrace trace) {

        ExecutionImpl execution = runtime.pop();
        while (execution != null) {
            boolean interupted = execute(runtime, trace, execution);
            if (interupted) {
                runtime.setStopped(false);
                break;
            }
            execution = runtime.pop();
        }
    }

    /**
     * 如果返回true，说明执行被中断，外层应停止执行。
     */
    private static boolean execute(RuntimeImpl runtime, FlowTrace trace, ExecutionImpl execution) {
        boolean interupted;
        // Each pass snapshots the recorded error so only an error raised by this step counts as
        // failure. Example: null before, E after gives failure and wrapping; E before and the same
        // E after counts as success.
        while (execution.getIp() >= 0) {
            Throwable error = runtime.getError();
            trace.begin(execution);
            boolean success = false;
            interupted = false;
            boolean isContinue = false;
            try {
                isContinue = execution.execute();
                Throwable errorAfter = runtime.getError();
                success = errorAfter == null || error == errorAfter;
                if (!success) {
                    wrapNodeError(runtime, execution, errorAfter);
                }
            } finally {
                // Runs even if the step throws, closing the trace entry with success false; its
                // return value is the interruption flag.
                interupted = trace.end(execution, success);
            }
            // A step that does not ask to continue ends this execution normally, so the caller
            // moves to the next queued one.
            if (!isContinue) {
                return false;
            } else if (interupted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the newest error with a NodeExecuteException carrying the node, so the stack holds
     * one entry for the failure; non-node definitions and async-branch failures keep the original
     * error.
     */
    private static void wrapNodeError(RuntimeImpl runtime, ExecutionImpl execution, Throwable error) {
        if (!(execution.getDefine() instanceof Node)) {
            return;
        }
        if (error instanceof AsyncThreadsFailedException) {
            return;
        }
        runtime.popError();
        runtime.pushError(NodeExecuteException.wrap((Node) execution.getDefine(), error));
    }

}
