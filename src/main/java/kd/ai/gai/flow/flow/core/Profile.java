/*
 * Trace choice stored with a runtime; NONE yields the do-nothing trace.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 运行时的跟踪方式，随运行时保存（按名称）。
 */
public enum Profile {

    /**
     * 不跟踪。
     */
    NONE;

    public FlowTrace getTrace(FlowRuntime runtime) {
        return FlowTrace.NONE;
    }
}
