/*
 * Holds the variable values of one scope of a flow run and links scopes into a tree through parent
 * and children. Executions running in the scope are tracked in a list; when the last one leaves a
 * scope that is not cancelled, the host node's output is written and the scope detaches from its
 * parent. Writing a variable that has commands queues a new execution on the runtime. Async branch
 * runtimes are kept per thread id. The whole tree, including executions, values and async
 * branches, can be saved to and rebuilt from JSON-style maps.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.DataArea;
import kd.ai.gai.flow.flow.core.Variable;
import kd.ai.gai.flow.flow.core.i.c.async.AsyncUtil;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.Output;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.script.misc.Consts;
import kd.bos.dataentity.resource.ResManager;

public final class DataAreaImpl extends PropertyContainerImpl implements DataArea {

    /**
     * Rebuilds a data area from a saved map, failing if the referenced flow definition is not in
     * the given map; children are rebuilt recursively with this area as parent.
     */
    static DataAreaImpl fromJson(HashMap<String, FlowImpl> flows, RuntimeImpl runtime,
                                 Map<String, Object> data, DataAreaImpl parent) {
        String flowId = (String)data.get("flow");
        FlowImpl flow = flows.get(flowId);
        if(flow == null) {
            throw new IscBizException("FlowDef ("+flowId+") doesn't exist!");
        }
        DataAreaImpl da = new DataAreaImpl();
        da.id = (String)data.get("id");
        da.parent = parent;
        da.flow = flow;
        da.runtime = runtime;
        // Stored as a string by toJson; a missing or non-"true" value reads as false.
        da.canceled = Boolean.parseBoolean((String)data.get("canceled"));
        restoreHost(runtime, data, da);
        restoreExecutions(flows, runtime, data, da);
        restoreValues(runtime, data, flow, da);
        restoreChildren(flows, runtime, data, da);
        restoreAsyncThreads(data, da);
        da.restoreProperties(data);
        return da;
    }

    private static void restoreAsyncThreads(Map<String, Object> data, DataAreaImpl da) {
        // Each saved branch is rebuilt by the area's flow and re-registered, so the same-flow and
        // unfinished-duplicate checks apply again.
        List<Map<String, Object>> threads =
            (List<Map<String, Object>>)data.get("async_threads");
        if(threads == null) {
            return;
        }
        for(Map<String, Object> json : threads) {
            RuntimeImpl thread = (RuntimeImpl)da.getFlow().fromJson(json);
            da.registerAsyncThread(thread);
        }
    }

    private static void restoreChildren(HashMap<String, FlowImpl> flows, RuntimeImpl runtime,
                                        Map<String, Object> data, DataAreaImpl da) {
        Collection<Map<String, Object>> children =
            (Collection<Map<String, Object>>)data.get("children");
        // A missing or empty list leaves children null, so hasSubDataAreas is false after restore
        // even if an empty list was saved.
        if(children == null || children.size() == 0) { return;}
        da.children = new ArrayList<>();
        for(Map<String, Object> child : children) {
            da.children.add(DataAreaImpl.fromJson(flows, runtime, child, da));
        }
    }

    private static void restoreValues(RuntimeImpl runtime, Map<String, Object> data,
                                      FlowImpl flow, DataAreaImpl da) {
        // The saved list must have exactly one entry per flow variable; for example, a flow with 3
        // variables and a saved list of 2 throws.
        int count = flow.variableCount();
        da.values = new Object[count];
        Collection<Object> values = (Collection<Object>)data.get("values");
        if(da.values.length != values.size()) {
            throw new IscBizException("Variables' number dismatches!");
        }
        int i = 0;
        for(Object v : values) {
            VariableImpl var = flow.getVariable(i);
            // Transient variables are not restored and stay null, matching the null placeholder
            // written by saveValues.
            if(!var.isTransient()) {
                DataType type = var.getType();
                da.values[i] = type.narrow(v);
            }
            i++;
        }
    }

    private static void restoreExecutions(HashMap<String, FlowImpl> flows, RuntimeImpl runtime,
                                          Map<String, Object> data, DataAreaImpl da) {
        Collection<Map<String, Object>> executions = (Collection<Map<String, Object>>)data.get("executions");
        if(executions == null) { return; }
        for(Map<String, Object> execution : executions) {
            da.executions.add(ExecutionImpl.fromJson(flows, execution, runtime, da));
        }
    }

    private static void restoreHost(RuntimeImpl runtime, Map<String, Object> data,
                                    DataAreaImpl da) {
        String host = (String)data.get("host");
        // An empty string is how toJson records "no host"; a non-empty id must resolve to an
        // execution already known to the runtime.
        if(host != null && host.length() > 0) {
            da.host = runtime.getExecution(host);
            if(da.host == null) {
                throw new IscBizException("Execution ("+host+") doesn't exist!");
            }
        }
    }

    void toJson(HashMap<String, Object> data) {
        data.put("id", this.id);
        // A null host is written as an empty string, which restoreHost reads back as no host.
        data.put("host", this.host == null ? "" : this.host.getId());
        data.put("flow", this.flow.getId());
        data.put("crc", this.flow.getCrc());
        data.put("canceled", String.valueOf(this.canceled));
        saveValues(data);
        saveExecutions(data);
        saveChildren(data);
        saveProperties(data);
        saveAsyncThreads(data);
    }

    private void saveAsyncThreads(HashMap<String, Object> data) {
        List<Map<String, Object>> threads = new ArrayList<>(this.asyncThreads.size());
        for(RuntimeImpl thread : this.asyncThreads.values()) {
            threads.add(thread.toJson());
        }
        data.put("async_threads", threads);
    }

    private void saveExecutions(HashMap<String, Object> data) {
        // The executions key is omitted when empty; restoreExecutions treats its absence as no
        // executions.
        if(this.executions.size() == 0) { return; }
        ArrayList<Object> executions = new ArrayList<>();
        data.put("executions", executions);
        for(ExecutionImpl exec : this.executions) {
            HashMap<String, Object> execution = new HashMap<>();
            executions.add(execution);
            exec.toJson(execution);
        }
    }

    private void saveChildren(HashMap<String, Object> data) {
        if(this.children != null) {
            ArrayList<Object> children = new ArrayList<>(this.children.size());
            data.put("children", children);
            for(DataAreaImpl child : this.children) {
                HashMap<String, Object> mem = new HashMap<>();
                children.add(mem);
                child.toJson(mem);
            }
        }
    }

    private void saveValues(HashMap<String, Object> data) {
        // Writes one entry per variable slot in address order, so positions line up with
        // flow.getVariable(i) on restore.
        ArrayList<Object> values = new ArrayList<>(this.values.length);
        data.put("values", values);
        for(int i = 0; i < this.values.length; i++) {
            VariableImpl v = flow.getVariable(i);
            if(v.isTransient()) {
                values.add(null);
            } else {
                DataType type = v.getType();
                values.add(type.forJson(this.values[i]));
            }
        }
    }

    public DataAreaImpl(RuntimeImpl runtime) {
        this(runtime, runtime.getFlow(), null);
    }

    /**
     * Creates a sub-scope hosted by an execution, seeding variables from inputValues by matching
     * index into addresses. These writes go straight into the array after the initial reset, so
     * they override init values without narrowing or firing events.
     */
    public DataAreaImpl(ExecutionImpl execution, FlowImpl flow, int[] addresses, Object[] inputValues) {
        this(execution.getRuntime(), flow, execution);
        for(int i = 0; i < addresses.length; i++) {
            int address = addresses[i];
            values[address] = inputValues[i];
        }
        // 挂到宿主执行所在的数据区下
        parent = execution.getMemory();
        if(parent.children == null) {
            parent.children = new ArrayList<>();
        }
        parent.children.add(this);
    }

    private DataAreaImpl() {

    }

    void add(ExecutionImpl execution) {
        executions.add(execution);
    }

    /**
     * When the last execution leaves a scope that is not cancelled, its output goes to the host
     * node's Output, it leaves its parent's children and drops its host. A cancelled scope keeps
     * both.
     */
    void remove(ExecutionImpl execution) {
        executions.remove(execution);
        if(executions.size() == 0) {
            if(!canceled) {
                output2parent();
                parent.children.remove(this);
                host = null;
            }
        }
    }

    private void output2parent() {
        // Uses getHost, so a scope with no host takes the runtime's root execution as host.
        NodeImpl node = (NodeImpl)this.getHost().getDefine();
        Output output = node.getOutput();
        if(output != null) {
            output.output(this);
        }
    }

    public void setCanceled() {
        this.canceled = true;
    }

    public int getExecutionCount() {
        return executions.size();
    }

    @Override
    public RuntimeImpl getRuntime() {
        return runtime;
    }

    /**
     * Runtime-issued identifier, also used as the toString form.
     */
    private String id;

    private DataAreaImpl parent;

    private FlowImpl flow;

    private RuntimeImpl runtime;

    private ExecutionImpl host;

    /**
     * One slot per flow variable, indexed by the variable's address.
     */
    private Object[] values;

    /**
     * Executions currently running in this scope; the scope completes when this becomes empty.
     */
    private LinkedList<ExecutionImpl> executions = new LinkedList<>();

    /**
     * Stays null until a child is added; null and empty are treated differently by hasSubDataAreas
     * and by the save and restore code.
     */
    private ArrayList<DataAreaImpl> children;

    private boolean canceled = false;

    /**
     * Async branch runtimes keyed by their runtime id.
     */
    private Map<String, RuntimeImpl> asyncThreads = new HashMap<>();

    @Override
    public FlowImpl getFlow() {
        return flow;
    }

    /**
     * Takes a fresh id from the runtime and sizes values to the flow's variable count, then resets
     * each variable to its init value. Reset goes through innerSetAt, so no command executions are
     * queued during construction.
     */
    private DataAreaImpl(RuntimeImpl runtime, FlowImpl flow, ExecutionImpl host) {
        super();
        this.host = host;
        this.flow = flow;
        this.runtime = runtime;
        this.id = String.valueOf(runtime.nextId());
        int count = this.flow.variableCount();
        this.values = new Object[count];
        for(int i = 0; i < count; i++) {
            VariableImpl v = this.flow.getVariable(i);
            this.reset(v);
        }
    }

    @Override
    public String getId() {
        return id;
    }

    /***
     * 无宿主时以运行时的根执行为宿主
     */
    public ExecutionImpl getHost() {
        if(this.host == null) {
            this.host = this.runtime.getRootExecution();
        }
        return this.host;
    }

    @Override
    public Object getAt(Variable v) {
        return this.innerGet((VariableImpl)v);
    }

    @Override
    public Object getAt(int address) {
        return this.values[address];
    }

    /**
     * Reads the slot at the variable's address without any type conversion.
     */
    private Object innerGet(VariableImpl v) {
        return this.values[v.getAddress()];
    }

    void innerSetAt(VariableImpl v, Object value) {
        int address = v.getAddress();
        // Values are narrowed to the variable's declared type before being stored.
        this.values[address] = v.getType().narrow(value);
    }

    public void clear(VariableImpl v) {
        this.values[v.getAddress()] = null;
    }

    public void reset(VariableImpl v) {
        this.clear(v);
        Object init = v.getInitValue();
        if(init != null) {
            // An array init value, including a primitive array, is copied element by element into
            // a List before narrowing; for example, an init value of int[]{1, 2} is stored as the
            // narrowed form of the list [1, 2].
            if(!init.getClass().isArray()) {
                this.innerSetAt(v, init);
            } else {
                int len = Array.getLength(init);
                List<Object> items = new ArrayList<>(len);
                for(int i = 0; i < len; i++) {
                    Object o = Array.get(init, i);
                    items.add(o);
                }
                this.innerSetAt(v, items);
            }
        }
    }

    private void fireEvent(VariableImpl v) {
        if(v.getCommandCount() > 0) {
            // Only variables with commands trigger this: a new execution hosted by this area's
            // host runs them and is handed to the runtime through pushAtFirst.
            ExecutionImpl execution = new ExecutionImpl(this.getHost(), v, this);
            runtime.pushAtFirst(execution);
        }
    }

    /**
     * Unlike innerSetAt, this public write also queues the variable's command execution.
     */
    public void setAt(VariableImpl v, Object value) {
        this.innerSetAt(v, value);
        this.fireEvent(v);
    }

    @Override
    public DataAreaImpl getParent() {
        return this.parent;
    }

    @Override
    public List<DataAreaImpl> getChildren() {
        // Callers get a read-only view or the shared empty list, never the internal list.
        if(this.children != null) { return Collections.unmodifiableList(this.children); }
        return (List<DataAreaImpl>) Consts.EMPTY_LIST;
    }

    public boolean hasSubDataAreas() {
        return children != null;
    }

    @Override
    public String toString() {
        return this.id;
    }

    public void registerAsyncThread(RuntimeImpl thread) {
        validateAsyncThreadRuntime(thread);
        // A same-id entry is only replaced once AsyncUtil.isDone reports the old branch finished;
        // otherwise validation throws.
        this.asyncThreads.put(thread.getId(), thread);
    }

    public void unregisterAsyncThread(RuntimeImpl thread) {
        this.asyncThreads.remove(thread.getId());
    }

    public RuntimeImpl getAsyncThread(String threadId) {
        return this.asyncThreads.get(threadId);
    }

    public Map<String, RuntimeImpl> getAsyncThreads() {
        // Returns the live map, so callers such as cancel handling iterate the actual registered
        // branches.
        return this.asyncThreads;
    }

    private void validateAsyncThreadRuntime(RuntimeImpl thread) {
        // Branches must run the same flow definition object as this area's runtime; the check
        // compares references.
        if(this.runtime.getFlow() != thread.getFlow()) {
            throw new IllegalArgumentException(
                ResManager.loadKDString("异步分支的流程实例与当前流程实例的流程定义不一致。", "DataAreaImpl_15159062", "ai-gai-flow", new Object[0]));
        }
        String key = thread.getId();
        RuntimeImpl old = this.asyncThreads.get(key);
        if(old != null && !AsyncUtil.isDone(old)) {
            throw new IllegalArgumentException(
                ResManager.loadKDString("ID为“%s”的分支实例已存在且未结束。", "DataAreaImpl_15159064", "ai-gai-flow", new Object[]{key}));
        }
    }

}
