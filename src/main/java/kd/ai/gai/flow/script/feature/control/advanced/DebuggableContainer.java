/*
 * Shared base for evaluators that own one statement block and remember its line for error traces.
 */
package kd.ai.gai.flow.script.feature.control.advanced;

import javax.script.ScriptContext;

/**
 * 含一个语句块的求值器的基类：保存块及所在行号，行号供 Util.eval 补充脚本行的栈帧。
 */
abstract class DebuggableContainer implements Debuggable {
    private final Object body;
    private final int line;

    DebuggableContainer(Object body, int line) {
        this.body = body;
        this.line = line;
    }

    /**
     * 求值时取得要执行的块。
     */
    Object getBody(ScriptContext ctx) {
        return body;
    }

    /**
     * 不经求值上下文直接取得块（用于显示）。
     */
    Object directGetBody() {
        return body;
    }

    @Override
    public int line() {
        return line;
    }
}
