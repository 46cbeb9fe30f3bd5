/*
 * Single command class behind all per-node lifecycle steps. Twelve shared instances differ only by
 * label, and invoke switches on that label to pick the behaviour. These steps coordinate parent
 * and child executions: waiting for children, ending, handing failures upward, suspending and
 * resuming, and terminating.
 */
package kd.ai.gai.flow.flow.core.i.c.common;

import java.util.ArrayList;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.c.trans.SmartMerge;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 每个节点（及根节点）都有的生命周期指令，按标签区分行为（同 {@link Pause}）：
 * <ul>
 * <li>4000000 异步分支起点之后（异步分支中从这里继续），5000001 应用之后，15000000 忽略业务后的去处：都是空指令；</li>
 * <li>10000001 等待子执行：还有子执行时停下，最后一个子执行结束时会再次推入父执行；</li>
 * <li>21000000 结束：根执行关闭运行时（已终止的除外），其他执行调用 {@code end()}：之前同一父执行下停在智能合并的执行
 * 重新判断；失败曾交给父执行、恢复后结束时，父执行回到失败前的指令（{@code restorRecovery()}）；</li>
 * <li>26000000 失败：恢复应用记录的外部错误；26000002 把失败交给父执行（父执行也失败），然后停在这里；</li>
 * <li>27000002 挂起：先挂起各子执行，然后停在 30000000（{@link Pause#CMD_AFTER_SUSPENDED}）；
 * 恢复后到 33000000：恢复各子执行并回到挂起前的指令；</li>
 * <li>34000000 跳过：转到转移指令（没有时到结束）；34000001 终止：先终止各子执行，
 * 子执行都结束后继续，34000003 转到结束。</li>
 * </ul>
 */
public final class Lifecycle extends Command {

    /**
     * Property key set on a child that handed its failure to its parent, so that the child's later
     * end can restore the parent.
     */
    private static final String ERROR_TRANSFERRED = "error_transferred";

    public static final Command AFTER_ASYNC_BEGIN = new Lifecycle(4000000);
    public static final Command APP_DONE = new Lifecycle(5000001);
    public static final Command WAIT_CHILDREN = new Lifecycle(10000001);
    public static final Command BIZ_IGNORED = new Lifecycle(15000000);
    public static final Command END = new Lifecycle(21000000);
    public static final Command FAILED = new Lifecycle(26000000);
    public static final Command TRANSFER_ERROR = new Lifecycle(26000002);
    public static final Command SUSPEND = new Lifecycle(27000002);
    public static final Command RECOVER = new Lifecycle(33000000);
    public static final Command LEAP_OVER = new Lifecycle(34000000);
    public static final Command TERMINATE = new Lifecycle(34000001);
    public static final Command TO_END = new Lifecycle(34000003);

    private Lifecycle(int label) {
        super(label);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        // Labels are unique across the instances, so the label alone selects the behaviour.
        switch (getLabel()) {
            case 10000001:
                // Returning 0 while children remain parks the execution on this same command, so
                // it re-checks the count when it is pushed again.
                return e.getChildrenCount() == 0 ? 1 : 0;
            case 21000000:
                if (e.getParent() == null) {
                    // 运行中被终止的运行时保持“已终止”
                    if (!e.getRuntime().isTerminated()) e.getRuntime().setClosed();
                } else {
                    // Siblings parked at a SmartMerge are re-queued, because this execution's
                    // ending may remove the last path that could still reach their node.
                    for (ExecutionImpl s : e.getParent().getChildren()) {
                        if (s != e && s.current() instanceof SmartMerge) e.getRuntime().push(s);
                    }
                    // Only restores when the parent is still parked at TRANSFER_ERROR, that is,
                    // when it has not moved on since this child failed.
                    if (e.hasProperty(ERROR_TRANSFERRED) && e.getParent().current() == TRANSFER_ERROR) {
                        e.getParent().restorRecovery();
                    }
                    e.end();
                }
                // End always stops the execution; nothing runs after it.
                return 0;
            case 26000000:
                // Returns 1, so the next command runs: 26000001 on async branch ends, otherwise
                // 26000002.
                e.restoreAppError();
                return 1;
            case 26000002:
                // A root execution has no parent to fail, so it simply stops.
                if (e.getParent() != null) {
                    e.setProperty(ERROR_TRANSFERRED, true);
                    e.getParent().bizFailed();
                }
                return 0;
            case 27000002:
                // Iterates over a copy, so the loop is unaffected if the suspend calls alter the
                // child list.
                for (ExecutionImpl c : new ArrayList<>(e.getChildren())) {
                    c.suspend();
                }
                // Returns 1, which moves on to 30000000, where the execution pauses while
                // suspended.
                return 1;
            case 33000000:
                for (ExecutionImpl c : new ArrayList<>(e.getChildren())) {
                    c.resume();
                }
                // Returns 0 after restoring, so control resumes from the instruction saved before
                // suspension rather than falling through.
                e.restorRecovery();
                return 0;
            case 34000000:
                // Example: a node with no normal outgoing transition has no 20000000 command, so
                // leap-over jumps straight to 21000000 (end).
                return e.getDefine().seekCommand(20000000) >= 0 ? 20000000 : 21000000;
            case 34000001:
                // With no children left, the method returns 1 and moves on: to 34000002 where
                // present, then 34000003, which jumps to end.
                if (e.getChildrenCount() == 0) {
                    return 1;
                }
                for (ExecutionImpl c : new ArrayList<>(e.getChildren())) {
                    c.terminate();
                }
                // Stops until the children have ended and this execution is pushed again; the
                // check above then lets it continue.
                return 0;
            case 34000003:
                return 21000000;
            // Labels 4000000, 5000001 and 15000000 reach this branch and are no-ops.
            default:
                return 1;
        }
    }

    @Override
    public String toString() {
        // The default branch covers 34000003, the only label without its own case.
        switch (getLabel()) {
            case 4000000: return "after-async-begin";
            case 5000001: return "app-done";
            case 10000001: return "wait-children";
            case 15000000: return "biz-ignored";
            case 21000000: return "end";
            case 26000000: return "failed";
            case 26000002: return "transfer-error";
            case 27000002: return "suspend";
            case 33000000: return "recover";
            case 34000000: return "leap-over";
            case 34000001: return "terminate";
            default: return "to-end";
        }
    }
}
