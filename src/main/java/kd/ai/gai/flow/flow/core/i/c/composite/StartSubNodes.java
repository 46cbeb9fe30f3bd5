/*
 * Starts child executions of a composite node by pushing new executions onto the runtime, all
 * sharing the parent's data area. Callers may pick the targets beforehand with setStartupChildren
 * (direct children only) or setStartupX (any node of the flow). Both store an ID list as a
 * property of the execution and must run before any child exists. invoke then reads
 * STARTUP_CHILDREN first, falls back to STARTUP_CHILDREN_X, and starts every start-flagged child
 * when neither is set.
 */
package kd.ai.gai.flow.flow.core.i.c.composite;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.ProcessElement;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.c.DebuggerBreakpoint;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.DataAreaImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;
import kd.bos.dataentity.resource.ResManager;

/**
 * 复合流程启动子节点操作。
 *
 */
public class StartSubNodes extends Command implements DebuggerBreakpoint {

    /**
     * 默认指令，未指定启动节点时，启动所有开始子节点。
     */
    public static final Command CMD = new StartSubNodes();

    private StartSubNodes() {
        super(10000000);
    }

    /**
     * 复合流程启动子节点。
     */
    @Override
    public int invoke(ExecutionImpl e) {
        // 读取手动指定的启动子节点。
        @SuppressWarnings("unchecked")
        List<String> startup = (List<String>) e.getProperty("STARTUP_CHILDREN");
        // STARTUP_CHILDREN wins when both properties are set; an empty but non-null list starts
        // nothing rather than falling back to the default start children.
        if (startup == null) {
            startup = (List<String>) e.getProperty("STARTUP_CHILDREN_X");
            if (startup == null) {
                // 如果既没有设置 STARTUP_CHILDREN，也没有设置 STARTUP_CHILDREN_X
                // 启动所有开始子节点
                startDefaultStart(e);
            } else {
                startAssignedStartX(e, startup);
            }
        } else {
            // 启动指定子节点
            startAssignedStart(e, startup);
        }

        // Always returns 1, whichever branch ran and even when no execution was pushed.
        return 1;
    }

    // 为每个开始子节点创建执行实例并启动。
    private void startDefaultStart(ExecutionImpl e) {
        NodeImpl parent = (NodeImpl) e.getDefine();
        DataAreaImpl area = e.getMemory();
        RuntimeImpl runtime = e.getRuntime();
        for (NodeImpl child : parent.getChildren()) {
            if (child.isStart()) {
                // Each child execution gets e as parent and the same DataAreaImpl, so all children
                // read and write one shared memory.
                ExecutionImpl c = new ExecutionImpl(e, child, area);
                runtime.push(c);
            }
        }
    }

    // 启动给定的子节点，仅启动当前节点的子节点。
    private void startAssignedStart(ExecutionImpl e, List<String> startup) {
        NodeImpl parent = (NodeImpl) e.getDefine();
        DataAreaImpl area = e.getMemory();
        RuntimeImpl runtime = e.getRuntime();
        // Iteration follows the parent's child order, not the list order, so duplicate IDs in
        // startup still start a child only once.
        for (NodeImpl child : parent.getChildren()) {
            // 仅当设置启动子节点命令时，启动相应子节点
            if (startup.contains(child.getId())) {
                ExecutionImpl c = new ExecutionImpl(e, child, area);
                runtime.push(c);
            }
        }
    }

    /**
     * 设置（多个）子流程启动时应该启动的开始节点。
     * <p>
     * 如果未设置此属性，流程引擎默认启动所有开始子节点。
     * </p>
     *
     * @param e       执行实例
     * @param startup 开始子节点的ID，这些节点必须都是当前应用的子节点
     * @throws IllegalArgumentException E 已经启动，或者给定的ID不是当前应用的子节点
     */
    public static void setStartupChildren(Execution e, String... startup) {
        // Only allowed before e has any child executions; afterwards an IllegalArgumentException
        // is thrown and the property is left untouched.
        if (e.getChildren().isEmpty()) {
            List<String> target = new ArrayList<>(startup.length);
            ProcessElement p = e.getDefine();
            Flow f = p.getFlow();
            for (String nodeId : startup) {
                // The node must exist and be a direct child of p, compared by identity.
                if (f.getNode(nodeId) == null || f.getNode(nodeId).getParent() != p) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点“%1$s”不是“%2$s”的子节点。", "StartSubNodes_0", "ai-gai-flow", new Object[0]), nodeId, p));
                }
                target.add(nodeId);
            }
            // Every ID is validated before the property is stored, so one bad ID leaves nothing
            // stored.
            e.setProperty("STARTUP_CHILDREN", target);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点实例“%s”已经启动了子节点。", "StartSubNodes_1", "ai-gai-flow", new Object[0]), e));
        }
    }

    /**
     * 设置启动的任意节点，这些节点既可以是当前应用的子节点，也可以是任意节点
     *
     * @param e       应用对象
     * @param nodeIds 节点ID
     */
    public static void setStartupX(Execution e, String... nodeIds) {
        if (e.getChildren().isEmpty()) {
            List<String> target = new ArrayList<>(nodeIds.length);
            Flow f = e.getDefine().getFlow();
            for (String nodeId : nodeIds) {
                // Only existence in the flow is checked here, so the node may sit anywhere in the
                // flow.
                if (f.getNode(nodeId) == null) {
                    throw new IllegalArgumentException("Node '" + nodeId + "' not exists.");
                }
                target.add(nodeId);
            }
            e.setProperty("STARTUP_CHILDREN_X", target);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点实例“%s”已经启动了子节点。", "StartSubNodes_1", "ai-gai-flow", new Object[0]), e));
        }
    }

    // 启动给定的任意节点，这些节点可以不是当前应用的子节点。
    private void startAssignedStartX(ExecutionImpl e, List<String> startup) {
        DataAreaImpl area = e.getMemory();
        RuntimeImpl runtime = e.getRuntime();
        FlowImpl flow = runtime.getFlow();

        // Nodes are started in list order, and a repeated ID is pushed once per occurrence; each
        // execution still gets e as parent, whatever the node's place in the model.
        for (String nodeId : startup) {
            // 任意指定开始节点
            NodeImpl node = flow.getNode(nodeId);
            ExecutionImpl c = new ExecutionImpl(e, node, area);
            runtime.push(c);
        }
    }
}
