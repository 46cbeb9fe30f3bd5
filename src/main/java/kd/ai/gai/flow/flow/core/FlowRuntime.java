/*
 * One running instance of a compiled flow. It is started with execute or prepare, then driven by
 * signal, suspend, resume and terminate. It exposes its state, executions, root memory, output and
 * error. It also holds the trace, logger level and cancellation token used while it runs.
 */
package kd.ai.gai.flow.flow.core;

import java.util.List;

import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.ai.gai.flow.script.context.Context;

/**
 * 流程实例。作为上下文时读写根执行可见的变量。
 */
public interface FlowRuntime extends Context {

    enum State {
        Created, Running, Waiting, Suspended, Closed, Terminated
    }

    /**
     * 主运行时（id为空）在恢复点、异步分支id中使用的id。
     */
    static String getMainRuntimeId() {
        return "main";
    }

    String getId();

    Flow getFlow();

    State getState();

    boolean isStarted();

    boolean isRunning();

    boolean isSuspended();

    boolean isInterrupted();

    boolean queueIsEmpty();

    Execution getRootExecution();

    Execution getNext();

    Execution getLastExecution();

    Execution getExecution(String id);

    List<Execution> findExecution(Node node);

    DataArea getRootMemory();

    Object getProperty(String name);

    void execute(Object... args);

    void prepare(Object[] args);

    void signal(String executionId);

    void suspend();

    void resume();

    void resume(ResumePoint resumePoint, Object params);

    void terminate();

    void failed();

    List<?> getOutput();

    int getCounter();

    Throwable getError();

    EnactmentService getService();

    FlowTrace getFlowTrace();

    Logger.Level getLoggerLevel();

    void setStartup(String... startup);

    ResumePoint getLastInterruptPoint();

    CancellationToken getCancellationToken();

    void setCancellationToken(CancellationToken cancellationToken);
}
