/*
 * Marks a node as an asynchronous branch end; priority 700, and apply itself does nothing.
 */
package kd.ai.gai.flow.flow.core.i.pattern;

import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.Pattern;

/**
 * 标记异步分支终点（ASYNC_END）。终点上的指令由起点的 {@link AsyncBeginPattern} 插入。
 */
public class AsyncEndPattern extends Pattern {

    public AsyncEndPattern() {
        super(700, "ASYNC_END", "ASYNC_END");
    }

    @Override
    public void apply(NodeImpl node) {
    }
}
