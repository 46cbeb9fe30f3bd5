/*
 * Base for compile-time node patterns, each holding a priority, a lookup name and the slot names
 * it occupies. Two patterns conflict when they share any slot, e.g. two patterns that both take
 * "CALL_CHILDREN".
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 节点模式：在流程编译时向节点插入指令。
 * <p>
 * 构造参数：优先级（同一节点上的模式按优先级从小到大应用）、名称（{@link NodeImpl#getPattern(String)}
 * 按它查找），以及模式占用的位置；同一节点上占用相同位置的两个模式互相冲突。
 */
public abstract class Pattern {

    private final int priority;
    private final String name;
    private final List<String> slots;

    protected Pattern(int priority, String name, String... slots) {
        this.priority = priority;
        this.name = name;
        // Arrays.asList wraps the varargs array, so the slot list has a fixed size.
        this.slots = Arrays.asList(slots);
    }

    public abstract void apply(NodeImpl node);

    public int getPriority() {
        return priority;
    }

    public String getName() {
        return name;
    }

    boolean conflictsWith(Pattern other) {
        return !Collections.disjoint(slots, other.slots);
    }

    @Override
    public String toString() {
        return name;
    }
}
