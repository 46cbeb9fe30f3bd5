/*
 * Runs one activation of a flow element. An instruction pointer walks the element's command list,
 * and each command's invoke result decides whether to stop, step or jump. Control operations such
 * as suspend, terminate or stop move the pointer to a fixed command label and queue the execution
 * on the runtime again. Executions form a parent/child tree, and when a child ends its parent is
 * pushed once no siblings remain. Variable reads and writes resolve names against the element's
 * variables and keep values in the shared DataAreaImpl. toJson and fromJson persist the pointer
 * and recovery point as command labels, and fromJson needs the parent to be registered with the
 * runtime before the child is restored.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Variable;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.c.async.AsyncEnd;
import kd.ai.gai.flow.flow.core.i.c.app.AwaitCallBack;
import kd.ai.gai.flow.flow.core.i.c.common.Pause;
import kd.ai.gai.flow.flow.core.i.model.AbstractExecutable;
import kd.ai.gai.flow.flow.core.i.model.AbstractVariableScope;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.SubFlowLoader;
import kd.ai.gai.flow.flow.core.plugin.Synchronizer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public final class ExecutionImpl extends PropertyContainerImpl implements Execution {
    private static final String RECOVERY = "recovery";
    /**
     * Flow element whose commands this execution runs and whose variables it resolves names
     * against.
     */
    private AbstractExecutable define;
    /**
     * Data area holding variable values; the public constructor adds this execution to it and end
     * removes it.
     */
    private DataAreaImpl mem;
    private String id;
    private ExecutionImpl parent;
    private ArrayList<ExecutionImpl> children;
    /**
     * Address, meaning an index into define's command list, not a label; seek converts labels to
     * addresses, and end sets it to -1.
     */
    private int ip = 0;
    /**
     * Address saved when the normal path is diverted, or -1 for none; isInterrupted is true
     * whenever it is 0 or more.
     */
    private int recovery = -1;
    private String priorId;
    private String priorNodeId;
    private String transitId;
    /**
     * True only while execute is inside a command's invoke, so toJson can save the following
     * command instead.
     */
    private boolean executing = false;

    /**
     * Used only by fromJson, which fills fields directly, so a restored execution draws no new id
     * and is not added to the data area here.
     */
    private ExecutionImpl() { }

    /**
     * Rebuilds an execution from a map written by toJson. define must be set first because
     * restoreInstruction and restoreRecovery resolve labels against it, and the parent id must
     * already be registered with the runtime, or restoreParent throws.
     */
    static ExecutionImpl fromJson(HashMap<String, FlowImpl> flows, Map<String, Object> e, RuntimeImpl runtime, DataAreaImpl mem){
        final AbstractExecutable define = checkDef(e, mem);

        ExecutionImpl exe = new ExecutionImpl();
        exe.define = define;
        exe.mem = mem;
        exe.id = (String) e.get("id");
        restoreParent(e, runtime, exe);
        restoreInstruction(e, exe);
        restoreRecovery(e, exe);
        restorePriorId(e, exe);
        restoreEntryTransition(e, exe);
        runtime.register(exe);
        retrieveSubFlow(flows, define, exe);
        exe.restoreProperties(e);
        return exe;
    }

    private static void restoreRecovery(Map<String, Object> e, ExecutionImpl exe) {
        // Values under 40000, including -1 for no recovery point, are kept as addresses; larger
        // values are read as labels, so "-1" gives -1 while a label is resolved through
        // seekCommand.
        final int recovery = Integer.parseInt((String) e.get(RECOVERY));
        if (recovery < 40000) {
            exe.recovery = recovery;
        } else {
            exe.recovery = exe.getDefine().seekCommand(recovery);
        }
    }

    private static void restoreInstruction(Map<String, Object> e, ExecutionImpl exe) {
        final int label = Integer.parseInt((String) e.get("ip"));
        // seek throws when no address is found; the label check then rejects an address whose
        // command carries a different label than the one saved.
        exe.seek(label);
        final int currentLabel = exe.current().getLabel();
        if (currentLabel != label) {
            String msg = "Command (" + label + ") doesn't match (" + exe.current() + "," + currentLabel + ")";
            throw new IscBizException(msg);
        }
    }

    private static void retrieveSubFlow(HashMap<String, FlowImpl> flows, AbstractVariableScope scope, ExecutionImpl e) {
        // Only node elements carry a subflow loader; the loaded subflow is put into flows under
        // its id, replacing any entry with the same id.
        if (scope instanceof NodeImpl) {
            NodeImpl node = (NodeImpl) scope;
            SubFlowLoader loader = node.getSubFlowLoader();
            if (loader != null){
                FlowImpl subflow = (FlowImpl) loader.getFlow(e);
                flows.put(subflow.getId(), subflow);
            }
        }
    }

    private static void restoreParent(Map<String, Object> e, RuntimeImpl runtime, ExecutionImpl exe) {
        final String parent = (String) e.get("parent");
        // An empty string marks a top-level execution, matching what toJson writes; the key must
        // be present.
        if (parent.length() > 0) {
            exe.parent = runtime.getExecution(parent);
            if (exe.parent == null) {
                throw new IscBizException("Parent execution (" + parent + ") not found!");
            }
            // Relinks the tree, so a restored child counts towards the parent's pending children
            // again.
            exe.parent.addChildren(exe);
        }
    }

    private static void restoreEntryTransition(Map<String, Object> e, ExecutionImpl exe) {
        exe.transitId = (String) e.get("entryTransition");
    }

    private static void restorePriorId(Map<String, Object> e, ExecutionImpl exe) {
        exe.priorId = (String) e.get("priorId");
        exe.priorNodeId = (String) e.get("priorNodeId");
    }

    /**
     * Looks up the "def" id in the data area's flow; an unknown id aborts the whole restore.
     */
    private static AbstractExecutable checkDef(Map<String, Object> e, DataAreaImpl mem) {
        FlowImpl flow = mem.getFlow();
        String defId = (String) e.get("def");
        final AbstractExecutable scope = flow.getExecutable(defId);
        if (scope == null) {
            throw new IscBizException("Flow element (" + defId + ") not found!");
        }
        return scope;
    }

    /**
     * Everything is stored as strings and positions as labels, which fromJson turns back into
     * addresses.
     */
    void toJson(HashMap<String, Object> e){
        e.put("id", id);
        e.put("def", define.getId());
        //While a command is executing, the next command's label is saved.
        int label = executing ? next().getLabel() : current().getLabel();
        e.put("ip", String.valueOf(label));
        // Empty string for a top-level execution, which restoreParent treats as having no parent.
        final String parentId = parent == null ? "" : parent.getId();
        e.put("parent", parentId);
        saveRecovery(e);
        savePriorId(e);
        saveEntryTransition(e);
        saveProperties(e);
    }

    /**
     * Turns the recovery address back into a label; -1 is written unchanged so restoreRecovery
     * keeps it as "no recovery point".
     */
    private void saveRecovery(HashMap<String, Object> e) {
        if (this.recovery < 0) {
            e.put(RECOVERY, String.valueOf(this.recovery));
        } else {
            final int label = getDefine().getCommand(this.recovery).getLabel();
            e.put(RECOVERY, String.valueOf(label));
        }
    }

    /**
     * Keys are only written when set, so fromJson reads them back as null when absent.
     */
    private void saveEntryTransition(HashMap<String, Object> e) {
        if (this.transitId != null) {
            e.put("entryTransition", this.transitId);
        }
    }

    private void savePriorId(HashMap<String, Object> e) {
        if (this.priorId != null) {
            e.put("priorId", this.priorId);
        }
        if (this.priorNodeId != null) {
            e.put("priorNodeId", this.priorNodeId);
        }
    }

    /**
     * Rejects a definition from another flow than the data area's. The id is drawn before the
     * parent link and registration, so the runtime registers an execution that already has its id.
     */
    public ExecutionImpl(ExecutionImpl parent, AbstractExecutable define, DataAreaImpl mem){
        if (define.getFlow() != mem.getFlow()){
            throw new IscBizException("Flow definitions dismatched!");
        }
        RuntimeImpl runtime = mem.getRuntime();
        setDefine(define, runtime);
        setMemory(mem);
        setParent(parent);
        runtime.register(this);
    }

    public void setPrior(String priorId, String priorNodeId, String transitionId){
        this.priorId = priorId;
        this.transitId = transitionId;
        this.priorNodeId = priorNodeId;
    }

    @Override
    public String getPriorNodeId(){
        return this.priorNodeId;
    }

    private void setDefine(AbstractExecutable scope, RuntimeImpl runtime){
        this.define = scope;
        // The counter is advanced even when a Synchronizer supplies the id.
        final int count = runtime.nextId();
        this.id = generateId(scope, runtime, count);
    }

    /**
     * With no synchronizer, or one returning null, the runtime counter is used, so count 7 gives
     * id "7".
     */
    private String generateId(AbstractExecutable scope, RuntimeImpl runtime, int count) {
        String id = null;
        Synchronizer sync = scope.getSynchronizer();
        if (sync != null) {
            id = sync.newId(scope, runtime);
        }
        if (id == null) {
            id = String.valueOf(count);
        }
        return id;
    }

    private void setMemory(DataAreaImpl mem){
        this.mem = mem;
        mem.add(this);
    }

    private void setParent(ExecutionImpl parent){
        this.parent = parent;
        if (parent != null){
            parent.addChildren(this);
        }
    }

    /**
     * The list is created lazily; getChildren and getChildrenCount cover the null case.
     */
    private void addChildren(ExecutionImpl child){
        if (children == null){
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /**
     * Detaches the execution from data area, runtime and parent. Setting ip to -1 last makes
     * isClosed return true from then on.
     */
    public void end(){
        mem.remove(this);
        RuntimeImpl runtime = mem.getRuntime();
        runtime.unregister(this);
        //Once the last child has ended, the parent is pushed to continue.
        if (parent != null){
            ArrayList<ExecutionImpl> list = parent.children;
            list.remove(this);
            if (list.size() == 0){
                runtime.push(parent);
            }
        }
        ip = -1;
    }

    @Override
    public String getTransitionId() {
        return transitId;
    }

    @Override
    public String getPriorId(){
        return this.priorId;
    }

    @Override
    public int getIp(){
        return this.ip;
    }

    @Override
    public boolean isClosed(){
        // A removed execution is closed; otherwise the label of the recovery command, when set,
        // is compared instead of the current one.
        if (this.ip < 0){
            return true;
        }
        if (recovery < 0){
            return current().getLabel() >= 19000000;
        }else{
            return define.getCommand(recovery).getLabel() >= 19000000;
        }
    }

    /**
     * Throws instead of leaving ip unchanged when the label is unknown, so callers never run on a
     * stale address.
     */
    public void seek(int label){
        int address = getDefine().seekCommand(label);
        if (address < 0) {
            throw new IscBizException("Can't find command "+label+" in from " +define+"!");
        }
        this.ip = address;
    }

    /**
     * Unlike end, this keeps the data area entry and ip and never pushes the parent, even when it
     * was the last child.
     */
    public void dispose(){
        if (this.parent != null){
            this.parent.children.remove(this);
        }
        getRuntime().unregister(this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public AbstractExecutable getDefine(){
        return define;
    }

    @Override
    public RuntimeImpl getRuntime(){
        return this.mem.getRuntime();
    }

    @Override
    public ExecutionImpl getParent(){
        return parent;
    }

    @Override
    public List<ExecutionImpl> getChildren(){
        // Callers get a read-only view, so children change only through addChildren, end and
        // dispose.
        if (children == null){
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(children);
    }

    public int getChildrenCount(){
        return children == null ? 0 : children.size();
    }

    /**
     * Declared variables are checked before the reserved names, so a variable named "#EXECUTION"
     * would win over the id; unmatched names fall back to the property container.
     */
    @Override
    public Object get(String var){
        VariableImpl v = define.findVariable(var);
        if (v != null){
            return mem.getAt(v);
        }
        if ("#EXECUTION".equals(var)){
            return getId();
        }
        if ("#DEFINE".equals(var)){
            return getDefine();
        }
        if ("#RUNTIME".equals(var)){
            return getRuntime();
        }
        if ("$error".equals(var)){
            return getRuntime().getError();
        }

        return getProperty(var);
    }

    /**
     * Follows the same order as get, so contains is true exactly for names get can resolve without
     * falling through to a missing property.
     */
    @Override
    public boolean contains(String var){
        VariableImpl v = define.findVariable(var);
        if (v != null){
            return true;
        }
        if ("#EXECUTION".equals(var)){
            return true;
        }
        if ("#DEFINE".equals(var)){
            return true;
        }
        if ("#RUNTIME".equals(var)){
            return true;
        }
        if ("$error".equals(var)){
            return true;
        }

        return hasProperty(var);
    }

    @Override
    public Variable find(String name){
        return define.findVariable(name);
    }

    @Override
    public Object get(Variable v){
        return this.mem.getAt((VariableImpl) v);
    }

    /**
     * Returns false instead of throwing for an unknown name; the Variable overload performs no
     * lookup.
     */
    @Override
    public boolean set(String var, Object value){
        VariableImpl v = define.findVariable(var);
        if (v == null){
            return false;
        }
        this.mem.setAt(v, value);
        return true;
    }

    @Override
    public void set(Variable v, Object value){
        this.mem.setAt((VariableImpl) v, value);
    }

    @Override
    public DataAreaImpl getMemory(){
        return this.mem;
    }

    @Override
    public String toString(){
        return getDefine().toString() + "(" + id + ")@" + mem.getId();
    }

    /**
     * saveRecovery keeps an existing recovery point, so nested diversions return to the earliest
     * saved address. pushAtFirst makes the runtime take this execution before others in its queue.
     */
    public void bizFailed() {
        saveRecovery();
        seek(26000000);
        getRuntime().pushAtFirst(this);
    }

    /**
     * Marks the business as failed with the given cause if the execution hasn't passed the partially completed phase;
     * otherwise the current command doesn't support it.
     *
     * @param cause Business exception or event
     */
    @Override
    public void appFailed(Throwable cause){
        // The seek to 5000000 happens before bizFailed, so if no recovery point exists, the saved
        // address is that command's address rather than the one that was current.
        if (isBeforePartiallyCompleted()) {
            setTransientProperty("EXTERNAL_ERROR", cause);
            seek(5000000); // 跳转到报错指令地址
            bizFailed();
        }else {
            // The message reports the address in ip, not a command label.
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("当前指令“%s”不支持。",
                    "ExecutionImpl_0", "ai-gai-flow", new Object[0]), ip));
        }
    }

    public void bizFailed(Throwable cause){
        setTransientProperty("EXTERNAL_ERROR", cause);
        bizFailed();
    }

    @Override
    public void restoreAppError(){
        // The cause is cleared before being pushed, so one stored error reaches the runtime only
        // once.
        Throwable cause = (Throwable) getTransientProperty("EXTERNAL_ERROR");
        if (cause != null) {
            setTransientProperty("EXTERNAL_ERROR", null);
            getRuntime().pushError(cause);
        }
    }

    @Override
    public void suspend(){
        // Runs when no recovery point is set, or when the saved recovery command is an AsyncEnd;
        // otherwise the call does nothing.
        if (!isInterrupted() || isAsyncEndSuspended()) {
            saveRecovery();
            seek(27000002);
            getRuntime().pushAtFirst(this);
        }
    }

    private boolean isAsyncEndSuspended() {
        if (!isInterrupted()) {
            return false;
        }

        return getDefine().getCommand(this.recovery) instanceof AsyncEnd;
    }

    /**
     * Jumps without saving a recovery point, so the skipped position is not kept.
     */
    public void leapOver(){
        seek(34000000);
        getRuntime().pushAtFirst(this);
    }

    @Override
    public void terminate(){
        // The whole subtree is checked before the pointer moves, so a compensation node anywhere
        // below aborts the call and leaves this execution untouched.
        terminationCheck(this);
        seek(34000001);
        getRuntime().pushAtFirst(this);
    }

    private static void terminationCheck(ExecutionImpl e) {
        innerTerminationCheck(e);
        for(ExecutionImpl c : e.getChildren()) {
            terminationCheck(c);
        }
    }

    private static void innerTerminationCheck(ExecutionImpl e) {
        final AbstractExecutable def = e.getDefine();
        if (def instanceof NodeImpl && ((NodeImpl)def).isCompensation()) {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”是补偿节点，不允许中止。",
                    "ExecutionImpl_1", "ai-gai-flow", new Object[0]), def.getTitle()));
        }
    }

    private void saveRecovery() {
        if (recovery < 0){
            recovery = ip;
        }
    }

    /**
     * Throws through popRecovery when no recovery point is set; the recovery point is cleared as
     * it is restored.
     */
    public void restorRecovery(){
        ip = popRecovery();
        getRuntime().pushAtFirst(this);
    }

    /**
     * Steps past a Pause only when the execution is live and has no recovery point, and reports
     * whether it did.
     */
    public boolean signal(){
        if (ip >= 0 && recovery < 0){
            Command command = current();
            if (command instanceof Pause){
                ip ++;
                getRuntime().pushAtFirst(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isBeforePartiallyCompleted() {
        return current().getLabel() <= 7000000;
    }

    @Override
    public boolean isStarted() {
        return getBizCommand().getLabel() > 2000000;
    }

    /**
     * While a recovery point is set it stands in for the current command, so a diversion does not
     * change what isStarted, isAppStarted or isAppComplete report.
     */
    private Command getBizCommand() {
        Command command;
        if (this.recovery < 0){
            command = current();
        }else{
            command = define.getCommand(this.recovery);
        }
        return command;
    }

    public boolean isAppComplete() {
        return  getBizCommand().getLabel() >= 19000000;
    }

    @Override
    public boolean isAppStarted() {
        return  getBizCommand().getLabel() > 5000000;
    }

    /**
     * Mirrors signal with the opposite condition: it acts only while a recovery point is set, and
     * it queues the execution at the back with push.
     */
    @Override
    public void resume(){
        if (isInterrupted()){
            Command command = current();
            if (command instanceof Pause){
                ip ++;
                getRuntime().push(this);
            }
        }
    }

    @Override
    public void awaitCallBack(String callBackId, long timeout){
        Object def = getDefine();
        if (def instanceof NodeImpl && ((NodeImpl)def).getAwait() != null) {
            setProperty(AwaitCallBack.PROPERTY_AWAIT_CALL_BACK_ID, callBackId);
            setProperty(AwaitCallBack.PROPERTY_AWAIT_CALL_BACK_TIME_OUT, timeout);
            seek(8000004);
            getRuntime().pushAtFirst(this);
        }
    }

    @Override
    public void awaitCallBack(String callBackId){
        awaitCallBack(callBackId, 0L);
    }

    @Override
    public void asyncCallBack() {
        setProperty(Pause.PROPERTIES_ENABLE_ASYNC_CALLBACK, true);
    }

    @Override
    public boolean isInterrupted() {
        return recovery >= 0;
    }

    @Override
    public boolean isHalted(){
        return current() instanceof Pause;
    }

    @Override
    public void reset(String var){
        VariableImpl v = getDefine().retrieveVariable(var);
        mem.reset(v);
    }

    @Override
    public void clear(String var){
        VariableImpl v = getDefine().retrieveVariable(var);
        mem.clear(v);
    }

    @Override
    public void clear(Variable v){
        this.mem.clear((VariableImpl) v);
    }

    @Override
    public void reset(Variable v){
        this.mem.reset((VariableImpl) v);
    }

    /**
     * Throws when no recovery point is set, as popRecovery does.
     */
    public void clearRecovery(){
        checkRecovery();
        recovery = -1;
    }

    private void checkRecovery() {
        if (recovery < 0){
            throw new IscBizException("Recovery point doesn't exist in '"+this+"'.");
        }
    }

    public int popRecovery(){
        checkRecovery();
        int ip = recovery;
        recovery = -1;
        return ip;
    }

    @Override
    public Command current(){
        return this.define.getCommand(this.ip);
    }

    /**
     * Used by toJson so that a save made during a command's invoke resumes after that command.
     */
    public Command next(){
        return this.define.getCommand(this.ip + 1);
    }

    /**
     * ip is copied before invoke so postHandle can tell whether the command moved the pointer
     * itself.
     */
    boolean execute(){
        int ip = this.ip;
        Command c = define.getCommand(ip);
        executing = true;
        try{
            int next = c.invoke(this);
            return postHandle(ip, next);
        }finally{
            executing = false;
        }
    }

    /**
     * A result of 0 stops this run, 1 steps to the following address, and any other value is read
     * as a label, so 21000000 seeks to that command. The boolean tells the caller whether to keep
     * executing.
     */
    private boolean postHandle(int ip, int next) {
        if (ip != this.ip){
            return false;                   //Another command has jumped here.
        }
        switch(next){
            case 0:
                return false;           //Exit or pause the thread.
            case 1:
                ++ this.ip;
                return true;            //Continue with next command.
            default:
                seek(next);
                return true;
        }
    }

    /**
     * Allowed only before isAppStarted; any recovery point is dropped, so the jump replaces a
     * pending diversion.
     */
    @Override
    public void ignoreBiz() {
        if (isAppStarted()){
            throw new IscBizException(String.format(ResManager.loadKDString("'%s' 的业务已经执行，不能忽略。", "ExecutionImpl_2", "ai-gai-flow", new Object[0]), this));
        }
        recovery = -1;
        seek(15000000);
        getRuntime().pushAtFirst(this);
    }

    @Override
    public void completeBiz() {
        if (isAppStarted()){
            throw new IscBizException(String.format(ResManager.loadKDString("'%s' 的业务已经执行，不能再次设置业务为已完成。", "ExecutionImpl_3", "ai-gai-flow", new Object[0]), this));
        }
        recovery = -1;
        seek(5000001);
        getRuntime().pushAtFirst(this);
    }

    @Override
    public void stop(){
        // Refuses once isAppComplete holds; forceStop skips this check and drops any recovery
        // point.
        if (isAppComplete()){
            throw new IscBizException(String.format(ResManager.loadKDString("'%s' 的业务已经完成，不能停止当前节点的执行。", "ExecutionImpl_4", "ai-gai-flow", new Object[0]), this));
        }
        forceStop();
    }

    public void forceStop(){
        recovery = -1;
        seek(21000000);
        getRuntime().pushAtFirst(this);
    }

    @Override
    public String getRuntimeId() {
        String runtimeId = getRuntime().getId();
        // An empty runtime id falls back to the main runtime id, so resume points always name a
        // runtime.
        return StringUtils.isEmpty(runtimeId) ? FlowRuntime.getMainRuntimeId() : runtimeId;
    }

    @Override
    public void interrupt(InterruptInfo interruptInfo) {
        // 只有带回调的节点才允许中断
        if (this.define instanceof NodeImpl && ((NodeImpl) this.define).getCallback() != null) {
            // The flag is set before the runtime is told, so the interrupt request always finds it
            // in place.
            setProperty(Pause.PROPERTIES_ENABLE_INTERRUPT, true);
            getRuntime().interrupt(interruptInfo);
        } else {
            throw new UnsupportedOperationException(ResManager.loadKDString("'%s' 不支持中断。", "ExecutionImpl_17", "ai-gai-flow", new Object[]{toString()}));
        }
    }

    @Override
    public ResumePoint createResumePoint() {
        return new ResumePoint(getRuntimeId(), getId(), getDefine().getId(), createCallBackInfo());
    }

    @Override
    public InterruptInfo createInterruptInfo() {
        ResumePoint resumePoint = this.createResumePoint();
        // Replaces the await or suspend type chosen in createCallBackInfo with INTERRUPT.
        resumePoint.getCallBackInfo().setCallBackType(ResumePoint.CallBackInfo.CallBackType.INTERRUPT);
        return new InterruptInfo(resumePoint);
    }

    /**
     * Requires define to be a NodeImpl because of the cast. Await is checked before callback, so a
     * node with both gets AWAIT and a node with neither gets an empty type. For flow "f1" and node
     * "n2" the id is "f1_n2_" followed by a random UUID.
     */
    private ResumePoint.CallBackInfo createCallBackInfo() {
        ResumePoint.CallBackInfo callBackInfo = new ResumePoint.CallBackInfo();
        // 回调的id是唯一的，生成唯一id
        callBackInfo.setCallBackId(String.format("%s_%s_%s", getDefine().getFlow().getId(), getDefine().getId(), UUID.randomUUID()));
        String callBackType = "";
        NodeImpl def = (NodeImpl) this.getDefine();
        // 如果是await节点
        if (def.getAwait() != null) {
            callBackType = ResumePoint.CallBackInfo.CallBackType.AWAIT;
        }
        // 如果是suspend节点
        else if (def.getCallback() != null) {
            callBackType = ResumePoint.CallBackInfo.CallBackType.SUSPEND;
        }
        callBackInfo.setCallBackType(callBackType);
        callBackInfo.setCallBackHost(getRuntime().getHost());
        return callBackInfo;
    }
}
