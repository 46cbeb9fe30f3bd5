/*
 * Hook called before a script runs, so a debugger can attach its breakpoints to the Program.
 */
package kd.ai.gai.flow.script;

import kd.ai.gai.flow.script.misc.Const;
import kd.ai.gai.flow.script.parser.Program;

/**
 * 每次执行脚本前，给它挂上调试器为它的资源设置的断点。缺省的管理器什么也不做。
 */
public interface BreakpointManager {

	/**
	 * REF holds the default manager, whose attachBreakpoints body is empty.
	 */
	Const<BreakpointManager> REF = new Const<BreakpointManager>(new BreakpointManager() {
		@Override
		public void attachBreakpoints(Program program) {
		}
	});

	void attachBreakpoints(Program program);
}
