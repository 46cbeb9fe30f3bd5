/*
 * Turns a flow into the list of rows the debugger displays.
 */
package kd.ai.gai.flow.flow.trace;

import java.util.List;

import kd.ai.gai.flow.flow.core.Flow;

/**
 * 把流程列成调试器显示的行。返回的列表可以修改（{@link FlowDebuggerResource} 会在末尾加一行提示）。
 */
public interface LineCollector {

    List<Line> collectLines(Flow flow);
}
