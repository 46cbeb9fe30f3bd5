/*
 * Holds a parsed try block unanalyzed until the try-catch-finally analysis combines it with its
 * clauses.
 */
package kd.ai.gai.flow.script.feature.control.err;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.statement.Block;

/**
 * try子句：try关键字构造，保留未分析的语句块，由 TryCatchFinallyAnalyzer 与其后的 catch、finally 组合。
 */
public class TryPart {
    private final Block body;

    TryPart(Block body) {
        this.body = body;
    }

    /**
     * 分析语句块，返回可求值的块。
     */
    public Object analyze() throws ScriptException {
        // Analysis happens only when this is called, not when the part is built.
        return body.analyze();
    }

    @Override
    public String toString() {
        return "try" + body;
    }
}
