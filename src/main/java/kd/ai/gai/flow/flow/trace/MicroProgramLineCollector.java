/*
 * Walks the node tree depth-first from the root. For each node it emits a header row, then one row
 * per command one level deeper, then recurses into the children one level deeper. A root with two
 * commands and one child gives tabs 0, 1, 1, then the child's header at 1.
 */
package kd.ai.gai.flow.flow.trace;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.c.DebuggerBreakpoint;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;

/**
 * 按节点树列出流程的微程序：每个节点（从根节点起）一行“id(标题):”，其下每条指令一行“标签 指令”，
 * 子节点再缩进一层（指令文本中的换行换成空格）。可设断点的指令（{@link DebuggerBreakpoint}）的行带上节点和指令下标。
 * 行的格式和只列节点（变量事件的指令不列）在此决定。
 */
public class MicroProgramLineCollector implements LineCollector {

    @Override
    public List<Line> collectLines(Flow flow) {
        List<Line> lines = new ArrayList<>();
        // The flow is cast to FlowImpl to reach its root, so only FlowImpl instances can be
        // listed.
        collect(((FlowImpl) flow).getRoot(), 0, lines);
        return lines;
    }

    private void collect(NodeImpl node, int tab, List<Line> lines) {
        lines.add(new Line(node.getId() + "(" + node + "):", tab));
        for (int i = 0; i < node.getCommandCount(); i++) {
            Command c = node.getCommand(i);
            // Newlines become spaces so every command stays on a single row.
            String text = (c.getLabel() + " " + c).replace('\n', ' ');
            lines.add(c instanceof DebuggerBreakpoint ? new Line(text, tab + 1, node, i) : new Line(text, tab + 1));
        }
        for (NodeImpl child : node.getChildren()) {
            collect(child, tab + 1, lines);
        }
    }
}
