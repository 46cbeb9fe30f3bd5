/*
 * The script's conversion of a value to text, exposed both as a static helper and as the function
 * toString.
 */
package kd.ai.gai.flow.script.feature.tool.string;

import java.math.BigDecimal;
import java.util.Date;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 脚本函数 toString(x)，也是脚本把值变成文本的规则：null 为 null，BigDecimal 不用科学计数法，
 * 日期为 yyyy-MM-dd HH:mm:ss，其余用 toString()。
 */
public class ToString implements NativeFunction {

	public static String toString(Object v) {
		if (v == null) return null;
		// toPlainString avoids exponent notation, so new BigDecimal("1E+3") prints as 1000.
		if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
		if (v instanceof Date) return D.format((Date) v, "yyyy-MM-dd HH:mm:ss");
		// Anything else, including numbers other than BigDecimal, uses its own toString.
		return v.toString();
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Only the first argument is used; any further arguments are ignored.
		return toString(args[0]);
	}

	@Override
	public String name() {
		return "toString";
	}

	@Override
	public String toString() {
		return name();
	}
}
