/*
 * One debugger row: text, indent level and, for rows that can hold a breakpoint, the executable
 * and instruction index. The attach and detach hooks fetch the instruction at ip and pass the call
 * on only if it implements DebuggerAction.
 */
package kd.ai.gai.flow.flow.trace;

import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.flow.core.i.model.AbstractExecutable;

/**
 * 调试器显示的一行：文本、缩进层数，以及（可设断点的行）所对应的可执行元素和指令下标。
 */
public class Line {

    private final String text;
    private final int tab;
    private final AbstractExecutable executable;
    private final int ip;

    /**
     * 不能设断点的行。
     */
    public Line(String text, int tab) {
        // A null executable with ip -1 marks a row where no breakpoint can be set.
        this(text, tab, null, -1);
    }

    public Line(String text, int tab, AbstractExecutable executable, int ip) {
        this.text = text;
        this.tab = tab;
        this.executable = executable;
        this.ip = ip;
    }

    public String getText() {
        return text;
    }

    public int getTab() {
        return tab;
    }

    public AbstractExecutable getExecutable() {
        return executable;
    }

    public int getIp() {
        return ip;
    }

    /**
     * 指令本身是调试行为（如脚本应用）时转告它。
     */
    public void onAttachBreakpoint() {
        // A null executable short-circuits to null, so getCommand is never called for such rows
        // and the instanceof test fails.
        Object c = executable == null ? null : executable.getCommand(ip);
        if (c instanceof DebuggerAction) {
            ((DebuggerAction) c).onAttachBreakpoint();
        }
    }

    public void onDetachBreakpoint() {
        Object c = executable == null ? null : executable.getCommand(ip);
        if (c instanceof DebuggerAction) {
            ((DebuggerAction) c).onDetachBreakpoint();
        }
    }
}
