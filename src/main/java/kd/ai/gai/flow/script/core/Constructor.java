/*
 * Keywords and operators build their own evaluator from the statement they appear in. Position
 * tells the builder where it stands and how to reach its operands.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptException;

/**
 * 关键字或运算符：分析时由它把自己和操作数构造成一个元素（通常是 Evaluator）。
 * 不是 Operator 的 Constructor 是前缀关键字，操作数是它之后的全部元素（已分析）。
 */
public interface Constructor extends Identifier {

	Object analyze(Statement statement, Position pos) throws ScriptException;

	/**
	 * 构造者在语句中的位置。操作数按源码顺序编号：中缀时0是左边、1是右边；前缀时从其后第一个开始；后缀时0是其前一个。
	 */
	final class Position {
		public static final int PREFIX = Operator.PREFIX;
		public static final int POSTFIX = Operator.POSTFIX;
		public static final int INFIX = Operator.BINARY;

		private final int index;
		private final int kind;

		public Position(int index, int kind) {
			this.index = index;
			this.kind = kind;
		}

		public int index() {
			return index;
		}

		public int kind() {
			return kind;
		}

		/**
		 * Maps an operand number to a statement slot according to the kind. For an infix at index
		 * 3, operand 0 is slot 2 and operand 1 is slot 4. A prefix at index 0 reads slot 1+i. A
		 * postfix always reads the slot just before it, whatever i is.
		 */
		public Object getOperand(Statement statement, int i) {
			if (kind == PREFIX) return statement.get(index + 1 + i);
			if (kind == POSTFIX || i == 0) return statement.get(index - 1);
			return statement.get(index + i);
		}

		@Override
		public String toString() {
			return (kind == PREFIX ? "prefix@" : kind == POSTFIX ? "postfix@" : "infix@") + index;
		}
	}
}
