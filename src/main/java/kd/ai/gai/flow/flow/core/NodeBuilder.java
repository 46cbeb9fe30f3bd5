/*
 * Attaches behaviour to one NodeImpl. Each biz, asyncBegin, asyncEnd, call and
 * childrenMultiInstance adds a pattern object to the node, while the split and merge methods set
 * how the node leaves and joins. The biz methods return this builder so calls can be chained. node
 * returns a new builder for a child node, not this one.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.pattern.AsyncBeginPattern;
import kd.ai.gai.flow.flow.core.i.pattern.AsyncEndPattern;
import kd.ai.gai.flow.flow.core.i.pattern.Biz;
import kd.ai.gai.flow.flow.core.i.pattern.ChildrenMultiInstance;
import kd.ai.gai.flow.flow.core.i.pattern.SubFlowCall;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.SubFlowLoader;

/**
 * 节点构建器：节点的应用、分支与合并方式、异步分支、子节点、子流程调用和多实例子节点。
 */
public class NodeBuilder {

    private final NodeImpl node;

    NodeBuilder(NodeImpl node) {
        this.node = node;
    }

    /**
     * 节点的业务应用。
     */
    public NodeBuilder biz(Application app) {
        node.addPattern(new Biz(app, null));
        return this;
    }

    /**
     * 带回调的业务应用：应用启动后节点等待回调（signal/inject）。
     */
    public NodeBuilder biz(Application app, Callback callback) {
        node.addPattern(new Biz(app, callback));
        return this;
    }

    /**
     * 带回调和等待的业务应用：应用调用 awaitCallBack 后节点轮询 await 直到收到完成信号。
     */
    public NodeBuilder biz(Application app, Callback callback, Await await) {
        node.addPattern(new Biz(app, callback, await));
        return this;
    }

    /**
     * 与分支：进行每一个普通转移。
     */
    public void andSplit() {
        node.setSplit(NodeImpl.Split.AND);
    }

    /**
     * 或分支：进行每一个条件成立的转移和每一个无条件转移。
     */
    public void multiChoice() {
        node.setSplit(NodeImpl.Split.OR);
    }

    /**
     * 与合并：每个入口转移都有执行到达后执行一次。
     */
    public void andMerge() {
        node.setMerge(NodeImpl.Merge.AND);
    }

    /**
     * 智能合并：没有其他执行还能到达本节点时执行一次。
     */
    public void smartMerge() {
        node.setMerge(NodeImpl.Merge.SMART);
    }

    /**
     * 异步分支起点：inputVars 复制到分支中，outputVars 在终点从分支复制回来。
     */
    public void asyncBegin(TaskExecutor executor, String[] inputVars, String[] outputVars) {
        // The executor is handed to the pattern, so the branches run on whatever pool it wraps;
        // outputVars are copied back at a node built with asyncEnd.
        node.addPattern(new AsyncBeginPattern(executor, inputVars, outputVars));
    }

    /**
     * 按列表拆分的异步分支起点：arraySplitVar 的每个元素（在分支中为其元素变量）一个分支，otherInputVars 复制到各分支，
     * arrayOutputVars 在终点按元素顺序收集各分支的元素变量，最多 maxThreads 个线程。
     */
    public void asyncBegin(TaskExecutor executor, VariableMapping arraySplitVar, String[] otherInputVars, VariableMapping[] arrayOutputVars, int maxThreads) {
        // maxThreads caps how many branches run at once, even though the TaskExecutor pool itself
        // has no thread limit.
        node.addPattern(new AsyncBeginPattern(executor, arraySplitVar, otherInputVars, arrayOutputVars, maxThreads));
    }

    /**
     * 异步分支终点。
     */
    public void asyncEnd() {
        node.addPattern(new AsyncEndPattern());
    }

    /**
     * 新建子节点。
     */
    public NodeBuilder node(String id, String title) {
        // The child shares this node's flow and has this node as its parent.
        return new NodeBuilder(new NodeImpl(node.getFlow(), node, id, title));
    }

    /**
     * 调用子流程：inputs 依次作为子流程的输入，子流程的输出依次写回 outputs。
     */
    public void call(SubFlowLoader loader, String[] inputs, String[] outputs) {
        // inputs and outputs are matched by position, so their order must follow the sub-flow's
        // own addInput and addOutput order.
        node.addPattern(new SubFlowCall(loader, inputs, outputs));
    }

    /**
     * 对列表变量 splitVar 的每个元素（在子节点中名为 innerSplitVar）执行一次子节点，
     * paramVars 传入各实例，returnVars 收集各实例的结果。
     */
    public void childrenMultiInstance(String splitVar, String innerSplitVar, String[] paramVars, String[] returnVars) {
        // The pattern is given this node, whose children form each instance.
        node.addPattern(new ChildrenMultiInstance(node, splitVar, innerSplitVar, paramVars, returnVars));
    }
}
