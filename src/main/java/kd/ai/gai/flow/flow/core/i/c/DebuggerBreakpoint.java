package kd.ai.gai.flow.flow.core.i.c;

/**
 * 标记接口：调试器可以在这类指令上设置断点。
 */
public interface DebuggerBreakpoint {
}
