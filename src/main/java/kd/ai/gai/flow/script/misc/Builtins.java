/*
 * Three named singletons share one call method that branches on identity: SLEEP waits, and the
 * other two write their arguments to standard output.
 */
package kd.ai.gai.flow.script.misc;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.feature.tool.string.ToString;

/**
 * 内置函数：print(...) 与 println(...) 把各参数的文本依次写到标准输出（println 再换行），Sleep(毫秒) 等待。
 */
public final class Builtins implements NativeFunction {
	public static final Builtins PRINT = new Builtins("print"), PRINTLN = new Builtins("println"), SLEEP = new Builtins("Sleep");
	public static final Builtins[] ALL = {PRINT, PRINTLN, SLEEP};

	private final String name;

	private Builtins(String name) {
		this.name = name;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Identity checks work here because the constructor is private and only the three
		// instances exist.
		if (this == SLEEP) {
			D.sleep(D.l(args[0]));
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// Arguments are joined with no separator, so print("a", 1, null) writes a1null.
		for (Object arg : args) sb.append(arg == null ? "null" : ToString.toString(arg));
		if (this == PRINTLN) sb.append(System.lineSeparator());
		System.out.print(sb);
		// Flushing shows the output at once, even when no line break follows.
		System.out.flush();
		return null;
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
