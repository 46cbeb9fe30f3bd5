/*
 * Script-callable function __disableMemoryControl that switches memory control off on the running
 * LifeScriptContext. It ignores its arguments and returns null, and any other context type causes
 * a ClassCastException.
 */
package kd.ai.gai.flow.misc.mem;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.LifeScriptContext;
import kd.ai.gai.flow.script.core.NativeFunction;

public final class DisableMemoryControl implements NativeFunction {

	@Override
	public String name() {
		return "__disableMemoryControl";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		LifeScriptContext lCtx = (LifeScriptContext) ctx;
		lCtx.setMemoryControlEnabled(false);
		return null;
	}

}
