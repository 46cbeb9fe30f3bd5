/*
 * A predicate on an execution that decides whether a transition is taken; FALSE always returns
 * false and prints as "FALSE".
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;

/**
 * 转移条件，在离开节点的执行上判断。
 */
public interface Condition {

    boolean test(Execution e);

    /**
     * 总不成立的条件。
     */
    Condition FALSE = new Condition() {
        @Override
        public boolean test(Execution e) {
            return false;
        }

        @Override
        public String toString() {
            return "FALSE";
        }
    };
}
