/*
 * Parses a switch2 statement into a Switch2Evaluator: operand 0 is the target expression and
 * operand 1 a block whose elements each hold a single condition-to-statement entry, kept in source
 * order as key/value pairs.
 */
package kd.ai.gai.flow.script.feature.control.decision;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.Pair;
import kd.ai.gai.flow.script.analyzer.expr.MapConstructor;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.LiteralBuilder;
import kd.ai.gai.flow.script.core.NotExpression;
import kd.ai.gai.flow.script.core.Statement;
import kd.ai.gai.flow.script.core.StatementBuilder;
import kd.ai.gai.flow.script.core.StatementEnd;
import kd.ai.gai.flow.script.core.StatementStart;
import kd.ai.gai.flow.script.statement.Block;
import kd.bos.dataentity.resource.ResManager;

public class Switch2 implements Constructor, StatementStart, StatementEnd, NotExpression {
    @Override
    public Object analyze(Statement statement, Position pos) throws ScriptException {
        Block block = (Block) pos.getOperand(statement, 1);
        List<Pair<Object, Object>> items = parseCandidates(block);
        Object target = pos.getOperand(statement, 0);

        return new Switch2Evaluator(target, items, statement.line());
    }

    static List<Pair<Object, Object>> parseCandidates(Statement block) {
        List<Pair<Object, Object>> items = new ArrayList<>(block.length());
        for (int i = 0; i < block.length(); i++) {
            // Each block element is cast to MapConstructor; a map with zero or several entries is
            // rejected with a message asking for the "condition : statement;" form ending in a
            // semicolon.
            MapConstructor map = (MapConstructor) block.get(i);
            if (map.size() != 1) {
                throw new IscBizException(ResManager.loadKDString("子语句的语法是“条件 : 语句;”, 必须用分号（;）结尾。", "Switch2_0", "isc-iscb-util", new Object[0]));
            }
            Object key = map.getKey(0);
            Object value = map.getValue(0);
            items.add(new Pair<>(key, value));
        }
        return items;
    }

    @Override
    public String name() {
        return "switch2";
    }

    @Override
    public String toString() {
        return "switch2";
    }

    @Override
    public StatementBuilder getStatementBuilder() {
        // Both builders return null, so the statement is turned into an evaluator through analyze.
        return null;
    }

    @Override
    public LiteralBuilder getLiteralBuilder() {
        return null;
    }
}
