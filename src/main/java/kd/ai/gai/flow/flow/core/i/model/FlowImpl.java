/*
 * Flow definition and element registry. Elements register under unique ids, variables get
 * addresses in registration order, and compile runs over the registered elements. It also builds
 * new runtimes, restores runtimes from JSON, and produces diagram and micro-program dumps; the
 * dump text is hashed into a cached CRC.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Logger;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;
import kd.bos.dataentity.resource.ResManager;

/**
 * 流程定义。流程拥有一个根节点（id 为 {@link #ROOT_ID}），顶层节点是根节点的子节点，流程级变量是根节点的变量。
 * 流程中的元素（节点、变量、组、转移）按 id 登记，id 在整个流程中唯一；
 * 变量按登记顺序得到地址，数据区是以地址为下标的数组。
 */
public class FlowImpl extends AbstractElement implements Flow {

    public static final String ROOT_ID = "$root";

    /**
     * Insertion order is registration order, which also drives compile order and dump order.
     */
    private final Map<String, AbstractElement> elements = new LinkedHashMap<>();
    /**
     * A variable's index in this list is its address.
     */
    private final List<VariableImpl> variables = new ArrayList<>();
    private final List<VariableImpl> inputs = new ArrayList<>();
    private final List<VariableImpl> outputs = new ArrayList<>();
    /**
     * The root is created by the constructor, so every flow always has one.
     */
    private final NodeImpl root;
    private boolean hasAsyncNodes;
    /**
     * Cached on first use and never recomputed.
     */
    private String crc;

    public FlowImpl(String id, String title) {
        super(id, title);
        root = new NodeImpl(this, null, ROOT_ID, title);
    }

    void register(AbstractElement e) {
        // A duplicate id throws, and the first element registered under that id stays.
        if (elements.putIfAbsent(e.getId(), e) != null) {
            throw new IscBizException(String.format(ResManager.loadKDString("流程“%1$s”中的id“%2$s”重复。",
                    "FlowImpl_0", "ai-gai-flow", new Object[0]), this, e.getId()));
        }
        if (e instanceof VariableImpl) {
            // The address equals the list size before the add: the third variable registered gets
            // address 2.
            variables.add((VariableImpl) e);
        }
    }

    public NodeImpl getRoot() {
        return root;
    }

    @Override
    public NodeImpl getNode(String id) {
        AbstractElement e = elements.get(id);
        // Returns null for an unknown id and for ids of non-node elements.
        return e instanceof NodeImpl ? (NodeImpl) e : null;
    }

    public AbstractExecutable getExecutable(String id) {
        AbstractElement e = elements.get(id);
        return e instanceof AbstractExecutable ? (AbstractExecutable) e : null;
    }

    public int variableCount() {
        return variables.size();
    }

    public VariableImpl getVariable(int address) {
        // An address outside 0..variableCount()-1 throws from List.get.
        return variables.get(address);
    }

    public void addInput(VariableImpl v) {
        inputs.add(v);
    }

    public void addOutput(VariableImpl v) {
        outputs.add(v);
    }

    public List<VariableImpl> getInputVariables() {
        // Read-only views over the live lists; later addInput or addOutput calls show through
        // them.
        return Collections.unmodifiableList(inputs);
    }

    public List<VariableImpl> getOutputVariables() {
        return Collections.unmodifiableList(outputs);
    }

    public void setHasAsyncNodes() {
        hasAsyncNodes = true;
    }

    public Logger getLogger() {
        // Always the standard-output logger.
        return Logger.STDOUT;
    }

    /**
     * 微程序文本的 CRC32（十六进制），随数据区保存，用来辨认保存时的流程定义。
     */
    public synchronized String getCrc() {
        // Computed once and cached, so compile must finish before the first call; later command
        // changes would not change the value.
        if (crc == null) {
            CRC32 c = new CRC32();
            c.update(dumpMicroPrograms().getBytes(StandardCharsets.UTF_8));
            // Hex without leading zeros, so the length varies.
            crc = Long.toHexString(c.getValue());
        }
        return crc;
    }

    /**
     * 编译流程中的每个元素（按登记顺序）。
     */
    @Override
    public void compile() {
        // Iterates a snapshot, so elements registered during compile do not disturb the loop and
        // are not compiled in this pass.
        for (AbstractElement e : new ArrayList<>(elements.values())) {
            e.compile();
        }
    }

    @Override
    public FlowRuntime newInstance() {
        // Each call makes a fresh runtime; null is passed as the second argument.
        return new RuntimeImpl(this, null);
    }

    @Override
    public FlowRuntime fromJson(Map<String, Object> data) {
        return RuntimeImpl.fromJson(this, data);
    }

    @Override
    public String dumpDiagram() {
        StringBuilder sb = new StringBuilder();
        sb.append("flow ").append(getId()).append('(').append(this).append(')');
        if (hasAsyncNodes) {
            sb.append(" with callback nodes");
        }
        sb.append('\n');
        // The root itself is not printed; only its children, recursively.
        for (NodeImpl node : root.getChildren()) {
            node.dump(sb, "  ");
        }
        return sb.toString();
    }

    @Override
    public String dumpMicroPrograms() {
        StringBuilder sb = new StringBuilder();
        for (AbstractElement e : elements.values()) {
            // Groups and executables with no commands are skipped.
            if (e instanceof AbstractExecutable && ((AbstractExecutable) e).getCommandCount() > 0) {
                AbstractExecutable x = (AbstractExecutable) e;
                sb.append(x.getId()).append('(').append(x).append("):\n");
                for (int i = 0; i < x.getCommandCount(); i++) {
                    // Each line holds a label right-aligned in 8 columns, then the command's
                    // toString.
                    sb.append(String.format("  %8d %s\n", x.getCommand(i).getLabel(), x.getCommand(i)));
                }
            }
        }
        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Identity-based hashCode and equals: two flows with the same id are still distinct keys.
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
}
