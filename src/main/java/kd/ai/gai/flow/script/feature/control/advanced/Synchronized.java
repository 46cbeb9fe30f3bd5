/*
 * Keyword synchronized, built as a prefix Constructor. Because getStatementBuilder returns null,
 * the keyword stays a plain element and the engine analyzes it like any other Constructor. Because
 * it is a StatementEnd, the statement closes once its block ends. held_lock is a per-thread slot
 * that the evaluator uses to record which lock key the current thread holds.
 */
package kd.ai.gai.flow.script.feature.control.advanced;

import javax.script.ScriptException;

import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.LiteralBuilder;
import kd.ai.gai.flow.script.core.NotExpression;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.core.StatementStart;
import kd.ai.gai.flow.script.statement.Arguments;
import kd.ai.gai.flow.script.statement.Block;

/**
 * 关键字 synchronized (锁标识, 超时毫秒) { ... }：以同名的锁互斥执行语句块，值为块的值（见 SynchronizedEvaluator）。
 */
public class Synchronized implements Constructor, StatementStart, StatementEnd, NotExpression {
    /**
     * 当前线程在 synchronized 块中持有的锁标识，不在块中时为空。
     */
    static final ThreadLocal<String> held_lock = new ThreadLocal<>();

    @Override
    public Object analyze(Statement statement, Position pos) throws ScriptException {
        // Operand 0 must be the (key, timeout) Arguments and operand 1 the body Block.
        Arguments args = (Arguments) pos.getOperand(statement, 0);
        // Read as a prefix, operand 1 is the second element after the keyword, which is the block.
        Block body = (Block) pos.getOperand(statement, 1);
        // Passes the lock key and timeout elements from the argument list, plus the keyword's
        // line, so failures inside the block are reported against that line.
        return new SynchronizedEvaluator(args.get(0), args.get(1), body, statement.line());
    }

    @Override
    public String name() {
        return "synchronized";
    }

    @Override
    public String toString() {
        return name();
    }

    @Override
    public StatementBuilder getStatementBuilder() {
        // Returning null keeps the keyword in the statement, where analyze builds the evaluator
        // instead of a structure builder.
        return null;
    }

    @Override
    public LiteralBuilder getLiteralBuilder() {
        // Returning null means no raw text after the keyword is captured; the parenthesised
        // arguments and block parse normally.
        return null;
    }
}
