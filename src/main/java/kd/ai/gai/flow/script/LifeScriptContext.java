/*
 * Per-run script state on top of SimpleScriptContext: a ScriptBinding installed as ENGINE_SCOPE,
 * the running Program with its start time and timeout, an int control signal, and the
 * memory-control answer that MemoryUtil asks for. elapsed only makes sense after start, because
 * start stays 0 until then. Blocks raise a signal with setSignal, and takeSignal reads and resets
 * it in one step, so each signal is consumed once.
 */
package kd.ai.gai.flow.script;

import java.util.Map;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import kd.ai.gai.flow.misc.mem.MemoryControl;
import kd.ai.gai.flow.misc.mem.RuntimeContext;
import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.parser.Program;

/**
 * 一次脚本执行的上下文。变量在 ENGINE_SCOPE 的 ScriptBinding 中，赋值写回它所建的 Map 或 Context。
 * 另有：执行中的 Program 和计时（超时）、控制流信号（非0表示 break 之类，由语句块检查）、内存控制开关
 * （未设置时：所建的 Context 是 RuntimeContext 则问它，否则问 MemoryControl.REF）。
 */
public class LifeScriptContext extends SimpleScriptContext implements RuntimeContext {
	/**
	 * The same object that is installed as ENGINE_SCOPE, kept with its own type so getContext, get
	 * and containsKey can be called on it directly.
	 */
	private final ScriptBinding binding;
	private Program program;
	private long start;
	private int timeout;
	private int signal;
	private Boolean memoryControlEnabled;

	public LifeScriptContext(ScriptBinding binding) {
		this.binding = binding;
		setBindings(binding, ScriptContext.ENGINE_SCOPE);
	}

	public LifeScriptContext(Map<String, Object> map) {
		this(new ScriptBinding(map));
	}

	public LifeScriptContext(Context context) {
		this(new ScriptBinding(context));
	}

	/**
	 * 读取本次执行的变量；写入（如模板的 if 结果、for-each 的项）只留在返回的表中，不改变脚本变量。
	 */
	public Map<String, Object> getUnmodifiableBindings() {
		// Returns a new ScriptBinding over a read-through Context whose set always refuses. Every
		// put therefore lands in the new table's own map, and later reads of that key find it
		// there before reaching the run's variables.
		return new ScriptBinding(new Context() {
			@Override
			public Object get(String property) {
				return binding.get(property);
			}

			@Override
			public boolean set(String property, Object value) {
				return false;
			}

			@Override
			public boolean contains(String property) {
				return binding.containsKey(property);
			}
		});
	}

	public Program getProgram() {
		return program;
	}

	/**
	 * 开始执行 program，从现在起计时。
	 */
	public void start(Program program, int timeout) {
		this.program = program;
		this.timeout = timeout;
		this.start = System.currentTimeMillis();
	}

	public int getTimeout() {
		return timeout;
	}

	public long elapsed() {
		return System.currentTimeMillis() - start;
	}

	public void clearSignal() {
		signal = 0;
	}

	public int takeSignal() {
		int s = signal;
		signal = 0;
		return s;
	}

	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public void setMemoryControlEnabled(boolean enabled) {
		memoryControlEnabled = enabled;
	}

	@Override
	public boolean isMemoryControlEnabled() {
		// An explicit setting wins; for example, setMemoryControlEnabled(false) turns the checks
		// off even when the Context or MemoryControl.REF would turn them on.
		if (memoryControlEnabled != null) return memoryControlEnabled;
		if (binding.getContext() instanceof RuntimeContext) {
			return ((RuntimeContext) binding.getContext()).isMemoryControlEnabled();
		}
		return MemoryControl.REF.get().isEnabled();
	}
}
