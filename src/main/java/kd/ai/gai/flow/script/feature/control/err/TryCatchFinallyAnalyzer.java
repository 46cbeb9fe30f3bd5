/*
 * Rewrites a statement so that each try, catch and finally run becomes one
 * TryCatchFinallyEvaluator. It finds the first TryPart, looks for the catch and finally parts that
 * follow it before any other try, checks that they are adjacent, analyzes each part, and replaces
 * the whole run with the evaluator. When the run does not cover the whole statement, the remaining
 * elements are rebuilt around the evaluator and analyzed again, so later try groups are handled by
 * the recursion.
 */
package kd.ai.gai.flow.script.feature.control.err;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.core.Analyzer;
import kd.ai.gai.flow.script.core.Statement;
import kd.bos.dataentity.resource.ResManager;

public class TryCatchFinallyAnalyzer implements Analyzer {
    @Override
    public Object analyze(Statement statement) throws ScriptException {
        int tryIndex = findTryPart(statement);
        if (tryIndex < 0) {
            return statement;
        }
        int catchIndex = findCatchPart(statement, tryIndex);
        int finallyIndex = findFinallyPart(statement, tryIndex);
        // The required order is try, then catch directly after it, then finally directly after
        // that; either part may be absent, but not both.
        checkIndex(tryIndex, catchIndex, finallyIndex);

        Object tryPart = ((TryPart) statement.get(tryIndex)).analyze();
        CatchEvaluator catchPart = catchIndex < 0 ? null : ((CatchPart) statement.get(catchIndex)).analyze();
        Object finallyPart = finallyIndex < 0 ? null : ((FinallyPart) statement.get(finallyIndex)).analyze();

        TryCatchFinallyEvaluator evaluator = new TryCatchFinallyEvaluator(tryPart, catchPart, finallyPart);

        // tcf未占满整条语句时，用求值器替换tcf各部分后重组语句，再继续分析。
        if (tryIndex == 0 && finallyIndex == statement.length() -1) {
            // Only a try-to-finally run spanning the whole statement returns here; a statement
            // ending in catch without finally goes through the rebuild below even when it starts
            // with try.
            return evaluator;
        }

        Object[] buffer = copyElements(statement, tryIndex, catchIndex, finallyIndex, evaluator);
        return analyze(statement.reconstruct(buffer));
    }

    private void checkIndex(int tryIndex, int catchIndex, int finallyIndex) throws ScriptException {
        if (catchIndex < 0) {
            if (finallyIndex < 0) {
                // try 没有对应的 catch 或 finally
                throw new ScriptException(ResManager.loadKDString("try没有对应的catch或finally！", "TryCatchFinallyAnalyzer_0", "isc-iscb-util", new Object[0]));
            }
            // finally 不在 try 之后
            if ((finallyIndex != tryIndex + 1)) {
                throw new ScriptException(ResManager.loadKDString("finally不在try之后！", "TryCatchFinallyAnalyzer_1", "isc-iscb-util", new Object[0]));
            }
        } else {
            // catch不在try之后
            if ((catchIndex != tryIndex + 1)) {
                throw new ScriptException(ResManager.loadKDString("catch不在try之后！", "TryCatchFinallyAnalyzer_2", "isc-iscb-util", new Object[0]));
            }
            if (finallyIndex >= 0) {
                // finally不在catch之后
                if ((finallyIndex != catchIndex + 1)) {
                    throw new ScriptException(ResManager.loadKDString("finally不在catch之后！", "TryCatchFinallyAnalyzer_3", "isc-iscb-util", new Object[0]));
                }
            }
        }
    }

    private Object[] copyElements(Statement statement, int tryIndex, int catchIndex, int finallyIndex, TryCatchFinallyEvaluator evaluator) {
        int start = tryIndex;
        // With no finally, finallyIndex is -1, so max picks the catch index, and the other way
        // round.
        int last = Math.max(finallyIndex, catchIndex);
        // Example: length 7, try at 2, catch at 3, finally at 4 gives last 4 and a buffer of 7 - 4
        // + 2 = 5, holding elements 0 and 1, the evaluator, then elements 5 and 6.
        Object[] buffer = new Object[statement.length() - last + start];
        for (int i = 0; i < start; i++) {
            buffer[i] = statement.get(i);
        }
        buffer[start] = evaluator;
        for (int i = last + 1, j = start + 1; i < statement.length(); i++, j++) {
            buffer[j] = statement.get(i);
        }
        return buffer;
    }

    private int findTryPart(Statement statement) {
        for (int i = 0; i < statement.length(); i++) {
            if (statement.get(i) instanceof TryPart) {
                return i;
            }
        }
        return -1;
    }

    private int findCatchPart(Statement statement, int tryIndex) {
        // 必须在try语句后面
        for (int i = tryIndex + 1; i < statement.length(); i++) {
            Object element = statement.get(i);
            if (element instanceof CatchPart) {
                return i;
            }
            if (element instanceof TryPart) {
                // 遇到了下一个try，说明这个try没有对应的catch。
                return -1;
            }
        }
        return -1;
    }

    private int findFinallyPart(Statement statement, int tryIndex) {
        for (int i = tryIndex + 1; i < statement.length(); i++) {
            Object element = statement.get(i);
            if (element instanceof FinallyPart) {
                return i;
            }
            if (element instanceof TryPart) {
                // 遇到了下一个try，说明这个try没有对应的finally。
                return -1;
            }
        }
        return -1;
    }

    @Override
    public int priority() {
        return -3;
    }
}
