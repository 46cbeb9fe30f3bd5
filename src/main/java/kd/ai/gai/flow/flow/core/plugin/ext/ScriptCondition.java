/*
 * A transition condition given as script text. The text is compiled once in the constructor and
 * the same Script is evaluated on every test; toString returns the source text.
 */
package kd.ai.gai.flow.flow.core.plugin.ext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.script.Script;

/**
 * 以 LifeScript 表达式作为转移条件，在离开节点的执行上求值，结果按 {@link D#x(Object)} 判断真假。
 */
public class ScriptCondition implements Condition {

    private final String text;

    private final Script script;

    public ScriptCondition(String text) {
        this.text = text;
        this.script = Script.compile(text);
    }

    @Override
    public boolean test(Execution e) {
        return D.x(script.eval(e));
    }

    @Override
    public String toString() {
        return text;
    }
}
