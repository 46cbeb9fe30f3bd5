/*
 * Describes a script resource with numbered lines that can hold breakpoints.
 */
package kd.ai.gai.flow.debugger;

import java.util.Set;

public interface DebuggableResource {

	String getResourceId();

	boolean attachBreakpoint(int line);

	void detachBreakpoint(int line);

	Set<Integer> collectBreakpoints();

	String getLine(int line);

	int getLineCount();

}
