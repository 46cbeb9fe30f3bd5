/*
 * Evaluates an assembled try statement. A null catch part means there is no catch clause, and a
 * null finally part means there is no finally clause.
 */
package kd.ai.gai.flow.script.feature.control.err;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Evaluator;

/**
 * try-catch-finally 的求值：值为 try 块的值，出错且有 catch 时为 catch 块的值；没有 catch 时异常照常抛出。
 * finally 块总会执行，其值被忽略。catch 捕获 RuntimeException（含脚本执行超时 TimeoutException），不捕获 Error。
 */
public class TryCatchFinallyEvaluator implements Evaluator {
    private final Object tryPart;
    private final CatchEvaluator catchPart;
    private final Object finallyPart;

    TryCatchFinallyEvaluator(Object tryPart, CatchEvaluator catchPart, Object finallyPart) {
        this.tryPart = tryPart;
        this.catchPart = catchPart;
        this.finallyPart = finallyPart;
    }

    @Override
    public Object eval(ScriptContext ctx) {
        try {
            // The try block's value is the result unless a RuntimeException escapes from it.
            return Util.eval(ctx, tryPart);
        } catch (RuntimeException e) {
            if (catchPart == null) {
                // Without a catch the original exception propagates, but only after the finally
                // block has run.
                throw e;
            }
            // Exceptions thrown by the catch body itself propagate as usual, still after finally
            // runs.
            return catchPart.eval(ctx, e);
        } finally {
            // This runs after both a return and a throw. Java semantics mean an exception thrown
            // here replaces any pending result or exception.
            if (finallyPart != null) {
                Util.eval(ctx, finallyPart);
            }
        }
    }

    @Override
    public String toString() {
        // Prints the parts in source order, leaving out absent clauses.
        return "try" + tryPart + (catchPart == null ? "" : catchPart) + (finallyPart == null ? "" : "finally" + finallyPart);
    }
}
