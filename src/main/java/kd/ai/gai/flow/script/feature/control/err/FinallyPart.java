/*
 * Holds a parsed finally clause. The keyword's builder keeps the raw block, and analyze() turns it
 * into an evaluable block when the enclosing try is assembled. Not being a StatementEnd keeps the
 * clause in the same statement as the try and catch before it.
 */
package kd.ai.gai.flow.script.feature.control.err;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.core.Identifier;
import kd.ai.gai.flow.script.core.StatementBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.core.StatementStart;
import kd.ai.gai.flow.script.core.StopAnalyzeElements;
import kd.ai.gai.flow.script.statement.Block;

/**
 * finally子句：finally {...}。关键字 {@link #KEYWORD} 开始结构但不结束语句（不是 StatementEnd），
 * 因而与前面的 try、catch 留在同一语句中。
 */
public class FinallyPart {
    /**
     * A single shared keyword instance for the engine to register under the name finally.
     */
    public static final Identifier KEYWORD = new Keyword();

    private final Block body;

    FinallyPart(Block body) {
        this.body = body;
    }

    /**
     * 分析语句块，返回可求值的块。
     */
    public Object analyze() throws ScriptException {
        // Analysis is deferred to this call because StopAnalyzeElements passed the block in
        // unanalyzed.
        return body.analyze();
    }

    @Override
    public String toString() {
        return "finally" + body;
    }

    /**
     * Marked StopAnalyzeElements so the builder receives the raw Block and analysis waits until
     * analyze().
     */
    private static final class Keyword implements Identifier, StatementStart, StopAnalyzeElements {
        @Override
        public String name() {
            return "finally";
        }

        @Override
        public String toString() {
            return name();
        }

        @Override
        public StatementBuilder getStatementBuilder() {
            return new StatementBuilder() {
                @Override
                public Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator, List<Object> elements, boolean isBlock) throws ScriptException {
                    // Element 0 is the keyword and element 1 the block that follows it, since the
                    // builder is called once the first block closes.
                    return new FinallyPart((Block) elements.get(1));
                }
            };
        }
    }
}
