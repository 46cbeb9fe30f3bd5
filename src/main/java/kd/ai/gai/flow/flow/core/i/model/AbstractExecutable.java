/*
 * Base of elements that own a micro-program. Commands are kept sorted by label, seekCommand
 * locates them by label, and getCommand reads them by index. Subclasses may change the queue mode
 * and synchronizer defaults.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.plugin.Synchronizer;

/**
 * 可执行元素：带有一段微程序，即按标签排序的指令列表。同一标签可以有多条指令，按插入顺序排列。
 */
public abstract class AbstractExecutable extends AbstractVariableScope {

    /**
     * 执行进入运行时队列的位置：FIRST 放在队头，LAST 放在队尾。
     * 节点的执行按到达顺序排队（LAST），变量事件的执行放在队头（FIRST，见 {@link VariableImpl}）。
     */
    public enum QueueMode {
        FIRST, LAST
    }

    /**
     * Ascending label order; commands with equal labels keep their insertion order.
     */
    private final List<Command> commands = new ArrayList<>();

    AbstractExecutable(FlowImpl flow, String id, String title) {
        super(flow, id, title);
    }

    /**
     * 按标签插入指令，保持标签顺序。
     */
    public void insert(Command command) {
        // The scan from the end places a new command after any with an equal label. Example: for
        // labels [1000000, 20000000, 21000000], inserting 10000000 stops at index 1.
        int i = commands.size();
        while (i > 0 && commands.get(i - 1).getLabel() > command.getLabel()) {
            i--;
        }
        commands.add(i, command);
    }

    /**
     * 返回标签为 label 的第一条指令的下标；没有时返回负数。
     */
    public int seekCommand(int label) {
        // Linear search that returns the first match, so with duplicate labels the earliest
        // inserted command wins.
        for (int i = 0; i < commands.size(); i++) {
            if (commands.get(i).getLabel() == label) {
                return i;
            }
        }
        return -1;
    }

    public Command getCommand(int index) {
        return commands.get(index);
    }

    public int getCommandCount() {
        return commands.size();
    }

    public QueueMode getQueueMode() {
        // Default for every executable; subclasses may override it.
        return QueueMode.LAST;
    }

    /**
     * 构建器不设置同步器，执行的id总是取运行时的计数。
     */
    public Synchronizer getSynchronizer() {
        // Null here means no synchronizer; subclasses may supply one.
        return null;
    }
}
