/*
 * Keeps a per-thread tag string, of the form "flowId/execution", that identifies which execution
 * the current thread is serving.
 */
package kd.ai.gai.flow.flow.core.i.c.app;

import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 跟踪标记：记录当前线程正在调用的应用属于哪个流程、哪个执行。
 */
public final class TraceUtil {

    private static final ThreadLocal<String> TAG = new ThreadLocal<>();

    private TraceUtil() {
    }

    public static void setTag(ExecutionImpl e) {
        // The value is never removed here, so it stays on the thread until the next setTag call.
        TAG.set(e.getDefine().getFlow().getId() + "/" + e);
    }

    public static String getTag() {
        return TAG.get();
    }
}
