/*
 * Defines the fixed set of delimiter tokens that end a statement or a part of one, and the
 * character test that separates names from everything else.
 */
package kd.ai.gai.flow.script.util;

import kd.ai.gai.flow.script.core.LiteralBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;

/**
 * 分隔符号：分号、逗号、冒号和右括号。
 */
public final class Symbol implements StatementEnd {
	public static final Symbol SEMICOLON = new Symbol(';');
	public static final Symbol COMMA = new Symbol(',');
	public static final Symbol COLON = new Symbol(':');
	public static final Symbol RIGHT_PAREN = new Symbol(')');
	public static final Symbol RIGHT_BRACKET = new Symbol(']');
	public static final Symbol RIGHT_BRACE = new Symbol('}');

	private final char c;

	/**
	 * Private, so the six constants are the only instances and can be compared by identity.
	 */
	private Symbol(char c) {
		this.c = c;
	}

	/**
	 * 不能出现在名称中的字符都是分隔符；名称由字母（含汉字）、数字、'_'、'$'、'#' 组成。
	 */
	public static boolean isSeperator(char c) {
		// Whitespace, quotes and operator characters all count as separators, since anything that
		// is not a name character does.
		return !isNameChar(c);
	}

	public static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
	}

	@Override
	public LiteralBuilder getLiteralBuilder() {
		return null;
	}

	@Override
	public String toString() {
		return String.valueOf(c);
	}
}
