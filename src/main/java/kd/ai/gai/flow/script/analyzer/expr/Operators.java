/*
 * Defines the built-in operators that every full engine registers. Fn values are plain functions
 * called with evaluated arguments: comparisons go to Equals and Less, and arithmetic goes to
 * arith. Op values are constructors: during analysis they check their operands and build a Node
 * (assignment, compound assignment, ++, --, &&, ||) or a Member (a.b). Node and Member evaluate
 * their own operands so they can short-circuit or store. Op.fn links each compound operator to the
 * Fn that does its arithmetic.
 */
package kd.ai.gai.flow.script.analyzer.expr;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.context.Context;
import kd.ai.gai.flow.script.core.Accessor;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.core.Operator;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.Storer;
import kd.ai.gai.flow.script.feature.control.advanced.Debuggable;
import kd.ai.gai.flow.script.feature.op.compare.Equals;
import kd.ai.gai.flow.script.feature.op.compare.Less;
import kd.ai.gai.flow.script.feature.tool.string.ToString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 语言内置的运算符（== 与 &lt; 见 Equals、Less）。算术：+ 的任一边是文本时连接文本；否则 null 作 0，
 * 两边都是整数（Integer、Long、Short、Byte）时按 long 计算，两边都不是 Long 且结果在 int 范围内时为 Integer，
 * 溢出时改用 BigDecimal；整数除法截断；其余数值按 BigDecimal 计算（除法取 DECIMAL64 精度）。
 * 后缀“秒”把秒数变成毫秒（Long）。&amp;&amp; 与 || 短路求值，结果为布尔值。
 */
public final class Operators {

	private Operators() {
	}

	public static void register(LifeScriptEngine engine) {
		// Fn values and Op values go into the same registry; none of their names repeat, so the
		// order does not matter.
		for (Fn f : Fn.ALL) engine.register(f);
		for (Op o : Op.ALL) engine.register(o);
	}

	static final class Fn implements NativeFunction, Operator {
		/**
		 * type is a bit mask of BINARY, PREFIX and POSTFIX, so + and - work both between two
		 * operands and as a unary prefix.
		 */
		static final Fn PLUS = new Fn("+", 6, BINARY | PREFIX), MINUS = new Fn("-", 6, BINARY | PREFIX),
				TIMES = new Fn("*", 7, BINARY), DIVIDE = new Fn("/", 7, BINARY), MODULO = new Fn("%", 7, BINARY),
				NOT_EQUALS = new Fn("!=", 4, BINARY), GREATER = new Fn(">", 5, BINARY), GREATER_EQUALS = new Fn(">=", 5, BINARY),
				LESS_EQUALS = new Fn("<=", 5, BINARY), NOT = new Fn("!", 8, PREFIX), SECOND = new Fn("秒", 9, POSTFIX);
		static final Fn[] ALL = {PLUS, MINUS, TIMES, DIVIDE, MODULO, NOT_EQUALS, GREATER, GREATER_EQUALS, LESS_EQUALS, NOT, SECOND};

		private final String name;
		private final int priority;
		private final int type;

		private Fn(String name, int priority, int type) {
			this.name = name;
			this.priority = priority;
			this.type = type;
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			Object a = args[0];
			// b is null for a unary call, so a comparison called with one argument compares
			// against null.
			Object b = args.length > 1 ? args[1] : null;
			if (this == NOT_EQUALS) return !Equals.equals(a, b);
			// Greater, greater-or-equal and less-or-equal are all built from Less: a > b is b < a,
			// a >= b is not a < b, and a <= b is not b < a.
			if (this == GREATER) return Less.less(b, a);
			if (this == GREATER_EQUALS) return !Less.less(a, b);
			if (this == LESS_EQUALS) return !Less.less(b, a);
			if (this == NOT) return !Util.objectToBoolean(a);
			// null counts as 0. For example, 1.5秒 gives 1500 and 0.0015秒 gives 1, because
			// longValue drops the fraction.
			if (this == SECOND) return decimal(number(a)).multiply(BigDecimal.valueOf(1000)).longValue();
			// Unary + returns its operand unchanged, with no number check. Unary - is 0 - a; for
			// example, Integer 5 gives Integer -5.
			if (args.length == 1) return this == PLUS ? a : arith(MINUS, 0, a);
			return arith(this, a, b);
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public int priority() {
			return priority;
		}

		@Override
		public int type() {
			return type;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	static Object arith(Fn op, Object a, Object b) {
		// A Character counts as text, so 'a' + 1 gives "a1". In concatenation a null becomes
		// "null", so "x" + null gives "xnull".
		if (op == Fn.PLUS && (a instanceof CharSequence || b instanceof CharSequence || a instanceof Character || b instanceof Character)) {
			return text(a) + text(b);
		}
		Number x = number(a);
		// Without text, null becomes 0 and any other value that is not a Number throws
		// UnsupportedOperationException.
		Number y = number(b);
		if (integral(x) && integral(y)) {
			long l = x.longValue();
			long r = y.longValue();
			Long v = null;
			// The exact operations throw on long overflow, which leaves v null so the BigDecimal
			// path below computes the result; for example, Long.MAX_VALUE + 1 gives BigDecimal
			// 9223372036854775808.
			try {
				if (op == Fn.PLUS) v = Math.addExact(l, r);
				if (op == Fn.MINUS) v = Math.subtractExact(l, r);
				if (op == Fn.TIMES) v = Math.multiplyExact(l, r);
			} catch (ArithmeticException overflow) {
				// 溢出时改用 BigDecimal
			}
			// Runs outside the try, so a zero divisor throws ArithmeticException instead of
			// falling back to BigDecimal. For example, 7 / 2 gives 3 and -7 % 2 gives -1.
			if (op == Fn.DIVIDE) v = l / r;
			if (op == Fn.MODULO) v = l % r;
			if (v != null) {
				// A Long operand keeps the result a Long. Two ints give an Integer only when the
				// result fits; for example, 2000000000 + 2000000000 gives Long 4000000000.
				return x instanceof Long || y instanceof Long || v != v.intValue() ? (Object) v : (Object) v.intValue();
			}
		}
		// Reached when either operand is not an integer type, as in 1 + 0.5, or after an overflow.
		BigDecimal l = decimal(x);
		BigDecimal r = decimal(y);
		if (op == Fn.PLUS) return l.add(r);
		if (op == Fn.MINUS) return l.subtract(r);
		if (op == Fn.TIMES) return l.multiply(r);
		// DECIMAL64 keeps 16 significant digits, so 1 / 3.0 gives 0.3333333333333333. A zero
		// divisor throws ArithmeticException.
		if (op == Fn.DIVIDE) return l.divide(r, MathContext.DECIMAL64);
		// Only MODULO reaches this line, because call and Node send every other operator to the
		// branches above.
		return l.remainder(r);
	}

	private static String text(Object v) {
		return v == null ? "null" : ToString.toString(v);
	}

	private static Number number(Object v) {
		if (v == null) return 0;
		if (v instanceof Number) return (Number) v;
		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不是数值。", "Operators_0",
				"ai-gai-flow", new Object[0]), v));
	}

	private static boolean integral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static BigDecimal decimal(Number n) {
		// Converting through toString keeps a Double's printed digits, so 0.1 becomes exactly 0.1
		// rather than its binary expansion. NaN and infinite values throw NumberFormatException.
		return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	static final class Op implements Constructor, Operator {
		static final Op ASSIGN = new Op("=", 1, BINARY, null), PLUS_ASSIGN = new Op("+=", 1, BINARY, Fn.PLUS),
				MINUS_ASSIGN = new Op("-=", 1, BINARY, Fn.MINUS), TIMES_ASSIGN = new Op("*=", 1, BINARY, Fn.TIMES),
				DIVIDE_ASSIGN = new Op("/=", 1, BINARY, Fn.DIVIDE), INCREMENT = new Op("++", 9, PREFIX | POSTFIX, Fn.PLUS),
				DECREMENT = new Op("--", 9, PREFIX | POSTFIX, Fn.MINUS), AND = new Op("&&", 3, BINARY, null),
				OR = new Op("||", 2, BINARY, null), MEMBER = new Op(".", 10, BINARY, null);
		static final Op[] ALL = {ASSIGN, PLUS_ASSIGN, MINUS_ASSIGN, TIMES_ASSIGN, DIVIDE_ASSIGN, INCREMENT, DECREMENT, AND, OR, MEMBER};

		private final String name;
		private final int priority;
		private final int type;
		private final Fn fn;

		private Op(String name, int priority, int type, Fn fn) {
			this.name = name;
			this.priority = priority;
			this.type = type;
			this.fn = fn;
		}

		@Override
		public Object analyze(Statement statement, Position pos) throws ScriptException {
			Object a = pos.getOperand(statement, 0);
			// Only infix use has a right operand, so ++ and -- get b = null.
			Object b = pos.kind() == Position.INFIX ? pos.getOperand(statement, 1) : null;
			if (this == MEMBER) {
				// Accepts either a name or a String operand after the dot; the Storer check below
				// does not apply to member access.
				if (b instanceof Identifier) return new Member(a, ((Identifier) b).name(), statement.line());
				if (b instanceof String) return new Member(a, (String) b, statement.line());
				throw new ScriptException(String.format(ResManager.loadKDString("“.”之后应是名称：%s", "Operators_1",
						"ai-gai-flow", new Object[0]), statement), null, statement.line(), statement.column());
			}
			// Every other Op writes to its left operand, so that operand must be a Storer; && and
			// || only read.
			if (this != AND && this != OR && !(a instanceof Storer)) {
				throw new ScriptException(String.format(ResManager.loadKDString("“%s”不能被赋值。", "Operators_2",
						"ai-gai-flow", new Object[0]), a), null, statement.line(), statement.column());
			}
			// prefix tells ++ and -- which value to return; for other operators it only shapes
			// toString when b is null.
			return new Node(this, a, b, pos.kind() == Position.PREFIX, statement.line());
		}

		@Override
		public String name() {
			return name;
		}

		@Override
		public int priority() {
			return priority;
		}

		@Override
		public int type() {
			return type;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Evaluation node for every Op except "."; a and b are the analyzed operands, and b is null
	 * for ++ and --.
	 */
	private static final class Node implements Evaluator, Debuggable {
		private final Op op;
		private final Object a;
		private final Object b;
		private final boolean prefix;
		private final int line;

		Node(Op op, Object a, Object b, boolean prefix, int line) {
			this.op = op;
			this.a = a;
			this.b = b;
			this.prefix = prefix;
			this.line = line;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			// Java && and || skip the right operand once the left one decides. The result is
			// always a Boolean, never an operand's own value.
			if (op == Op.AND) return Util.objectToBoolean(Util.eval(ctx, a)) && Util.objectToBoolean(Util.eval(ctx, b));
			if (op == Op.OR) return Util.objectToBoolean(Util.eval(ctx, a)) || Util.objectToBoolean(Util.eval(ctx, b));
			if (op == Op.ASSIGN) return ((Storer) a).set(ctx, Util.eval(ctx, b));
			if (op == Op.INCREMENT || op == Op.DECREMENT) {
				// A null old value counts as 0. ++ on an unset variable therefore stores Integer
				// 1, while its postfix form returns null.
				Object old = Util.eval(ctx, a);
				Object value = arith(op.fn, old, 1);
				((Storer) a).set(ctx, value);
				return prefix ? value : old;
			}
			// Reads a, then evaluates b, then stores, and returns what set returns. For a Member
			// target, the object expression is evaluated once for the read and again inside set.
			return ((Storer) a).set(ctx, arith(op.fn, Util.eval(ctx, a), Util.eval(ctx, b)));
		}

		@Override
		public int line() {
			return line;
		}

		@Override
		public String toString() {
			return b == null ? (prefix ? op + String.valueOf(a) : a + op.toString()) : a + " " + op + " " + b;
		}
	}

	/**
	 * 成员访问 a.b：a 是 Map 或 Context 时读写其中的 b；a 为 null 时值为 null。
	 */
	private static final class Member implements Accessor, Debuggable {
		private final Object target;
		private final String name;
		private final int line;

		Member(Object target, String name, int line) {
			this.target = target;
			this.name = name;
			this.line = line;
		}

		@Override
		public Object eval(ScriptContext ctx) {
			Object o = Util.eval(ctx, target);
			if (o == null) return null;
			// There is no containsKey test, so a missing key reads as whatever the map's get
			// returns for it.
			if (o instanceof Map) return ((Map<?, ?>) o).get(name);
			if (o instanceof Context) return ((Context) o).get(name);
			// Reading a member of a value that is not null, a Map or a Context throws.
			throw unsupported(o);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object set(ScriptContext ctx, Object value) {
			Object o = Util.eval(ctx, target);
			if (o instanceof Map) {
				((Map<String, Object>) o).put(name, value);
			} else if (o instanceof Context) {
				((Context) o).set(name, value);
			} else {
				// Writing through a null target throws here, while reading through one gives null.
				throw unsupported(o);
			}
			// Returns the stored value, so a.b = 5 can be used as an expression. If a Context
			// refuses the value, set does not report it.
			return value;
		}

		private UnsupportedOperationException unsupported(Object o) {
			return new UnsupportedOperationException(String.format(ResManager.loadKDString("“%1$s”（%2$s）没有成员“%3$s”。",
					"Operators_3", "ai-gai-flow", new Object[0]), target, o == null ? null : o.getClass().getName(), name));
		}

		@Override
		public int line() {
			return line;
		}

		@Override
		public String toString() {
			return target + "." + name;
		}
	}
}
