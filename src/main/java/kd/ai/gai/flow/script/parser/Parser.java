/*
 * Scans script text character by character into nested, still unanalyzed Block, Arguments and
 * ListConstructor objects, with one mutable pos shared by all methods. group collects elements
 * into statements or comma-separated parts, element reads one token, and construct hands keyword
 * statements to their StatementBuilder; names and operators are resolved while scanning, against
 * the compile-time map ctx and then the engine. lineStarts is computed once so that offsets can be
 * reported as line and column. pos is never reset, so a second parse call starts at the end of the
 * text.
 */
package kd.ai.gai.flow.script.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.analyzer.expr.ListConstructor;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.LiteralBuilder;
import kd.ai.gai.flow.script.core.Operator;
import kd.ai.gai.flow.script.core.StatementBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.core.StatementStart;
import kd.ai.gai.flow.script.core.StopAnalyzeElements;
import kd.ai.gai.flow.script.statement.Arguments;
import kd.ai.gai.flow.script.statement.Block;
import kd.ai.gai.flow.script.statement.Invocation;
import kd.ai.gai.flow.script.util.Symbol;
import kd.bos.dataentity.resource.ResManager;

/**
 * 把脚本文本解析为未分析的 Block。
 * <ul>
 * <li>字面量：整数（Integer，超出时 Long，再超出时 BigDecimal）、小数与指数（BigDecimal）、'...' 与 "..."
 * （支持 \n \t \r \b \f \\ \' \" \/ \\uXXXX）、true、false、null；需要操作数处的“-数字”是负数字面量。</li>
 * <li>名称：字母（含汉字）、数字、_、$、#，不以数字开头；编译期按 Util.get(name, ctx, engine) 解析。</li>
 * <li>运算符：由 +-*&#47;%=&lt;&gt;!&amp;|.?^~@ 组成，取名称表或引擎中登记的最长前缀；找不到是语法错误。</li>
 * <li>( ) 与 [ ] 中按逗号分为各部分（Arguments、ListConstructor），{ } 与程序按分号分为语句（Block）；
 * 空语句被丢弃，空的部分是语法错误。逗号、冒号在语句中作为 Symbol 元素，由表达式分析构成 MapConstructor。</li>
 * <li>注释：// 到行尾，/* 到 *&#47;。</li>
 * <li>StatementStart、StatementEnd、LiteralBuilder 的处理见各自的说明。</li>
 * </ul>
 */
public final class Parser {
	private static final String OPERATOR_CHARS = "+-*/%=<>!&|.?^~@";
	private final LifeScriptEngine engine;
	private final Map<String, Object> ctx;
	private final String text;
	/**
	 * Offsets where each line starts, ascending and beginning with 0, searched by line().
	 */
	private final int[] lineStarts;
	private int pos;

	public Parser(LifeScriptEngine engine, Map<String, Object> ctx, String text) {
		this.engine = engine;
		this.ctx = ctx;
		this.text = text;
		List<Integer> starts = new ArrayList<>();
		starts.add(0);
		// Only \n counts as a line break; a \r before it stays part of the previous line.
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) starts.add(i + 1);
		lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
	}

	public Block parse() throws ScriptException {
		// Character 0 as close means this group ends only at the end of the text.
		return new Block(engine, ctx, 1, 1, null, group((char) 0, false));
	}

	/**
	 * 读到 close（0 表示文本结束）为止的语句（parts 为 false）或逗号分隔的部分（parts 为 true）。
	 */
	private List<Object> group(char close, boolean parts) throws ScriptException {
		List<Object> result = new ArrayList<>();
		List<Object> cur = new ArrayList<>();
		// Offset where the current statement's first element starts, or -1 while the statement is
		// empty.
		int start = -1;
		// Whether the current statement holds a StatementEnd keyword that is not a Symbol.
		boolean endKeyword = false;
		// Set once such a statement reaches a block, so the next element may begin a new statement
		// without a semicolon.
		boolean pendingEnd = false;
		// Whether this group has seen a comma, which makes empty parts errors.
		boolean comma = false;
		while (true) {
			skipSpace();
			if (pos >= text.length()) {
				// Reaching the end inside brackets means the closing character is missing.
				if (close != 0) throw error(String.format(ResManager.loadKDString("缺少“%s”。", "Parser_0", "ai-gai-flow", new Object[0]), close), pos);
				// In parts mode after a comma, an empty last part at the end of the text is an
				// error.
				finish(result, cur, start, null, parts && comma);
				return result;
			}
			char c = text.charAt(pos);
			if (c == close || (!parts && c == ';') || (parts && c == ',')) {
				pos++;
				// Example: () yields no parts and (a) one part, while (a,) and (,) fail because
				// required becomes true once a comma appears.
				finish(result, cur, start, c == ';' ? Symbol.SEMICOLON : c == ',' ? Symbol.COMMA : closing(c), parts && (comma || c == ','));
				if (c == close) return result;
				comma |= c == ',';
				cur = new ArrayList<>();
				start = -1;
				endKeyword = pendingEnd = false;
				continue;
			}
			// A closer or ; that does not belong to this group, such as ) inside {...}, is an
			// error.
			if (c == ')' || c == ']' || c == '}' || c == ';') throw unexpected(c);
			int at = pos;
			Object el = element(cur);
			// After a keyword statement that ended in a block, an operator or a StatementStart
			// that is not a StatementEnd continues the same statement; anything else closes it
			// without a terminator.
			if (pendingEnd && !(el instanceof Operator || el instanceof StatementStart && !(el instanceof StatementEnd))) {
				finish(result, cur, start, null, false);
				cur = new ArrayList<>();
				start = -1;
				endKeyword = false;
			}
			pendingEnd = false;
			if (start < 0) start = at;
			boolean keyword = el instanceof StatementEnd && !(el instanceof Symbol);
			endKeyword |= keyword;
			StatementBuilder builder = el instanceof StatementStart ? ((StatementStart) el).getStatementBuilder() : null;
			if (builder != null) {
				boolean[] block = new boolean[1];
				// construct consumes input up to a block or a terminator and returns the built
				// statement in place of the keyword.
				el = construct(el, builder, at, close, block);
				pendingEnd = block[0] && endKeyword;
			} else if (el instanceof Block) {
				pendingEnd = endKeyword;
			}
			cur.add(el);
			// A keyword without a builder may supply a LiteralBuilder, which receives the rest of
			// the line as raw text.
			LiteralBuilder lb = builder == null && keyword ? ((StatementEnd) el).getLiteralBuilder() : null;
			if (lb != null) {
				int eol = text.indexOf('\n', pos);
				eol = eol < 0 ? text.length() : eol;
				String literal = text.substring(pos, eol);
				// The newline itself stays in place and is skipped later as whitespace.
				pos = eol;
				cur.add(lb.build(literal));
			}
		}
	}

	private void finish(List<Object> result, List<Object> cur, int start, StatementEnd terminator, boolean required) throws ScriptException {
		if (cur.isEmpty()) {
			if (required) throw error(ResManager.loadKDString("逗号之间缺少内容。", "Parser_1", "ai-gai-flow", new Object[0]), pos - 1);
			return;
		}
		// The Invocation records the statement's start line and column and the terminator that
		// closed it.
		result.add(new Invocation(engine, ctx, line(start), column(start), terminator, cur, false));
	}

	/**
	 * 关键字及其后的元素直到第一个 {...} 块或结束符号，交给它的 StatementBuilder。
	 */
	private Object construct(Object keyword, StatementBuilder builder, int at, char close, boolean[] block) throws ScriptException {
		List<Object> els = new ArrayList<>();
		els.add(keyword);
		StatementEnd terminator = null;
		while (true) {
			skipSpace();
			if (pos >= text.length()) break;
			char c = text.charAt(pos);
			// The terminator character is only peeked at, not consumed, so group still sees it and
			// closes the statement or the group.
			if (c == ';' || c == ',' || c == close || c == ')' || c == ']' || c == '}') {
				terminator = c == ';' ? Symbol.SEMICOLON : c == ',' ? Symbol.COMMA : closing(c);
				break;
			}
			Object el = element(els);
			els.add(el);
			// A block ends the keyword's elements, and block[0] tells group that the statement may
			// end here.
			if (el instanceof Block) {
				block[0] = true;
				break;
			}
		}
		// Keywords that are StopAnalyzeElements receive their elements unanalyzed.
		if (!(keyword instanceof StopAnalyzeElements)) {
			for (int i = 1; i < els.size(); i++) {
				els.set(i, ExpressionAnalyzer.group(els.get(i)));
			}
		}
		return builder.build(engine, ctx, line(at), column(at), terminator, els, block[0]);
	}

	private Object element(List<Object> before) throws ScriptException {
		int at = pos;
		char c = text.charAt(pos);
		switch (c) {
		case '(':
			pos++;
			return new Arguments(engine, ctx, line(at), column(at), Symbol.RIGHT_PAREN, group(')', true));
		case '[':
			pos++;
			return new ListConstructor(engine, ctx, line(at), column(at), Symbol.RIGHT_BRACKET, group(']', true));
		case '{':
			pos++;
			return new Block(engine, ctx, line(at), column(at), Symbol.RIGHT_BRACE, group('}', false));
		case ':':
			pos++;
			return Symbol.COLON;
		case ',':
			pos++;
			return Symbol.COMMA;
		case '\'':
		case '"':
			return string(c);
		default:
		}
		// A minus followed by a digit is a negative literal only where an operand is expected: in
		// x = -1 it is a literal, in a -1 it is binary minus.
		if (Character.isDigit(c) || c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)) && operandExpected(before)) {
			return number();
		}
		if (Symbol.isNameChar(c)) {
			while (pos < text.length() && Symbol.isNameChar(text.charAt(pos))) pos++;
			String name = text.substring(at, pos);
			// true, false and null are fixed literals; every other name is resolved at parse time.
			switch (name) {
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "null":
				return null;
			default:
				return Util.get(name, ctx, engine);
			}
		}
		int end = pos;
		while (end < text.length() && OPERATOR_CHARS.indexOf(text.charAt(end)) >= 0) end++;
		// Longest match first: for +- the scan tries +- and then +, so if +- is not registered, +
		// is taken and - is read as the next element.
		for (int e = end; e > pos; e--) {
			String name = text.substring(pos, e);
			// The compile-time map ctx is checked before the engine, so its entries take
			// precedence.
			Object op = ctx.get(name);
			if (op == null) op = engine.get(name);
			if (op != null) {
				pos = e;
				return op;
			}
		}
		throw unexpected(c);
	}

	private static boolean operandExpected(List<Object> before) {
		if (before.isEmpty()) return true;
		Object prev = before.get(before.size() - 1);
		// After a postfix operator no operand is expected; at the start, after any other operator,
		// a Symbol or a Constructor, one is.
		if (prev instanceof Operator) return (((Operator) prev).type() & Operator.POSTFIX) == 0;
		return prev instanceof Symbol || prev instanceof Constructor;
	}

	private Object number() {
		int start = pos;
		if (text.charAt(pos) == '-') pos++;
		boolean decimal = false;
		digits();
		// A dot counts only when a digit follows, so in 1.x the number is 1 and the dot is left as
		// an operator.
		if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1))) {
			pos++;
			digits();
			decimal = true;
		}
		// An exponent needs at least one digit; otherwise the e is left for the next token, as in
		// 2e.
		if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
			int p = pos + 1;
			if (p < text.length() && (text.charAt(p) == '+' || text.charAt(p) == '-')) p++;
			if (p < text.length() && Character.isDigit(text.charAt(p))) {
				pos = p;
				digits();
				decimal = true;
			}
		}
		String s = text.substring(start, pos);
		if (!decimal) {
			try {
				long v = Long.parseLong(s);
				// Example: 2147483647 stays Integer, 2147483648 becomes Long, and 12.5 or 1e3
				// become BigDecimal.
				return v == (int) v ? (Object) (int) v : (Object) v;
			} catch (NumberFormatException e) {
				// 超出 long 的整数用 BigDecimal
			}
		}
		// Decimal and exponent forms always end here.
		return new BigDecimal(s);
	}

	private void digits() {
		while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
	}

	private String string(char quote) throws ScriptException {
		int start = pos++;
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) throw error(ResManager.loadKDString("字符串没有结束引号。", "Parser_2", "ai-gai-flow", new Object[0]), start);
			char c = text.charAt(pos++);
			if (c == quote) return sb.toString();
			// A backslash as the very last character is kept as it is, after which the missing
			// closing quote is reported.
			if (c != '\\' || pos >= text.length()) {
				sb.append(c);
				continue;
			}
			c = text.charAt(pos++);
			switch (c) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (pos + 4 > text.length()) throw error(ResManager.loadKDString("\\u之后应有4位十六进制数。", "Parser_3", "ai-gai-flow", new Object[0]), pos);
				try {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (NumberFormatException e) {
					throw error(ResManager.loadKDString("\\u之后应有4位十六进制数。", "Parser_3", "ai-gai-flow", new Object[0]), pos);
				}
				pos += 4;
				break;
			// Any other escaped character stands for itself, which covers backslash, both quotes
			// and slash.
			default: sb.append(c);
			}
		}
	}

	private void skipSpace() {
		while (pos < text.length()) {
			char c = text.charAt(pos);
			if (Character.isWhitespace(c)) {
				pos++;
			} else if (text.startsWith("//", pos)) {
				int eol = text.indexOf('\n', pos);
				// A line comment stops before the newline, which is then skipped as whitespace.
				pos = eol < 0 ? text.length() : eol;
			} else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				// An unclosed block comment runs to the end of the text.
				pos = end < 0 ? text.length() : end + 2;
			} else {
				return;
			}
		}
	}

	private static Symbol closing(char c) {
		return c == ')' ? Symbol.RIGHT_PAREN : c == ']' ? Symbol.RIGHT_BRACKET : c == '}' ? Symbol.RIGHT_BRACE : null;
	}

	private ScriptException unexpected(char c) {
		return error(String.format(ResManager.loadKDString("不能识别的符号“%s”。", "Parser_4", "ai-gai-flow", new Object[0]), c), pos);
	}

	private ScriptException error(String message, int at) {
		return ExpressionAnalyzer.error(message, line(at), column(at));
	}

	private int line(int at) {
		int i = java.util.Arrays.binarySearch(lineStarts, at);
		return i >= 0 ? i + 1 : -i - 1;
	}

	private int column(int at) {
		int nl = text.lastIndexOf('\n', at - 1);
		// Columns count from 1: offset 7 after a newline at 4 gives 3, and offset 0 gives 1
		// because lastIndexOf returns -1.
		return at - nl;
	}
}
