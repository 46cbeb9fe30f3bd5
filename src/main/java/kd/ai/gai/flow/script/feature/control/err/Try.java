/*
 * Keyword constructor for try: its statement builder turns the parsed try statement's body block
 * into a TryPart, which TryCatchFinallyAnalyzer later joins with the following catch and finally
 * parts.
 */
package kd.ai.gai.flow.script.feature.control.err;

import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.LifeScriptEngine;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.LiteralBuilder;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.core.StatementStart;
import kd.ai.gai.flow.script.core.StopAnalyzeElements;
import kd.ai.gai.flow.script.statement.Block;
import kd.bos.dataentity.resource.ResManager;

public class Try implements Constructor, StatementStart, StatementEnd, StopAnalyzeElements {
    /**
     * Single shared instance; the private constructor keeps callers from creating others.
     */
    public static final Constructor KEYWORD = new Try();
    private Try(){}

    @Override
    public String toString() {
        return name();
    }

    @Override
    public String name() {
        return "try";
    }

    @Override
    public StatementBuilder getStatementBuilder() {
        return new StatementBuilder() {
            @Override
            public Object build(LifeScriptEngine engine, Map<String, Object> ctx, int line, int column, StatementEnd terminator, List<Object> elements, boolean isBlock) throws ScriptException {
                // The body is taken from element 1 and cast to Block, so a non-Block element there
                // fails with ClassCastException.
                Block body = (Block) elements.get(1);
                return new TryPart(body);
            }
        };
    }

    @Override
    public LiteralBuilder getLiteralBuilder() {
        return null;
    }

    @Override
    public Object analyze(Statement statement, Position pos) throws ScriptException {
        // try语句由TryPart构造，此方法不应被调用，调用即报错。
        String message = String.format(ResManager.loadKDString("此方法不应该被调用，请将脚本提交给集成云分析原因并获取处理办法。语句：%1$s；位置：%2$s；行号：%3$s", "Try_0", "ai-gai-flow", new Object[0]), statement, pos, statement.line());
        // The message carries the statement, position and line number so the failing script can be
        // located.
        throw new UnsupportedOperationException(message);
    }
}
