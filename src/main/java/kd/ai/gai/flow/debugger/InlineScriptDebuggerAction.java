/*
 * Adapts a Program to DebuggerAction. The instance methods forward to static helpers that attach
 * breakpoints on the earliest accepting lines or remove all collected breakpoints.
 */
package kd.ai.gai.flow.debugger;

import kd.ai.gai.flow.script.parser.Program;

/**
 * 仅用作调试器的脚本调试行为的实现。
 * 
 */
public final class InlineScriptDebuggerAction implements DebuggerAction {

	private final Program program;

	public InlineScriptDebuggerAction(Program program) {
		super();
		this.program = program;
	}

	@Override
	public void onAttachBreakpoint() {
		onAttachBreakpoint(program);
	}

	@Override
	public void onDetachBreakpoint() {
		onDetachBreakpoint(program);
	}

	/*
	 * 在最先能挂上断点的三行上挂断点。
	 */
	public static void onAttachBreakpoint(Program program) {
		int c = 1;
		for (int i = 1; i <= program.getLineCount(); i++) {
			if (program.attachBreakpoint(i)) {
				if (++c > 3) break;
			}
		}
	}

	public static void onDetachBreakpoint(Program program) {
		for (Integer line : program.collectBreakpoints()) {
			program.detachBreakpoint(line);
		}
	}

}
