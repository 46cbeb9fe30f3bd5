/*
 * Checks that an asynchronous-branch start node and its single matching ASYNC_END node enclose a
 * closed region, then inserts branch-side commands into the begin node and main-side commands into
 * the end node. The findEnd helper walks outgoing transitions and findPrior walks incoming ones,
 * and each fills a visited set that checkAsyncClosure compares. Names given to a constructor are
 * resolved into variables against the begin node only when apply runs. They are then passed, with
 * the shared TaskExecutor and thread limit, to the AsyncBegin and AsyncEnd commands.
 */
package kd.ai.gai.flow.flow.core.i.pattern;

import java.util.HashSet;
import java.util.Set;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.VariableMapping;
import kd.ai.gai.flow.flow.core.i.c.async.AsyncBegin;
import kd.ai.gai.flow.flow.core.i.c.async.AsyncEnd;
import kd.ai.gai.flow.flow.core.i.c.async.AsyncUtil;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.Pattern;
import kd.ai.gai.flow.flow.core.i.model.TransitionImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableMappingX;
import kd.bos.dataentity.resource.ResManager;

public class AsyncBeginPattern extends Pattern {

    private final TaskExecutor taskExecutor;
    private final String[] inputVars;
    private final String[] outputVars;
    /**
     * Array and element variable names used in split mode; null in plain mode, which reaches
     * AsyncBegin as a null mapping.
     */
    private final VariableMapping arraySplitVar;
    private final VariableMapping[] arrayOutputVars;
    private final int maxThreads;

    public AsyncBeginPattern(TaskExecutor taskExecutor, String[] inputVars, String[] outputVars) {
        super(700, "ASYNC_BEGIN", "ASYNC_BEGIN", "CALL_CHILDREN");
        this.taskExecutor = taskExecutor;
        this.inputVars = inputVars;
        this.outputVars = outputVars;
        this.arrayOutputVars = null;
        this.arraySplitVar = null;
        this.maxThreads = 1;
    }

    /**
     * Split mode: the array mapping and maxThreads go to AsyncBegin, and the array output mappings
     * go to AsyncEnd; the plain output names stay null.
     */
    public AsyncBeginPattern(TaskExecutor taskExecutor, VariableMapping arraySplitVar, String[] otherInputVars, VariableMapping[] arrayOutputVars, int maxThreads) {
        super(700, "ASYNC_BEGIN", "ASYNC_BEGIN", "CALL_CHILDREN");
        this.taskExecutor = taskExecutor;
        this.arrayOutputVars = arrayOutputVars;
        this.arraySplitVar = arraySplitVar;
        this.inputVars = otherInputVars;
        this.maxThreads = maxThreads;
        this.outputVars = null;
    }

    /**
     * findEnd throws IscBizException before anything is inserted, so a node that fails the checks
     * gets no commands. Keep the insert calls in their written order, because they fix the
     * sequence of commands on each node.
     */
    @Override
    public void apply(NodeImpl asyncBeginNode) {

        // 检查是否合法
        validateAsyncBeginNode(asyncBeginNode);

        // 找到匹配的ASYNC_END节点
        NodeImpl asyncEndNode = findEnd(asyncBeginNode);

        // 异步分支中跳转到ASYNC_BEGIN之后继续运行
        asyncBeginNode.insert(AsyncUtil.JUMP_AFTER_ASYNC_BEGIN_ON_ASYNC);

        // Inputs and the split mapping are looked up on the begin node, so those names must
        // resolve there.
        VariableImpl[] inputVars = prepareVariables(asyncBeginNode, this.inputVars);
        VariableMappingX arraySplitVar = prepareArrayVariableMapping(asyncBeginNode, this.arraySplitVar);

        // 异步分支
        asyncBeginNode.insert(new AsyncBegin(taskExecutor, arraySplitVar, inputVars,
                asyncEndNode, maxThreads));


        // 输出变量的准备
        VariableImpl[] outputVars = prepareVariables(asyncBeginNode, this.outputVars);

        // 如果起点不是ASYNC_END节点，主线程跳转到ASYNC_END节点执行
        if (asyncEndNode != asyncBeginNode) {
            // Skipped when one node carries both patterns, because findEnd then returns the begin
            // node itself and no jump is added.
            asyncEndNode.insert(AsyncUtil.JUMP_TO_ASYNC_END_ON_MAIN);
        }

        // 异步等待结束循环的命令
        VariableMappingX[] arrayOutputVars = prepareArrayVariableMapping(asyncBeginNode, this.arrayOutputVars);
        // Output variables were also resolved on the begin node, not the end node; in split mode
        // the plain outputs are an empty array and arrayOutputVars supplies the mappings.
        asyncEndNode.insert(new AsyncEnd(taskExecutor, maxThreads, outputVars, arrayOutputVars));

        // 禁用异步分支中的错误传递
        asyncEndNode.insert(AsyncUtil.DISABLE_ERROR_TRANSFER_ON_ASYNC);

        // 终止异步线程
        asyncEndNode.insert(AsyncUtil.TERMINATE_ASYNC_THREAD);

        // 恢复异步线程
        asyncEndNode.insert(AsyncUtil.RESUME_ASYNC_THREAD);

        // 挂起异步线程
        asyncEndNode.insert(AsyncUtil.SUSPEND_ASYNC_THREAD);

        // 主线程等待异步线程挂起
        asyncEndNode.insert(AsyncUtil.WAIT_FOR_ASYNC_THREAD_SUSPEND);
    }

    /**
     * A null array gives null rather than an empty array, and null entries stay null.
     */
    private static VariableMappingX[] prepareArrayVariableMapping(NodeImpl node, VariableMapping[] arrayVarMappings) {
        if (arrayVarMappings == null) return null;
        VariableMappingX[] mappings = new VariableMappingX[arrayVarMappings.length];
        for (int i = 0, j = arrayVarMappings.length; i < j; i++) {
            mappings[i] = prepareArrayVariableMapping(node, arrayVarMappings[i]);
        }
        return mappings;
    }

    private static VariableMappingX prepareArrayVariableMapping(NodeImpl node, VariableMapping arrayVarMapping) {
        if (arrayVarMapping == null) return null;
        VariableImpl arrayVar = node.retrieveVariable(arrayVarMapping.getArrayVariable());
        VariableImpl elementVar = node.retrieveVariable(arrayVarMapping.getElementVariable());
        return new VariableMappingX(arrayVar, elementVar);
    }

    /**
     * Null or empty names give an empty array, so AsyncBegin and AsyncEnd never receive a null
     * plain-variable array.
     */
    private static VariableImpl[] prepareVariables(NodeImpl node, String[] vars) {
        if (vars == null || vars.length == 0) {
            return new VariableImpl[0];
        }
        VariableImpl[] variables = new VariableImpl[vars.length];
        for (int i = 0; i < vars.length; i++) {
            variables[i] = node.retrieveVariable(vars[i]);
        }
        return variables;
    }

    // 验证ASYNC_BEGIN节点是否合法
    private void validateAsyncBeginNode(NodeImpl node) {
        // 不做校验
    }

    // 找到匹配的异步分支终点
    private NodeImpl findEnd(NodeImpl asyncBeginNode) {
        // 如果开始节点就是ASYNC_END节点，直接返回
        if (asyncBeginNode.getPattern("ASYNC_END") != null) return asyncBeginNode;

        // 首先从开始节点出发，向后查找匹配的结束节点
        Set<NodeImpl> visitedNext = new HashSet<>();
        // visitedNext ends up holding the begin node, every node reached before an ASYNC_END node,
        // and that end node itself, because each node is recorded before its pattern is checked.
        NodeImpl asyncEndNode = findEnd(asyncBeginNode, visitedNext, null);
        if (asyncEndNode == null) {
            String message = String.format(ResManager.loadKDString("没有定义异步分支终点，或从异步分支起点“%s”无法到达标记的异步分支终点。",
                    "AsyncBeginPattern_0",
                    "ai-gai-flow", new Object[0]), asyncBeginNode);
            throw new IscBizException(message);
        }

        // 其次要检查从ASYNC_BEGIN，到ASYNC_END节点的路径是否是完全对称的
        Set<NodeImpl> visitedPrior = new HashSet<>();

        // 从异步分支终点向前查找匹配的开始节点
        findPrior(asyncEndNode, visitedPrior, asyncBeginNode);

        // The backward walk's return value is not needed; it is run for the visitedPrior set it
        // fills and for the exception it raises on reaching a different ASYNC_BEGIN node.
        checkAsyncClosure(asyncBeginNode, visitedNext, asyncEndNode, visitedPrior);

        return asyncEndNode;
    }

    // 检查从ASYNC_BEGIN，到ASYNC_END节点的路径是否是完全对称的（是闭包）
    private void checkAsyncClosure(NodeImpl asyncBeginNode, Set<NodeImpl> visitedNext, NodeImpl asyncEndNode, Set<NodeImpl> visitedPrior) {
        visitedPrior.add(asyncBeginNode);
        visitedNext.add(asyncEndNode);

        // Equal sets mean both walks covered the same nodes. Example: B→X→E and X→Y→E give
        // {B,X,Y,E} both ways, but an outside edge Z→X adds Z (and whatever lies upstream of it)
        // only to the backward set, so this throws.
        if (!visitedPrior.equals(visitedNext)) {
            String message = String.format(
                    ResManager.loadKDString("从异步分支起点“%1$s”到终点“%2$s”的路径不是封闭的。",
                            "AsyncBeginPattern_1",
                            "ai-gai-flow", new Object[0]),
                    asyncBeginNode, asyncEndNode);
            throw new IscBizException(message);
        }
        Set<NodeImpl> visited = visitedNext;
        // Rejects an edge into the begin node from inside the region, such as a loop X→B.
        for (TransitionImpl t : asyncBeginNode.getInComing()) {
            NodeImpl from = t.getSource();
            if (visited.contains(from)) {
                String message = String.format(
                        ResManager.loadKDString("异步分支节点“%1$s”不允许转移到“%2$s”。",
                                "AsyncBeginPattern_2",
                                "ai-gai-flow", new Object[0]),
                        from, asyncBeginNode);
                throw new IscBizException(message);
            }
        }
        // Rejects an edge from the end node back into the region, such as E→X.
        for (TransitionImpl t : asyncEndNode.getOutGoing()) {
            NodeImpl to = t.getTarget();
            if (visited.contains(to)) {
                String message = String.format(
                        ResManager.loadKDString("异步分支终点“%1$s”不允许转移到“%2$s”。",
                                "AsyncBeginPattern_3",
                                "ai-gai-flow", new Object[0]),
                        asyncEndNode, to);
                throw new IscBizException(message);
            }
        }
    }

    // 查找上游的ASYNC_BEGIN节点
    private NodeImpl findPrior(NodeImpl node, Set<NodeImpl> visited, NodeImpl asyncBeginNode) {
        // An already visited node returns the begin found so far, which also stops cycles.
        if (!visited.add(node)) {
            return asyncBeginNode;
        }

        // A begin node ends the walk on its path; because findEnd starts this walk with the known
        // begin node, reaching that node is accepted and any other begin node throws.
        if (node.getPattern("ASYNC_BEGIN") != null) {
            if (asyncBeginNode != null && asyncBeginNode != node) {
                String message = String.format(ResManager.loadKDString("找到多个异步分支开始节点“%1$s”与“%2$s”。",
                        "AsyncBeginPattern_4",
                        "ai-gai-flow", new Object[0]),
                        asyncBeginNode, node);
                throw new IscBizException(message);
            }
            return node;
        }

        for (TransitionImpl t : node.getInComing()) {
            node = t.getSource();
            asyncBeginNode = findPrior(node, visited, asyncBeginNode);
        }

        return asyncBeginNode;
    }

    // 查找下游的ASYNC_END节点
    private NodeImpl findEnd(NodeImpl node, Set<NodeImpl> visited, NodeImpl asyncEndNode) {

        if (!visited.add(node)) {
            return asyncEndNode;
        }

        // An end node stops the walk on its path, so nodes after it are never recorded; two
        // different reachable end nodes throw.
        if (node.getPattern("ASYNC_END") != null) {
            if (asyncEndNode != null && asyncEndNode != node) {
                String message = String.format(ResManager.loadKDString("找到多个异步分支结束节点“%1$s”与“%2$s”。",
                        "AsyncBeginPattern_5",
                        "ai-gai-flow", new Object[0]),
                        asyncEndNode, node);
                throw new IscBizException(message);
            }
            return node;
        }

        // The end found on one path is carried into the next, so B→X→E and B→Y→E both yield E
        // without error.
        for (TransitionImpl t : node.getOutGoing()) {
            node = t.getTarget();
            asyncEndNode = findEnd(node, visited, asyncEndNode);
        }

        return asyncEndNode;
    }
}
