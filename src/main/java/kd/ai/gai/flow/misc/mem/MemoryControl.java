/*
 * Reports whether memory control is on; REF holds a default implementation that always reports it
 * as disabled.
 */
package kd.ai.gai.flow.misc.mem;

import kd.ai.gai.flow.script.misc.Const;

public interface MemoryControl {

	public static final Const<MemoryControl> REF = new Const<MemoryControl>(new MemoryControl() {

		@Override
		public boolean isEnabled() {
			return false;
		}
	});

	boolean isEnabled();
}
