/*
 * Wraps a compiled script with its compile-time name map, source text and resource id, and lets a
 * debugger set breakpoints on it. eval registers the program and its timeout with a
 * LifeScriptContext before evaluating; step and checkTimeout are called from running code, find
 * the program again through that context, enforce the timeout and pass matching breakpoint lines
 * to the DebugCoordinator. The breakpoint set is concurrent and timeout is volatile, so both can
 * be updated from another thread during a run.
 */
package kd.ai.gai.flow.script.parser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptContext;

import kd.ai.gai.flow.debugger.DebugCoordinator;
import kd.ai.gai.flow.debugger.DebuggableResource;
import kd.ai.gai.flow.debugger.DebuggableRuntime;
import kd.ai.gai.flow.script.LifeScriptContext;
import kd.ai.gai.flow.script.TimeoutException;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.statement.Block;

/**
 * 编译好的脚本：分析后的语句块、编译期名称表和原文。可在顶层语句的起始行上挂断点；
 * 调试器开启时执行到断点行交给 DebugCoordinator。超时（毫秒，0为不限）在每条语句和每次调用前检查。
 */
public class Program implements DebuggableResource {
	private final Object impl;
	private final Map<String, Object> context;
	private final String text;
	private final String resId;
	private final Set<Integer> breakpoints = ConcurrentHashMap.newKeySet();
	/**
	 * In milliseconds; eval reads it when starting, so a change applies to the next eval.
	 */
	private volatile int timeout;

	public Program(Object impl, Map<String, Object> context, String text, String resId) {
		this.impl = impl;
		this.context = context;
		this.text = text;
		this.resId = resId;
	}

	public Object getImpl() {
		return impl;
	}

	public Map<String, Object> getContext() {
		return context;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Object eval(ScriptContext ctx) {
		// Other ScriptContext types get no timeout and no breakpoints, since step and checkTimeout
		// only act through LifeScriptContext.
		if (ctx instanceof LifeScriptContext) {
			((LifeScriptContext) ctx).start(this, timeout);
		}
		return Util.eval(ctx, impl);
	}

	/**
	 * 执行一条语句之前：检查超时，处理断点。
	 */
	public static void step(ScriptContext ctx, int line) {
		// The timeout check runs before the breakpoint test, so it applies even with no debugger
		// attached.
		checkTimeout(ctx);
		if (!(ctx instanceof LifeScriptContext)) return;
		Program program = ((LifeScriptContext) ctx).getProgram();
		// The cheap checks come first, so the coordinator is only reached on a breakpoint line.
		if (program == null || program.breakpoints.isEmpty() || !program.breakpoints.contains(line)) return;
		DebugCoordinator coordinator = DebugCoordinator.REF.get();
		if (coordinator.isDebuggerEnabled()) {
			coordinator.handleBreakpoint(program.runtime(ctx), line, program.collectBreakpoints());
		}
	}

	public static void checkTimeout(ScriptContext ctx) {
		if (ctx instanceof LifeScriptContext) {
			LifeScriptContext l = (LifeScriptContext) ctx;
			long used = l.elapsed();
			// Example: a timeout of 1000 with 1001 elapsed throws; a timeout of 0 never throws.
			if (l.getTimeout() > 0 && used > l.getTimeout()) throw new TimeoutException(used, l.getTimeout());
		}
	}

	private DebuggableRuntime runtime(ScriptContext ctx) {
		Program program = this;
		return new DebuggableRuntime() {
			@Override
			public String getId() {
				return resId;
			}

			@Override
			public DebuggableResource getResource() {
				return program;
			}

			@Override
			public Context getContext() {
				// The view reads and writes through the live ScriptContext, so edits from the
				// debugger change the running script's variables.
				return new Context() {
					@Override
					public Object get(String property) {
						return Util.get(ctx, property);
					}

					@Override
					public boolean set(String property, Object value) {
						Util.set(ctx, property, value);
						return true;
					}

					@Override
					public boolean contains(String property) {
						return ctx.getAttributesScope(property) >= 0;
					}
				};
			}
		};
	}

	@Override
	public String getResourceId() {
		return resId;
	}

	/**
	 * 只能挂在顶层语句的起始行上。
	 */
	@Override
	public boolean attachBreakpoint(int line) {
		if (impl instanceof Block) {
			Block b = (Block) impl;
			for (int i = 0; i < b.length(); i++) {
				// Only start lines of top-level statements can match; lines inside nested blocks
				// are rejected.
				if (b.line(i) == line) {
					breakpoints.add(line);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void detachBreakpoint(int line) {
		breakpoints.remove(line);
	}

	@Override
	public Set<Integer> collectBreakpoints() {
		return new HashSet<>(breakpoints);
	}

	@Override
	public String getLine(int line) {
		// Lines are 1-based; the -1 limit keeps trailing empty lines so the count matches the
		// text.
		return text.split("\n", -1)[line - 1];
	}

	@Override
	public int getLineCount() {
		return text.split("\n", -1).length;
	}

	@Override
	public String toString() {
		return text;
	}
}
