/*
 * Operator == and the shared equality rule that other features reuse. Numbers compare by value
 * through BigDecimal, character sequences by their text, and everything else with equals.
 */
package kd.ai.gai.flow.script.feature.op.compare;

import java.math.BigDecimal;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.core.Operator;

/**
 * 运算符 ==：数值按大小比较（1 == 1L == 1.00），文本按内容比较，其余用 equals；null 只等于 null。
 */
public final class Equals implements NativeFunction, Operator {
	public static final Equals INS = new Equals();

	private Equals() {
	}

	public static boolean equals(Object a, Object b) {
		// The identity check also makes null == null true before the null check.
		if (a == b) return true;
		if (a == null || b == null) return false;
		// Converting to BigDecimal and using compareTo ignores scale and type: 1, 1L and 1.00
		// compare as 0 difference, although BigDecimal.equals would reject 1 versus 1.00.
		if (a instanceof Number && b instanceof Number) return decimal(a).compareTo(decimal(b)) == 0;
		// Comparing through toString lets a StringBuilder equal a String with the same characters.
		if (a instanceof CharSequence && b instanceof CharSequence) return a.toString().equals(b.toString());
		return a.equals(b);
	}

	static BigDecimal decimal(Object n) {
		// Null becomes ZERO, which Less relies on. Other numbers go through their text, so a
		// Double 0.1 becomes exactly 0.1. NaN or infinity makes the BigDecimal constructor throw
		// NumberFormatException.
		return n == null ? BigDecimal.ZERO : n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	@Override
	public Boolean call(ScriptContext ctx, Object[] args) {
		return equals(args[0], args[1]);
	}

	@Override
	public String name() {
		return "==";
	}

	@Override
	public int priority() {
		// Priority 4 is below < at 5, so a < b == c groups as (a < b) == c.
		return 4;
	}

	@Override
	public int type() {
		return BINARY;
	}

	@Override
	public String toString() {
		return name();
	}
}
