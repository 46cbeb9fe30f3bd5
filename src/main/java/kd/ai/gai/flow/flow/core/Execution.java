/*
 * Running state of one element. It links the element to its definition, runtime, parent, children
 * and memory, and records where it came from and its instruction pointer. It reads and writes
 * variables, reports its state through checks, and offers control calls for app callbacks,
 * suspension, interruption and resumption.
 */
package kd.ai.gai.flow.flow.core;

import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.ai.gai.flow.script.context.Context;

/**
 * 流程元素（节点、根节点、变量事件）的一次执行。作为脚本的上下文时，按名称读写执行可见的变量。
 */
public interface Execution extends Context {

    String getId();

    ProcessElement getDefine();

    FlowRuntime getRuntime();

    Execution getParent();

    List<? extends Execution> getChildren();

    DataArea getMemory();

    String getRuntimeId();

    String getPriorId();

    String getPriorNodeId();

    String getTransitionId();

    int getIp();

    Command current();

    /**
     * find turns a name into a Variable, which get, set, reset and clear can then take directly.
     */
    Variable find(String name);

    Object get(Variable v);

    void set(Variable v, Object value);

    void reset(String var);

    void reset(Variable v);

    void clear(String var);

    void clear(Variable v);

    Object getProperty(String name);

    void setProperty(String name, Object value);

    boolean isClosed();

    boolean isStarted();

    boolean isAppStarted();

    boolean isBeforePartiallyCompleted();

    boolean isInterrupted();

    boolean isHalted();

    void appFailed(Throwable cause);

    void restoreAppError();

    void asyncCallBack();

    void awaitCallBack(String callBackId);

    void awaitCallBack(String callBackId, long timeout);

    void suspend();

    void resume();

    void terminate();

    void ignoreBiz();

    void completeBiz();

    void stop();

    void interrupt(InterruptInfo interruptInfo);

    /**
     * createResumePoint and createInterruptInfo build the objects that FlowRuntime.resume and
     * interrupt take.
     */
    ResumePoint createResumePoint();

    InterruptInfo createInterruptInfo();
}
