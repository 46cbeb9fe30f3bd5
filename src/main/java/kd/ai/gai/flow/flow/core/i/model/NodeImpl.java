/*
 * Node of the flow tree. It holds parent and children, incoming and outgoing transitions, joined
 * variable groups, patterns and plugin hooks. Transitions decide start and compensation status and
 * reachability. Variable lookup walks from the node through its groups to its ancestors. compile
 * turns this configuration into the node's sorted micro-program.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.i.c.common.Lifecycle;
import kd.ai.gai.flow.flow.core.i.c.common.Pause;
import kd.ai.gai.flow.flow.core.i.c.composite.StartSubNodes;
import kd.ai.gai.flow.flow.core.i.c.trans.AndMerge;
import kd.ai.gai.flow.flow.core.i.c.trans.AndSplit;
import kd.ai.gai.flow.flow.core.i.c.trans.CheckCompensation;
import kd.ai.gai.flow.flow.core.i.c.trans.DefaultChoice;
import kd.ai.gai.flow.flow.core.i.c.trans.OrChoice;
import kd.ai.gai.flow.flow.core.i.c.trans.RegisterCompensation;
import kd.ai.gai.flow.flow.core.i.c.trans.SmartMerge;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.SubFlowLoader;
import kd.bos.dataentity.resource.ResManager;

/**
 * 流程节点，也用作流程的根节点（没有父节点，流程级变量是它的变量，顶层节点是它的子节点）。
 * <p>
 * 编译时先按优先级应用模式，再插入每个节点都有的指令：合并（1000000）、补偿检查与登记、
 * 子节点的启动（10000000）与等待、转移（20000000），以及 {@link Lifecycle} 的各条指令。
 * 变量按作用域查找：节点自己的变量、所加入的组（按加入顺序）、父节点直到根节点。
 */
public class NodeImpl extends AbstractExecutable implements Node {

    /**
     * 分支方式：DEFAULT 见 {@link DefaultChoice}，AND 见 {@link AndSplit}，OR 见 {@link OrChoice}。
     */
    public enum Split {
        DEFAULT, AND, OR
    }

    /**
     * 合并方式：NONE 每个到达的执行都运行节点，AND 见 {@link AndMerge}，SMART 见 {@link SmartMerge}。
     */
    public enum Merge {
        NONE, AND, SMART
    }

    /**
     * Null only for the root.
     */
    private final NodeImpl parent;
    /**
     * Filled by child constructors in creation order, which is also the order in which start
     * children are launched.
     */
    private final List<NodeImpl> children = new ArrayList<>();
    private final List<TransitionImpl> outGoing = new ArrayList<>();
    private final List<TransitionImpl> inComing = new ArrayList<>();
    private final List<GroupImpl> groups = new ArrayList<>();
    private final List<Pattern> patterns = new ArrayList<>();
    private Split split = Split.DEFAULT;
    private Merge merge = Merge.NONE;
    private Application application;
    private Callback callback;
    private Await await;
    private Output output;
    private SubFlowLoader subFlowLoader;
    /**
     * Lazily built reachability cache; see canReach.
     */
    private Set<NodeImpl> reachable;

    public NodeImpl(FlowImpl flow, NodeImpl parent, String id, String title) {
        super(flow, id, title);
        this.parent = parent;
        if (parent != null) {
            // A node adds itself to its parent, so the tree is built just by constructing nodes.
            parent.children.add(this);
        }
    }

    @Override
    public NodeImpl getParent() {
        return parent;
    }

    public List<NodeImpl> getChildren() {
        return Collections.unmodifiableList(children);
    }

    public int getChildrenCount() {
        return children.size();
    }

    public List<TransitionImpl> getOutGoing() {
        return Collections.unmodifiableList(outGoing);
    }

    public List<TransitionImpl> getInComing() {
        return Collections.unmodifiableList(inComing);
    }

    void addOutGoing(TransitionImpl t) {
        outGoing.add(t);
    }

    void addInComing(TransitionImpl t) {
        inComing.add(t);
    }

    /**
     * 开始节点：没有来自兄弟节点的普通转移，也不是补偿节点。
     */
    public boolean isStart() {
        if (isCompensation()) {
            return false;
        }
        for (TransitionImpl t : inComing) {
            // Only a normal transition from a sibling (same parent) disqualifies a node. A
            // transition from another level does not.
            if (t.getType() == Transition.Type.NORMAL && t.getSource().parent == parent) {
                return false;
            }
        }
        return true;
    }

    /**
     * 补偿节点：是补偿转移的目标。补偿转移不被分支选择，补偿节点也不作为开始节点，
     * 只在被指定启动时（{@code setStartup}、{@code setStartupX}）运行，运行中不允许中止。
     * 节点的业务完成后，它的补偿登记在父执行上（{@link RegisterCompensation}），
     * 同一父执行下这个节点不能再次运行（{@link CheckCompensation}）。
     */
    public boolean isCompensation() {
        for (TransitionImpl t : inComing) {
            if (t.getType() == Transition.Type.COMPENSATION) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从本节点出发经普通转移能否到达 node（不含本节点自身，除非有回到自身的路径）。
     */
    public synchronized boolean canReach(NodeImpl node) {
        // Depth-first walk with an explicit stack. The result is cached, so transitions added
        // after the first call are not reflected.
        if (reachable == null) {
            reachable = new HashSet<>();
            List<NodeImpl> todo = new ArrayList<>();
            todo.add(this);
            while (!todo.isEmpty()) {
                for (TransitionImpl t : todo.remove(todo.size() - 1).outGoing) {
                    // add returns false for nodes already seen, which stops cycles. This node
                    // itself is included only when a path leads back to it.
                    if (t.getType() == Transition.Type.NORMAL && reachable.add(t.getTarget())) {
                        todo.add(t.getTarget());
                    }
                }
            }
        }
        return reachable.contains(node);
    }

    public void join(GroupImpl group) {
        groups.add(group);
    }

    /**
     * 加入模式；与已有模式冲突（占用相同位置）时拒绝。
     */
    public void addPattern(Pattern pattern) {
        // The new pattern is checked against every existing one, and the first conflict throws
        // before anything is added.
        for (Pattern p : patterns) {
            if (p.conflictsWith(pattern)) {
                throw new IscBizException(String.format(ResManager.loadKDString("节点“%1$s”的模式“%2$s”与“%3$s”冲突。",
                        "NodeImpl_0", "ai-gai-flow", new Object[0]), this, pattern, p));
            }
        }
        patterns.add(pattern);
    }

    public Pattern getPattern(String name) {
        for (Pattern p : patterns) {
            // Returns the first pattern with the given name.
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public void setSplit(Split split) {
        this.split = split;
    }

    public void setMerge(Merge merge) {
        this.merge = merge;
    }

    @Override
    public VariableImpl findVariable(String name) {
        VariableImpl v = super.findVariable(name);
        // Groups are searched in join order, and the first match wins over later groups.
        for (int i = 0; v == null && i < groups.size(); i++) {
            v = groups.get(i).findVariable(name);
        }
        // On a miss the search recurses up the parent chain to the root.
        if (v == null && parent != null) {
            v = parent.findVariable(name);
        }
        return v;
    }

    @Override
    public Map<String, VariableImpl> getAvailableVariables() {
        // Built from the root outward. Groups are merged in reverse join order, so earlier-joined
        // groups overwrite later ones, matching findVariable. The node's own variables are merged
        // last and win.
        Map<String, VariableImpl> map = parent == null ? new LinkedHashMap<>() : parent.getAvailableVariables();
        for (int i = groups.size() - 1; i >= 0; i--) {
            map.putAll(groups.get(i).getAvailableVariables());
        }
        map.putAll(super.getAvailableVariables());
        return map;
    }

    @Override
    void compile() {
        // Sorted by ascending priority; List.sort is stable, so equal priorities keep insertion
        // order. Patterns run first so that commands they insert, such as a 10000000 starter,
        // shape the checks below.
        patterns.sort(Comparator.comparingInt(Pattern::getPriority));
        for (Pattern p : patterns) {
            p.apply(this);
        }
        // With NONE, no merge command is inserted, and each arriving execution runs the node.
        if (merge == Merge.AND) {
            insert(new AndMerge(this));
        } else if (merge == Merge.SMART) {
            insert(new SmartMerge());
        }
        // Both compensation commands are inserted once if there is at least one compensation
        // transition.
        for (TransitionImpl t : outGoing) {
            if (t.getType() == Transition.Type.COMPENSATION) {
                insert(CheckCompensation.CMD);
                insert(RegisterCompensation.CMD);
                break;
            }
        }
        if (getPattern("ASYNC_BEGIN") != null) {
            insert(Lifecycle.AFTER_ASYNC_BEGIN);
        }
        // The default child starter is used only when no pattern supplied a 10000000 command and
        // the node has children.
        if (seekCommand(10000000) < 0 && !children.isEmpty()) {
            insert(StartSubNodes.CMD);
        }
        // A wait is inserted whenever any starter exists. Example: a leaf with no children and no
        // starter pattern gets neither.
        if (seekCommand(10000000) >= 0) {
            insert(Lifecycle.WAIT_CHILDREN);
        }
        // A split command is inserted only when a normal outgoing transition exists. Without one
        // there is no 20000000 command, and leap-over jumps to end.
        for (TransitionImpl t : outGoing) {
            if (t.getType() == Transition.Type.NORMAL) {
                insert(split == Split.AND ? new AndSplit(this) : split == Split.OR ? new OrChoice(this) : new DefaultChoice(this));
                break;
            }
        }
        // These are inserted for every node; insert keeps them in label order among the other
        // commands.
        insert(Lifecycle.APP_DONE);
        insert(Lifecycle.BIZ_IGNORED);
        insert(Lifecycle.END);
        insert(Lifecycle.FAILED);
        insert(Lifecycle.TRANSFER_ERROR);
        insert(Lifecycle.SUSPEND);
        insert(Pause.CMD_AFTER_SUSPENDED);
        insert(Lifecycle.RECOVER);
        insert(Lifecycle.LEAP_OVER);
        insert(Lifecycle.TERMINATE);
        insert(Lifecycle.TO_END);
    }

    /**
     * 节点图中的一段：节点、分支与合并方式、模式、转移，子节点缩进在后。
     */
    void dump(StringBuilder sb, String indent) {
        // The line shows id, toString, split, merge and patterns; outgoing transitions follow,
        // then children.
        sb.append(indent).append(getId()).append('(').append(this).append("): split=").append(split)
                .append(", merge=").append(merge).append(", patterns=").append(patterns).append('\n');
        for (TransitionImpl t : outGoing) {
            sb.append(indent).append("  ").append(t.getId()).append(" -> ").append(t.getTarget().getId());
            // The type is printed only for non-normal transitions, and the condition only when one
            // is present.
            if (t.getType() != Transition.Type.NORMAL) {
                sb.append(' ').append(t.getType());
            }
            if (t.getCondition() != null) {
                sb.append(" if ").append(t.getCondition());
            }
            sb.append('\n');
        }
        for (NodeImpl child : children) {
            // Each nesting level indents children four more spaces.
            child.dump(sb, indent + "    ");
        }
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Await getAwait() {
        return await;
    }

    public void setAwait(Await await) {
        this.await = await;
    }

    public Output getOutput() {
        return output;
    }

    public void setOutput(Output output) {
        this.output = output;
    }

    public SubFlowLoader getSubFlowLoader() {
        return subFlowLoader;
    }

    public void setSubFlowLoader(SubFlowLoader subFlowLoader) {
        this.subFlowLoader = subFlowLoader;
    }
}
