/*
 * Directed link between two nodes, typed as normal or compensation, with an optional condition.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.flow.core.plugin.Condition;

/**
 * 节点之间的转移。
 */
public interface Transition extends ProcessElement {

    enum Type {
        /**
         * 普通转移，由节点的分支方式选择。
         */
        NORMAL,
        /**
         * 补偿转移，指向节点的补偿节点，分支从不选择它。
         */
        COMPENSATION
    }

    Type getType();

    /**
     * 设置转移条件，null表示无条件。
     */
    void setCondition(Condition condition);
}
