/*
 * Callbacks that attach or detach breakpoints on a debugging target.
 */
package kd.ai.gai.flow.debugger;

public interface DebuggerAction {

	void onAttachBreakpoint();

	void onDetachBreakpoint();

}
