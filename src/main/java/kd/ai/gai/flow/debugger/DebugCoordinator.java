package kd.ai.gai.flow.debugger;

import java.util.Set;

import kd.ai.gai.flow.script.misc.Const;

public interface DebugCoordinator {

	/**
	 * REF is built around a no-op coordinator. Both flags are false, and info and handleBreakpoint
	 * ignore their arguments.
	 */
	final static Const<DebugCoordinator> REF = new Const<DebugCoordinator>(new DebugCoordinator() {

		@Override
		public boolean isLoggerEnabled() {
			return false;
		}

		@Override
		public boolean isDebuggerEnabled() {
			return false;
		}

		@Override
		public void info(DebuggableRuntime runtime, int line, Object value) {
		}

		@Override
		public void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints) {
		}
	});

	/**
	 * The built-in default returns false for this flag.
	 */
	public boolean isLoggerEnabled();

	public boolean isDebuggerEnabled();

	/**
	 * 调试信息输出。
	 * 
	 * @param runtime	调试运行时
	 * @param line	调试语句所在的行号。
	 * @param value	调试语句输出的值。
	 */
	public abstract void info(DebuggableRuntime runtime, int line, Object value);

	/**
	 * 断点处理器。
	 * 
	 * @param runtime	调试运行时
	 * @param line	调试语句所在的行号。
	 * @param breakpoints	当前的断点行号集合。
	 */
	public abstract void handleBreakpoint(DebuggableRuntime runtime, int line, Set<Integer> breakpoints);

}
