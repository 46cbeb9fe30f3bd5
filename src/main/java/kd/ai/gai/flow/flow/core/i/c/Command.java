/*
 * Base of micro-program instructions. Each carries a fixed integer label that places it in an
 * executable's sorted command list, and invoke runs it against an ExecutionImpl and returns the
 * control code that the caller interprets.
 */
package kd.ai.gai.flow.flow.core.i.c;

import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 微程序的一条指令。可执行元素的指令按标签排序；执行时返回 0（停止或暂停当前执行）、
 * 1（继续下一条指令）或要跳转到的标签，所以 0 和 1 不作为标签使用。
 */
public abstract class Command {

    private final int label;

    protected Command(int label) {
        this.label = label;
    }

    public final int getLabel() {
        return label;
    }

    /**
     * Implementations must return 0, 1 or the label of another command on the same executable.
     */
    public abstract int invoke(ExecutionImpl e);

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
