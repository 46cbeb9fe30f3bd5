/*
 * Runs a catch block: binds the caught exception to the declared variable name, then evaluates the
 * body.
 */
package kd.ai.gai.flow.script.feature.control.err;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.Util;

/**
 * catch子句的求值：把捕获的异常（Throwable 本身）赋给参数变量，再执行语句块，值为块的值。
 */
public class CatchEvaluator {
    private final String name;
    private final Object body;

    CatchEvaluator(String name, Object body) {
        this.name = name;
        this.body = body;
    }

    public Object eval(ScriptContext ctx, Throwable error) {
        // Assigns the exception before evaluating the body, so the body can read it by name.
        Util.set(ctx, name, error);
        return Util.eval(ctx, body);
    }

    @Override
    public String toString() {
        return "catch(" + name + ")" + body;
    }
}
