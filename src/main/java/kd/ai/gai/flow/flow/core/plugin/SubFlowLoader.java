/*
 * Supplies the child Flow for a given parent execution.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Flow;

/**
 * 子流程加载器：调用节点每次执行（以及恢复保存的运行时）时取得子流程。
 */
public interface SubFlowLoader {

    Flow getFlow(Execution parent);
}
