/*
 * Hook pair around each instruction, plus a call when the flow ends, and a clone for async
 * branches.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 流程跟踪：控制器在每条指令前后调用。end 返回 true 时控制器中断本次执行。
 */
public interface FlowTrace {

    void begin(Execution e);

    /**
     * @return 是否中断执行
     */
    boolean end(Execution e, boolean success);

    void endFlow();

    /**
     * 异步分支各自使用一个副本。
     */
    FlowTrace clone();

    /**
     * 什么都不做、从不中断的跟踪。
     */
    FlowTrace NONE = new FlowTrace() {
        @Override
        public void begin(Execution e) {
        }

        @Override
        public boolean end(Execution e, boolean success) {
            return false;
        }

        @Override
        public void endFlow() {
        }

        @Override
        public FlowTrace clone() {
            // NONE keeps no state, so the same instance serves every branch.
            return this;
        }
    };
}
