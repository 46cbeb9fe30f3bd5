/*
 * Compiles scripts with Script.compile and evaluates them over a plain map or a LifeScriptContext,
 * pinning operator, parser and error rules. featureContracts registers new keywords with
 * Script.register and shows they take effect in later compiles. eval uses a fresh empty map each
 * time, so variables never carry over between calls.
 */
package kd.ai.gai.flow.script;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.analyzer.expr.MapConstructor;
import kd.ai.gai.flow.script.core.Analyzer;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.LiteralBuilder;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.core.StatementStart;
import kd.ai.gai.flow.script.statement.Block;

class LanguageTest {

	static Object eval(String script) {
		return Script.compile(script).eval(new HashMap<String, Object>());
	}

	@Test
	void operatorRules() {
		// Precedence: 2 * 3 = 6 and 8 / 4 % 3 = 2, so 1 + 6 - 2 = 5.
		assertEquals(5, eval("1 + 2 * 3 - 8 / 4 % 3"));
		assertEquals(-2, eval("-2 * 3 + +4"));
		// Integer division truncates; a decimal operand gives BigDecimal 3.5.
		assertEquals(3, eval("7 / 2"));
		assertEquals(new BigDecimal("3.5"), eval("7.0 / 2"));
		// An int sum that overflows widens to long.
		assertEquals(2147483648L, eval("2147483647 + 1"));
		// An unset variable counts as 0 in arithmetic but as "null" when concatenated.
		assertEquals(1, eval("n + 1"));
		// Left to right once a string is involved; 1.50 keeps its scale as "1.50".
		assertEquals("anull|1b|1.50x", eval("'a' + n + '|' + 1 + 'b' + '|' + 1.50 + 'x'"));
		assertEquals(true, eval("1 == 1.0 && 'a' < 'b' && 2 >= 2 && n < 1 && 1 != '1' && !0"));
		// Short-circuit evaluation never reaches the undefined function.
		assertEquals(true, eval("true || undefinedFn()"));
		assertEquals(false, eval("false && undefinedFn()"));
		// Assignment is right-associative: b = 2, then a = 2, and 2 * 2 / 2 = 2.
		assertEquals(2, eval("a = b = 2; a * b / 2"));
		assertThrows(UnsupportedOperationException.class, () -> eval("'a' - 1"));
		assertThrows(UnsupportedOperationException.class, () -> eval("undefinedFn()"));
		assertThrows(UnsupportedOperationException.class, () -> eval("'a' < 1"));
		// Each of these is refused at compile time, including two assignments on separate lines
		// with no separator.
		for (String bad : new String[] {"1 = 2", "x.", "* 2", "a b", "a ? b", "(1,)", "a = 1\nb = 2"}) {
			assertThrows(IscBizException.class, () -> Script.compile(bad), bad);
		}
	}

	@Test
	void parserRules() throws ScriptException {
		assertEquals("a\t'\"\\ü", eval("// comment\n/* block\n comment */ 'a\\t\\'\"\\\\\\u00fc'"));
		assertEquals(4, eval(";;a = 5 -1;; a"));
		assertEquals(List.of(-1, 2), eval("[-1, 2]"));
		ScriptException e = assertThrows(ScriptException.class, () -> Script.compile(new StringReader("a = 1;\n\n  b = )")));
		assertEquals(3, e.getLineNumber());
		assertEquals(7, e.getColumnNumber());

		// parseOnly returns the syntax tree without evaluating it.
		Object tree = Script.parseOnly(new StringReader("{default: 1}; {x : 1; y : 2;}"), new HashMap<>());
		Block block = (Block) tree;
		// The key "default" becomes Analyzer.DEFAULT, not a string.
		assertSame(Analyzer.DEFAULT, ((MapConstructor) block.get(0)).getKey(0));
		Block cases = (Block) block.get(1);
		assertEquals(2, cases.length());
		// Braces holding "x : 1; y : 2;" become a block of two single-entry map constructors.
		assertEquals(1, ((MapConstructor) cases.get(1)).size());
	}

	/** twice {...}: a statement keyword whose block runs twice; it ends its statement. */
	static final class Twice implements Constructor, StatementStart, StatementEnd {
		public String name() { return "twice"; }
		public Object analyze(Statement statement, Position pos) { throw new UnsupportedOperationException(); }
		public LiteralBuilder getLiteralBuilder() { return null; }
		public StatementBuilder getStatementBuilder() {
			// elements.get(1) is the braced block after the keyword; the evaluator built here runs
			// it twice and returns the second result.
			return (engine, ctx, line, column, terminator, elements, isBlock) -> {
				assertTrue(isBlock);
				Evaluator body = (Evaluator) elements.get(1);
				return (Evaluator) c -> { body.eval(c); return body.eval(c); };
			};
		}
	}

	@Test
	void featureContracts() {
		// Registration affects later compiles, and these keywords stay registered for the rest of
		// the run.
		Script.register(new Twice());
		Script.register(new Constructor() {
			public String name() { return "second"; }
			public Object analyze(Statement statement, Position pos) { return pos.getOperand(statement, 1); }
		});
		Map<String, Object> m = new HashMap<>();
		// n = 1, twice n++ leaves n at 3, and n + 0 gives 3.
		assertEquals(3, Script.compile("n = 1; twice { n++ } n + 0").eval(m));
		// The "second" keyword yields its operand at index 1, here 2.
		assertEquals(2, Script.compile("second 1 2").eval(m));
		ScriptContext ctx = new LifeScriptContext(m);
		// The context wraps the same map, so n starts at 3; n++ returns its old value, giving 4 on
		// the second pass and leaving n at 5.
		assertEquals(4, Script.compile("twice { n++ }").eval(ctx));
		assertEquals(5, m.get("n"));
	}
}
