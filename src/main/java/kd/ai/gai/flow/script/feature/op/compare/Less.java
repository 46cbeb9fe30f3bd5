/*
 * Operator < and its comparison rule. Checks are tried in a fixed order: numbers, then nulls,
 * text, dates and same-class Comparables; anything left throws.
 */
package kd.ai.gai.flow.script.feature.op.compare;

import java.util.Date;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.core.Operator;
import kd.bos.dataentity.resource.ResManager;

/**
 * 运算符 &lt;：数值按大小（与数值比较时 null 作 0），文本按字典序，日期按先后，同类的 Comparable 按 compareTo；
 * 其余情况 null 小于任何非 null 值。不能比较时抛出异常。
 */
public final class Less implements NativeFunction, Operator {
	public static final Less INS = new Less();

	private Less() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean less(Object a, Object b) {
		// This branch runs when one side is a number and the other is a number or null, with null
		// treated as 0. For example, less(null, 3) is 0 < 3, which is true, and less(null, -1) is
		// false.
		if ((a instanceof Number || b instanceof Number) && (a == null || a instanceof Number) && (b == null || b instanceof Number)) {
			return Equals.decimal(a).compareTo(Equals.decimal(b)) < 0;
		}
		// Outside numbers, null is below every non-null value: null < "a" is true, "a" < null is
		// false, and null < null is false.
		if (a == null || b == null) return a == null && b != null;
		// String.compareTo orders by UTF-16 code unit, so "B" < "a" is true.
		if (a instanceof CharSequence && b instanceof CharSequence) return a.toString().compareTo(b.toString()) < 0;
		if (a instanceof Date && b instanceof Date) return ((Date) a).before((Date) b);
		// The classes must match exactly, so two Booleans compare but an Integer and a Long never
		// reach here; they take the numeric branch.
		if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b) < 0;
		// For example, "1" and 2 land here: the text is not a number, and String and Integer are
		// different classes.
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%1$s”和“%2$s”不能比较大小。",
				"Less_0", "ai-gai-flow", new Object[0]), a, b));
	}

	@Override
	public Boolean call(ScriptContext ctx, Object[] args) {
		return less(args[0], args[1]);
	}

	@Override
	public String name() {
		return "<";
	}

	@Override
	public int priority() {
		// Priority 5 binds tighter than == at 4 and looser than member access at 10.
		return 5;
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
