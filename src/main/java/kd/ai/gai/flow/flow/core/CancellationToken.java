/*
 * Single-method flag that the runtime reads through isCancelled.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 取消标记：已取消时，流程运行时结束本次执行后终止自身及未关闭的异步分支。
 */
public interface CancellationToken {

    boolean isCancelled();
}
