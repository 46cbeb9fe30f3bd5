/*
 * Holds a parsed catch clause until the enclosing try analysis asks for it. The keyword's builder
 * collects the raw parameter statement and block, and analyze() turns them into a CatchEvaluator.
 * Because the keyword is not a StatementEnd, the clause stays in the same statement as the
 * preceding try.
 */
package kd.ai.gai.flow.script.feature.control.err;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.core.Reference;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.core.StatementStart;
import kd.ai.gai.flow.script.core.StopAnalyzeElements;
import kd.ai.gai.flow.script.statement.Block;

/**
 * catch子句：catch (e) {...}，e 是接收异常的变量名。关键字 {@link #KEYWORD} 开始结构但不结束语句（不是 StatementEnd），
 * 因而与前面的 try 留在同一语句中。
 */
public class CatchPart {
    /**
     * A single shared keyword instance for the engine to register under the name catch.
     */
    public static final Identifier KEYWORD = new Keyword();

    private final Statement parameter;
    private final Block body;

    CatchPart(Statement parameter, Block body) {
        this.parameter = parameter;
        this.body = body;
    }

    /**
     * 分析参数与语句块；参数须是一个名称。
     */
    public CatchEvaluator analyze() throws ScriptException {
        // The parameter must analyze to a plain name. Anything else, such as catch (1), fails the
        // cast with a ClassCastException during analysis.
        Reference name = (Reference) Util.unwrap(parameter.analyze());
        // The body is analyzed here rather than at parse time, because StopAnalyzeElements
        // delivered it raw.
        return new CatchEvaluator(name.name(), body.analyze());
    }

    @Override
    public String toString() {
        return "catch" + parameter + body;
    }

    /**
     * StopAnalyzeElements makes the parser hand over unanalyzed elements, so the parameter remains
     * a Statement and the body a Block until analyze() runs.
     */
    private static final class Keyword implements Identifier, StatementStart, StopAnalyzeElements {
        @Override
        public String name() {
            return "catch";
        }

        @Override
        public String toString() {
            return name();
        }

        @Override
        public StatementBuilder getStatementBuilder() {
            return new StatementBuilder() {
                // Element 0 is the keyword itself; the terminator and isBlock flag are ignored
                // because the clause shape is fixed.
                @Override
                public Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator, List<Object> elements, boolean isBlock) throws ScriptException {
                    // Element 1 is the parenthesised name and element 2 the body Block.
                    return new CatchPart((Statement) elements.get(1), (Block) elements.get(2));
                }
            };
        }
    }
}
