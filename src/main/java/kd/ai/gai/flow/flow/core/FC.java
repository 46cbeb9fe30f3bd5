/*
 * Single shared entry point for building flows; each newInstance call wraps a fresh FlowImpl, so
 * two builders never share a flow.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.flow.core.i.model.FlowImpl;

/**
 * 流程构建的入口：{@code FC.getFactory().newInstance(id, title)} 得到一个新流程的构建器。
 */
public final class FC {

    private static final FC FACTORY = new FC();

    private FC() {
    }

    public static FC getFactory() {
        return FACTORY;
    }

    public FlowBuilder newInstance(String id, String title) {
        return new FlowBuilder(new FlowImpl(id, title));
    }
}
