/*
 * Compiled flow definition from which runtimes are created or restored, with node lookup by id and
 * text dumps for inspecting the compiled result.
 */
package kd.ai.gai.flow.flow.core;

import java.util.Map;

/**
 * 编译好的流程定义（{@link FlowBuilder#end()} 的结果）。
 */
public interface Flow extends ProcessElement {

    FlowRuntime newInstance();

    /**
     * 从 {@code toJson()} 保存的数据恢复一个运行时。
     */
    FlowRuntime fromJson(Map<String, Object> data);

    Node getNode(String id);

    /**
     * 节点图：每个节点的分支、合并方式、模式和转移，每行一项，子节点缩进。
     */
    String dumpDiagram();

    /**
     * 微程序：每个可执行元素的指令，按标签排序，每行一条。
     */
    String dumpMicroPrograms();
}
