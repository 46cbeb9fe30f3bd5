/*
 * Evaluates a switch2 statement by picking the first branch whose condition equals the switched
 * value. Conditions and branches are held as unevaluated pairs in source order.
 */
package kd.ai.gai.flow.script.feature.control.decision;

import java.util.List;

import javax.script.ScriptContext;

import kd.ai.gai.flow.misc.Pair;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.feature.control.advanced.Debuggable;
import kd.ai.gai.flow.script.feature.op.compare.Equals;

/**
 * switch2 (x) { 条件 : 语句; ... } 的求值：x 先求值一次，再依次求各条件的值，第一个与 x 相等（Equals）的条件的语句执行，
 * 其值即结果；都不相等时结果为 null。switch2 (true) 即执行第一个成立的条件的语句。
 */
final class Switch2Evaluator implements Evaluator, Debuggable {
    private final Object target;
    private final List<Pair<Object, Object>> items;
    private final int line;

    Switch2Evaluator(Object target, List<Pair<Object, Object>> items, int line) {
        this.target = target;
        this.items = items;
        this.line = line;
    }

    @Override
    public Object eval(ScriptContext ctx) {
        // Evaluates the switched expression only once, so side effects in it happen a single time
        // however many branches there are.
        Object value = Util.eval(ctx, target);
        for (Pair<Object, Object> item : items) {
            // Conditions are evaluated lazily in order and the loop stops at the first match. For
            // switch2 (2) {1: a; 2.0: b; 3: c}, only 1 and 2.0 are evaluated, numeric equality
            // matches 2.0, and b's value is returned.
            if (Equals.equals(value, Util.eval(ctx, item.getKey()))) {
                return Util.eval(ctx, item.getValue());
            }
        }
        return null;
    }

    @Override
    public int line() {
        return line;
    }

    @Override
    public String toString() {
        return "switch2" + target;
    }
}
