/*
 * Turns the flat element list of a parsed statement into one analyzed element by precedence
 * climbing: analyze chooses map or expression mode, expr handles binary operators, unary handles
 * prefix operators, keywords and postfix chains, and apply builds each node. A one-slot array p is
 * the read cursor shared by the recursive calls, and analyze fails if any element is left over.
 * Nodes are Invocation objects made by sub, which take the enclosing statement's engine, context
 * and position.
 */
package kd.ai.gai.flow.script.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.analyzer.expr.MapConstructor;
import kd.ai.gai.flow.script.core.Analyzer;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.Constructor.Position;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.core.Operator;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.statement.Arguments;
import kd.ai.gai.flow.script.statement.Block;
import kd.ai.gai.flow.script.statement.Invocation;
import kd.ai.gai.flow.script.util.Symbol;
import kd.bos.dataentity.resource.ResManager;

/**
 * 表达式分析（Analyzer.DEFAULT）：按运算符优先级把语句的元素构造成一个元素。
 * <ul>
 * <li>语句中有顶层的冒号或逗号时，它是映射：逗号分隔的各项都须是“键 : 值”（块中的“条件 : 语句;”是一项的映射）。</li>
 * <li>优先级（越大越紧）：赋值 = += -= *= /= 为1（右结合），|| 2，&amp;&amp; 3，== != 4，&lt; &lt;= &gt; &gt;= 5，
 * + - 6，* / % 7，前缀 ! - ++ -- 为8，后缀 ++ -- 秒 为9，成员访问“.”与调用 f(...) 为10（左结合）。</li>
 * <li>不是 Operator 的 Constructor 是前缀关键字：它之后的全部元素是它的操作数，括号与块逐个分析（{...} 仍是 Block）。</li>
 * <li>{...} 为空、或只有一条不以分号结束且分析为映射的语句时，是映射字面量；否则是语句块。</li>
 * </ul>
 * 运算符是 Constructor 时由它构造结果，否则以 NativeFunction 调用（Invocation）构成结果。
 */
public final class ExpressionAnalyzer implements Analyzer {
	/**
	 * Priority of assignment, the only right-associative level and the lowest bound that analyze
	 * passes to expr.
	 */
	public static final int ASSIGN = 1;
	/**
	 * Priority given to a prefix operator that is also binary, such as -, so its operand binds
	 * tighter than * or +.
	 */
	public static final int UNARY = 8;
	/**
	 * Binary operators at or above this priority bind to the single element right after them
	 * inside unary's postfix loop.
	 */
	public static final int MEMBER = 10;

	@Override
	public Object analyze(Statement st) throws ScriptException {
		List<Object> e = new ArrayList<>(st.length());
		for (int i = 0; i < st.length(); i++) e.add(st.get(i));
		// contains looks only at this statement's own elements, so commas inside nested brackets
		// or blocks do not switch to map mode.
		if (e.contains(Symbol.COLON) || e.contains(Symbol.COMMA)) return map(st, e);
		int[] p = {0};
		Object r = expr(st, e, p, ASSIGN);
		// Leftover elements, such as two names in a row like a b, are a syntax error reported at
		// the first unused one.
		if (p[0] < e.size()) throw unexpected(st, e.get(p[0]));
		return r;
	}

	@Override
	public int priority() {
		return 0;
	}

	@Override
	public String toString() {
		return "default";
	}

	/**
	 * 分析单个元素：括号、块分析其内容，其余原样返回。
	 */
	public static Object element(Object x) throws ScriptException {
		if (x instanceof Block && !((Block) x).analyzed()) {
			Block b = (Block) x;
			// An empty {} becomes an empty map literal, not an empty block.
			if (b.length() == 0) return new MapConstructor(Collections.emptyList(), Collections.emptyList());
			Statement first = (Statement) b.get(0);
			if (b.length() == 1 && first.terminator() != Symbol.SEMICOLON) {
				Object v = first.analyze();
				// Example: {a: 1} analyzes to a MapConstructor and is returned as a map; {x}
				// becomes a block holding the one analyzed statement; {x;} falls through to normal
				// statement analysis.
				return v instanceof MapConstructor ? v : b.analyzed(Collections.singletonList(v));
			}
		}
		return x instanceof Statement ? ((Statement) x).analyze() : x;
	}

	/**
	 * 分析括号或块本身（{...} 保持为 Block），其余元素原样返回。
	 */
	public static Object group(Object x) throws ScriptException {
		return x instanceof Statement ? ((Statement) x).analyze() : x;
	}

	private Object map(Statement st, List<Object> e) throws ScriptException {
		List<Object> keys = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		int from = 0;
		for (int i = 0; i <= e.size(); i++) {
			// The loop runs one step past the end so the last item, which has no comma after it,
			// is processed too.
			if (i < e.size() && e.get(i) != Symbol.COMMA) continue;
			List<Object> part = e.subList(from, i);
			int colon = part.indexOf(Symbol.COLON);
			// The first colon splits the item; a colon at the start or end, or no colon at all, as
			// in the empty item left by a trailing comma, is rejected.
			if (colon <= 0 || colon == part.size() - 1) {
				throw error(st, ResManager.loadKDString("映射的每一项应为“键 : 值”。", "ExpressionAnalyzer_0", "ai-gai-flow", new Object[0]));
			}
			keys.add(sub(st, part.subList(0, colon)).analyze());
			values.add(sub(st, part.subList(colon + 1, part.size())).analyze());
			from = i + 1;
		}
		return new MapConstructor(keys, values);
	}

	private Object expr(Statement st, List<Object> e, int[] p, int min) throws ScriptException {
		Object left = unary(st, e, p);
		while (p[0] < e.size() && e.get(p[0]) instanceof Operator) {
			Object x = e.get(p[0]);
			Operator op = (Operator) x;
			// Stops at a non-binary operator or one weaker than min, leaving it to a caller with a
			// lower bound.
			if ((op.type() & Operator.BINARY) == 0 || op.priority() < min) break;
			p[0]++;
			// Passing priority + 1 makes equal operators left-associative, so a - b - c parses as
			// (a - b) - c; assignment passes ASSIGN again, so a = b = c parses as a = (b = c).
			Object right = expr(st, e, p, op.priority() == ASSIGN ? ASSIGN : op.priority() + 1);
			left = apply(st, x, Position.INFIX, left, right);
		}
		return left;
	}

	private Object unary(Statement st, List<Object> e, int[] p) throws ScriptException {
		if (p[0] >= e.size()) {
			throw error(st, ResManager.loadKDString("缺少操作数。", "ExpressionAnalyzer_1", "ai-gai-flow", new Object[0]));
		}
		Object x = e.get(p[0]);
		if (x instanceof Operator) {
			Operator op = (Operator) x;
			if ((op.type() & Operator.PREFIX) == 0) {
				throw error(st, String.format(ResManager.loadKDString("“%s”之前缺少操作数。", "ExpressionAnalyzer_2", "ai-gai-flow", new Object[0]), x));
			}
			p[0]++;
			// Example: in -a * b the operand is read with min 9, which stops before * (priority
			// 7), giving (-a) * b.
			int priority = (op.type() & Operator.BINARY) != 0 ? UNARY : op.priority();
			return apply(st, x, Position.PREFIX, expr(st, e, p, priority + 1), null);
		}
		if (x instanceof Constructor) {
			List<Object> els = new ArrayList<>();
			els.add(x);
			// A keyword takes every remaining element; nested parentheses and blocks are analyzed
			// with group, which keeps blocks as Block.
			for (int i = p[0] + 1; i < e.size(); i++) els.add(group(e.get(i)));
			// The cursor jumps to the end, so nothing can follow a keyword expression at this
			// level.
			p[0] = e.size();
			return ((Constructor) x).analyze(sub(st, els).done(), new Position(0, Position.PREFIX));
		}
		// A Symbol element such as a stray comma or colon cannot start an operand.
		if (x instanceof Symbol) throw unexpected(st, x);
		p[0]++;
		Object v = element(x);
		while (p[0] < e.size()) {
			Object y = e.get(p[0]);
			int type = y instanceof Operator ? ((Operator) y).type() : 0;
			// Arguments right after a value form a call: a(1, 2) becomes an Invocation of a, 1 and
			// 2.
			if (y instanceof Arguments) {
				Arguments args = (Arguments) element(y);
				List<Object> call = new ArrayList<>(args.length() + 1);
				call.add(v);
				for (int i = 0; i < args.length(); i++) call.add(args.get(i));
				v = sub(st, call).done();
				p[0]++;
			} else if ((type & Operator.POSTFIX) != 0) {
				v = apply(st, y, Position.POSTFIX, v, null);
				p[0]++;
			} else if ((type & Operator.BINARY) != 0 && ((Operator) y).priority() >= MEMBER) {
				if (++p[0] >= e.size()) throw error(st, ResManager.loadKDString("缺少操作数。", "ExpressionAnalyzer_1", "ai-gai-flow", new Object[0]));
				v = apply(st, y, Position.INFIX, v, element(e.get(p[0]++)));
			} else {
				break;
			}
		}
		return v;
	}

	private Object apply(Statement st, Object op, int kind, Object a, Object b) throws ScriptException {
		// Elements are laid out in source order, and the Position index passed below points at the
		// operator: 0 for prefix, 1 otherwise.
		Object[] els = kind == Position.PREFIX ? new Object[] {op, a} : kind == Position.POSTFIX ? new Object[] {a, op} : new Object[] {a, op, b};
		if (op instanceof Constructor) {
			return ((Constructor) op).analyze(sub(st, Arrays.asList(els)).done(), new Position(kind == Position.PREFIX ? 0 : 1, kind));
		}
		if (op instanceof NativeFunction) {
			// A NativeFunction operator is put first as the callee; for prefix and postfix it
			// receives the single operand.
			return sub(st, kind == Position.INFIX ? Arrays.asList(op, a, b) : Arrays.asList(op, a)).done();
		}
		throw error(st, String.format(ResManager.loadKDString("“%s”不是运算符。", "ExpressionAnalyzer_3", "ai-gai-flow", new Object[0]), op));
	}

	private static Invocation sub(Statement st, List<Object> els) {
		// No terminator is set; line and column come from the enclosing statement, so errors point
		// at its start.
		return new Invocation(st.getEngine(), st.getContext(), st.line(), st.column(), null, els, false);
	}

	private static ScriptException unexpected(Statement st, Object x) {
		return error(st, String.format(ResManager.loadKDString("“%s”不应出现在这里。", "ExpressionAnalyzer_4", "ai-gai-flow", new Object[0]), x));
	}

	private static ScriptException error(Statement st, String message) {
		// The statement text is appended so the message shows the code that failed.
		return error(message + " " + st, st.line(), st.column());
	}

	/**
	 * 语法错误；消息带上行号与列号。
	 */
	public static ScriptException error(String message, int line, int column) {
		return new ScriptException(String.format(ResManager.loadKDString("%1$s（行号：%2$s，列号：%3$s）", "ExpressionAnalyzer_5",
				"ai-gai-flow", new Object[0]), message, line, column), null, line, column);
	}
}
