/*
 * Holds the whole state of one flow run and lets outside callers start, signal, suspend, resume,
 * fail and terminate it. Executions are registered by id, and ControllerImpl is handed control
 * through the queues here: a main queue and a low-priority queue that pop reads only when the main
 * queue is empty. The last popped execution is kept so that a stopped or saved run can put it back
 * at the head. Interrupts pass through a FIFO queue, and popping one also removes it from nested
 * async runtimes. toJson and fromJson save and rebuild the runtime, storing queued executions as
 * ids that are looked up again on restore.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.CancellationToken;
import kd.ai.gai.flow.flow.core.EnactmentService;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.FlowTrace;
import kd.ai.gai.flow.flow.core.Logger;
import kd.ai.gai.flow.flow.core.Node;
import kd.ai.gai.flow.flow.core.Profile;
import kd.ai.gai.flow.flow.core.Variable;
import kd.ai.gai.flow.flow.core.i.c.common.Pause;
import kd.ai.gai.flow.flow.core.i.c.composite.StartSubNodes;
import kd.ai.gai.flow.flow.core.i.model.AbstractExecutable;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.misc.mem.MemoryControl;
import kd.ai.gai.flow.misc.mem.RuntimeContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;

/**
 * The inherited property container supplies the properties that are saved and restored along with
 * the queues and memory.
 */
public class RuntimeImpl extends PropertyContainerImpl implements FlowRuntime, RuntimeContext {
	/**
	 * Map key under which toJson stores the id of the last popped execution.
	 */
	private static final String LAST_EXECUTION = "last-execution";
	/**
	 * Suffix of the property that holds a scope's breakpoints; the full key is the scope id, "_"
	 * and then this value.
	 */
	private static final String BREAK_POINTS = "BREAK_POINTS";
	private String id;
	private FlowImpl flow;
	private String host;
	private String parentAsyncEndId;
	/**
	 * Source of nextId values. It is written to JSON as a string and parsed back with
	 * Integer.parseInt.
	 */
	private int counter = 0;
	/**
	 * toJson writes Running as Waiting, so a runtime restored from JSON is never in Running.
	 */
	private volatile State state = State.Created;
	/**
	 * Every registered execution, keyed by id; restore and signal lookups resolve ids here.
	 */
	private HashMap<String,ExecutionImpl> executions = new HashMap<>();
	private LinkedList<ExecutionImpl> executionQueue = new LinkedList<>();
	private LinkedList<ExecutionImpl> lowPriorityQueue = new LinkedList<>();
	private LinkedList<InterruptInfo> interruptQueue = new LinkedList<>();
	private DataAreaImpl rootMemory;
	private ExecutionImpl rootExecution;
	private ExecutionImpl lastExecution;
	private Profile profile = Profile.NONE;
	private FlowTrace trace = Profile.NONE.getTrace(this);
	/**
	 * Errors are kept as a stack: pushError adds at the head and getError reads the head.
	 */
	private transient LinkedList<Throwable> errors = new LinkedList<>();
	private Logger.Level loggerLevel = Logger.Level.WARN;
	/**
	 * Null means the setting has not been resolved yet; isMemoryControlEnabled fills it on first
	 * use.
	 */
	private transient Boolean memoryControlEnabled = null;
	private ResumePoint lastInterruptPoint;// 最后一次执行被中断的ResumePoint
	private CancellationToken cancellationToken;
	
	@Override
	public boolean isMemoryControlEnabled() {
		if(memoryControlEnabled == null) {
			Object v = this.get("__MEMORY_CTRL_ENABLED");
			if(v != null) {
				memoryControlEnabled = D.x(v);
			}
			else {
				memoryControlEnabled = MemoryControl.REF.get().isEnabled();
			}
		}
		return memoryControlEnabled;
	}
	
	/**
	 * Used only by fromJson, which fills the fields; anything it does not set keeps its default.
	 */
	private RuntimeImpl() {}
	
	/**
	 * The root data area must be restored first, because the last execution and both queues are
	 * resolved by id through the executions map. The flows map holds only this flow, under its id.
	 */
	public static RuntimeImpl fromJson(FlowImpl flow, Map<String, Object> root) {
		HashMap<String,FlowImpl> flows = new HashMap<>();
		flows.put(flow.getId(),flow);
		RuntimeImpl runtime = new RuntimeImpl();
		runtime.flow = flow;
		runtime.state = State.valueOf((String)root.get("state"));
		runtime.id = (String) root.get("id");
		runtime.counter = Integer.parseInt((String) root.get("counter"));
		runtime.profile = Profile.valueOf((String)root.get("profile"));
		runtime.restoreProperties(root);
		restoreRootDataArea(flows, runtime, root);
		restoreLastExecution(runtime, root);
		restoreExecutionQueue(runtime,root);
		restoreLowPriorityQueue(runtime,root);
		restoreInterruptQueue(runtime,root);
		runtime.setParentAsyncEndId((String)root.get("parentAsyncEndId"));
		runtime.setHost((String)root.get("host"));
		return runtime;
	}

	private static void restoreInterruptQueue(RuntimeImpl runtime, Map<String, Object> root) {
		// Interrupts are stored in the map as InterruptInfo objects, not as ids, so they are
		// copied across unchanged along with the last resume point.
		List<InterruptInfo> interruptQueue = (List<InterruptInfo>) root.get("interruptInfo");
		runtime.interruptQueue.addAll(interruptQueue);
		runtime.lastInterruptPoint=(ResumePoint) root.get("lastInterruptPoint");
	}
	
	private static void restoreExecutionQueue(RuntimeImpl runtime, Map<String, Object> root) {
		// An id with no registered execution is skipped, so the queue may come back shorter than
		// it was saved.
		List<String> ids = (List<String>)root.get("execution-queue");
		if(ids != null)
		{
			for(String id: ids)
			{
				ExecutionImpl e = runtime.getExecution(id);
				if(e != null)
					runtime.executionQueue.add(e);
			}
		}
	}
	
	private static void restoreLowPriorityQueue(RuntimeImpl runtime, Map<String, Object> root) {
		List<String> ids = (List<String>)root.get("low-priority-queue");
		if(ids != null)
		{
			for(String id: ids)
			{
				ExecutionImpl e = runtime.getExecution(id);
				if(e != null)
					runtime.lowPriorityQueue.add(e);
			}
		}
	}
	
	private static void restoreLastExecution(RuntimeImpl runtime, Map<String, Object> root) {
		String id = (String)root.get(LAST_EXECUTION);
		// An id that is missing or unknown leaves lastExecution null.
		runtime.lastExecution = runtime.getExecution(id);
	}
	
	private static void restoreRootDataArea(HashMap<String, FlowImpl> flows, RuntimeImpl runtime,
			Map<String, Object> root) {
		Map<String, Object> mem = (Map<String, Object>)root.get("memory");
		runtime.rootMemory = DataAreaImpl.fromJson(flows, runtime, mem,null); 
	}
	
	public Map<String,Object> toJson() {
		HashMap<String,Object> data = new HashMap<>();
		data.put("id", id);
		// A running state is saved as Waiting, so that setRunning can later start the restored
		// runtime again.
		State state = isRunning()? State.Waiting : this.state;
		data.put("state", state.name());
		data.put("counter", String.valueOf(counter));
		data.put("profile", profile.name());
		saveDataAreas(data);
		saveProperties(data);
		saveLastExecution(data);
		saveExecutionQueue(data);
		saveLowPriorityQueue(data);
		saveInterruptQueue(data);
		data.put("parentAsyncEndId",parentAsyncEndId);
		data.put("host", host);
		return data;
	}
	
	private void saveInterruptQueue(HashMap<String, Object> data) {
		data.put("interruptInfo",new LinkedList<>(interruptQueue));
		data.put("lastInterruptPoint", lastInterruptPoint);
	}
	
	private void saveDataAreas(HashMap<String, Object> data) {
		//根数据区
		HashMap<String, Object> mem = new HashMap<>();
		data.put("memory",mem);
		rootMemory.toJson(mem);
	}
	
	private void saveLastExecution(HashMap<String, Object> data) {
		if(lastExecution != null)
			data.put(LAST_EXECUTION, lastExecution.getId());
	}
	
	private void saveExecutionQueue(HashMap<String, Object> data) {
		List<String> list = new ArrayList<>(executionQueue.size());
		// While running, the execution in progress was already popped off the queue. It is written
		// first so that a restore runs it again before everything else, the same as setStopped
		// does.
		if(isRunning())
			list.add(getLastExecution().getId());
		for(ExecutionImpl e : executionQueue) {
			list.add(e.getId());
		}
		data.put("execution-queue",list);
	}
	
	private void saveLowPriorityQueue(HashMap<String, Object> data) {
		List<String> list = new ArrayList<>(lowPriorityQueue.size());
		for(ExecutionImpl e : lowPriorityQueue) {
			list.add(e.getId());
		}
		data.put("low-priority-queue",list);
	}
	
	/**
	 * The root execution is created here but not assigned to a field here; rootExecution is set
	 * only in register, when an execution that has no parent is registered.
	 */
	public RuntimeImpl(FlowImpl flow,String id) {
		this.flow = flow;
		this.id = id;
		//根数据区
		rootMemory = new DataAreaImpl(this);
		//根执行实例
		new ExecutionImpl(null,flow.getRoot(),rootMemory);
	}
	
	/**
	 * Inputs are matched to the flow's input variables by position. For example, a flow with 2
	 * inputs called with 3 values throws before any value is assigned. Each variable is cleared
	 * before it is set, and a NumberFormatException raised during conversion is rethrown as a
	 * parameter-type error.
	 */
	public void assignInput(Object[] input) {
		List<VariableImpl> variables = flow.getInputVariables();
		if(variables.size() != input.length)
			throw new IscBizException(ResManager.loadKDString("参数个数不匹配!","RuntimeImpl_0","ai-gai-flow"));
		try {
			for(int i=0;i<input.length;i++) {
				VariableImpl v = variables.get(i);
				rootMemory.clear(v);
				rootMemory.innerSetAt(v, input[i]);
			}
		}
		catch(NumberFormatException e) {
			throw new IscBizException(ResManager.loadKDString("参数类型不匹配。","RuntimeImpl_1","ai-gai-flow"),e);
		}
	}
	
	/**
	 * 停止执行(暂停和终止)，将当前正在执行节点放到执行队列头
	 * 
	 */
	void setStopped(boolean stoppedOnly) {
		// With stoppedOnly set to true the current execution is not queued again; this only
		// matters while state is Running.
		if(!stoppedOnly && this.isRunning() && lastExecution!=null) {
			executionQueue.addFirst(lastExecution);
		}
		if(this.isRunning()) {
			// The run counts as Suspended only when the root's current node carries the
			// after-suspended pause label; any other stop becomes Waiting.
			if(rootExecution.current().getLabel()==Pause.CMD_AFTER_SUSPENDED.getLabel()) {
				state=State.Suspended;
			}
			else {
				state=State.Waiting;
			}
		}
	}
	
	/**
	 * The definition's queue mode picks the end: FIRST puts the execution at the head, so it runs
	 * next, and LAST puts it at the tail. An execution already in either queue is ignored,
	 * whatever its mode.
	 */
	public void push(ExecutionImpl e) {
		if(e == null)
			throw new NullPointerException();
		if(executionQueue.contains(e) || lowPriorityQueue.contains(e))
			return;//相对于一个执行实例只能被push到队列中一次
		
		switch(e.getDefine().getQueueMode())
		{
			case FIRST:
				executionQueue.addFirst(e);
				break;
			case LAST:
				executionQueue.addLast(e);
				break;
			default:throw new IscBizException("Impossible error!");	
		}
	}
	
	/**
	 * Duplicates are ignored, but unlike push there is no null check and the main queue is not
	 * checked.
	 */
	public void pushLowPriority(ExecutionImpl e) {
		if(!lowPriorityQueue.contains(e)) {
			lowPriorityQueue.add(e);
		}
	}
	
	public boolean executionQueueIsEmpty() {
		return executionQueue.isEmpty();
	}
	
	/**
	 * There is no duplicate check, so an execution that is already queued can be added a second
	 * time.
	 */
	public void pushAtFirst(ExecutionImpl e) {
		if(e == null)
			throw new NullPointerException();
		executionQueue.addFirst(e);
	}

	@Override
	public ExecutionImpl getRootExecution() {
		return rootExecution;
	}
	
	/**
	 * Sets lastExecution to whatever it removes. When both queues are empty it returns null and
	 * leaves lastExecution unchanged.
	 */
	ExecutionImpl pop() {
		ExecutionImpl e = null;
		if(executionQueue.size() > 0)
			e = lastExecution = executionQueue.removeFirst();
		else if(lowPriorityQueue.size() > 0) {
			e = lastExecution = lowPriorityQueue.removeFirst();
		}
		return e;
	}
	
	@Override
	public ExecutionImpl getNext() {
		if(executionQueue.size() > 0)
			return executionQueue.getFirst();
		else
			return rootExecution;
	}
	
	@Override
	public ExecutionImpl getLastExecution() {
		return lastExecution;
	}
	
	/**
	 * Post-increment, so a fresh runtime hands out 0 first, then 1, and so on.
	 */
	public int nextId() {
		return counter++;
	}
	
	public void setProfile(Profile profile) {
		// Rebuilds the trace from the profile, replacing any trace set earlier through
		// setFlowTrace.
		this.profile = profile;
		trace = profile.getTrace(this);
	}
	
	public void setFlowTrace(FlowTrace trace) {
		this.trace = trace;
	}

	@Override
	public FlowTrace getFlowTrace() {
		return trace;
	}
	
	public Profile getProfile() {
		return profile;
	}

	/**
	 * The root check comes first, so a second execution without a parent throws even if its id is
	 * new.
	 */
	void register(ExecutionImpl e) {
		checkAndSetRootExecution(e);
		if(executions.containsKey(e.getId()))
			throw new IscBizException("Identifier (" + e.getId() + ") already exists!");
		executions.put(e.getId(),e);
	}

	private void checkAndSetRootExecution(ExecutionImpl e) {
		if(e.getParent() == null)
		{
			if(rootExecution != null)
				throw new IscBizException("Root execution already exists!");
			rootExecution = e;
		}
	}
	
	/**
	 * Removes the execution only from the registry; an entry still sitting in a queue stays there.
	 */
	void unregister(ExecutionImpl e) {
		executions.remove(e.getId());
	}
	
	@Override
	public ExecutionImpl getExecution(String id) {
		return executions.get(id);
	}
	
	@Override
	public List<Execution> findExecution(Node node){
		List<Execution> list = new ArrayList<>();
		for(Execution e:executions.values()) {
			if(e.getDefine().equals(node))
				list.add(e);
		}
		return list;
	}
	
	/**
	 * Throws both when the id is unknown and when its definition is not a NodeImpl.
	 */
	public ExecutionImpl getNodeExecution(String id) {
		ExecutionImpl e = executions.get(id);
		if(e != null) {
			Object def = e.getDefine();
			if(def instanceof NodeImpl)
				return e;
			else throw new IscBizException("{" + e + "} isn't node instance!");
		}
		else
			throw new IscBizException("Execution {" + id + "} doesn't exist!");
	}
	
	/**
	 * Matches on the definition id, so this can return several executions of the same node.
	 */
	public List<ExecutionImpl> getExecutions(String defId) {
		List<ExecutionImpl> list = new ArrayList<>();
		for(ExecutionImpl e : executions.values()) {
			if(e.getDefine().getId().equals(defId))
				list.add(e);
		}
		return list;
	}
	
	public int getExecutionCount() {
		return executions.size();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public FlowImpl getFlow() {
		return flow;
	}
	
	public boolean isClosed() {
		return state == State.Closed;
	}
	
	public void setClosed() {
		this.state = State.Closed;
	}

	@Override
	public boolean isStarted() {
		return state != State.Created;
	}
	
	@Override
	public boolean isRunning() {
		return state == State.Running;
	}

	/**
	 * Order matters here. A non-empty queue counts as interrupted and is rejected, then a running
	 * state is rejected, and then setStarted throws unless the state is still Created. So execute
	 * succeeds only once per runtime.
	 */
	@Override
	public void execute(Object... args) {
		checkInterrupted();
		checkRunning();
		prepare4execute(args);
		ControllerImpl.execute(this);
	}
	
	@Override
	public void prepare(Object[] args) {
		assignInput(args);
		push(rootExecution);
	}

	private void prepare4execute(Object[] args) {
		setStarted();
		assignInput(args);
		push(rootExecution);
	}
	
	private void checkRunning() {
		if(isRunning())
			throw new IscBizException(ResManager.loadKDString("流程当前正在执行中，禁止调用本方法。","RuntimeImpl_2","ai-gai-flow"));
	}

	private void checkInterrupted() {
		if(isInterrupted())
			throw new IscBizException(ResManager.loadKDString("流程上次执行被中止，禁止调用本方法。","RuntimeImpl_3","ai-gai-flow"));
	}

	private void setStarted() {
		if(this.isStarted())
			throw new IscBizException(ResManager.loadKDString("已启动。","RuntimeImpl_4","ai-gai-flow"));
		state = State.Running;
	}
	
	/**
	 * Acts as a guard. Only the caller that switches the state into Running goes on to call
	 * ControllerImpl.execute, so a call made while the controller is already running only changes
	 * execution state.
	 */
	boolean setRunning() {
		if(isRunning())
			return false;
		state = State.Running;
		return true;
	}

	@Override
	public void signal(String executionId) {
		ExecutionImpl e = checkState(executionId);
		signalBeforePartiallyCompleted(e);
		e.signal();
		if(setRunning())
			ControllerImpl.execute(this);
	}
	
	/**
	 * Handles the injected parameters first and then completes any pending partial completion. It
	 * returns false when the callback stops the flow or reports a resume error.
	 */
	public boolean prepare(String executionId,Object params) {
		ExecutionImpl e = checkState(executionId);
		boolean isContinue = handleInjection(e, params);
		signalBeforePartiallyCompleted(e);
		return isContinue;
	}
	
	/**
	 * The execution is signalled only when prepare allows the flow to continue.
	 */
	public boolean inject(String executionId,Object params) {
		boolean isContinue = false;
		if(isContinue=prepare(executionId, params)) {
			signal(executionId);
		}
		return isContinue;
	}

	private void signalBeforePartiallyCompleted(ExecutionImpl e) {
		if(e.isBeforePartiallyCompleted()) {
			e.signal();
			if(setRunning())
				ControllerImpl.execute(this);
		}
	}

	private ExecutionImpl checkState(String executionId) {
		if(isClosed())
			throw new IscBizException(ResManager.loadKDString("流程已关闭，禁止唤醒！","RuntimeImpl_5","ai-gai-flow"));
		ExecutionImpl e = getExecution(executionId);
		if(e == null)
			throw new IscBizException(String.format(ResManager.loadKDString("执行对象{%s}不存在！","RuntimeImpl_6","ai-gai-flow"),executionId));
		return e;
	}
	
	/**
	 * Without a node definition or a callback the answer is always true. ResumeErrorParams mark
	 * the execution as failed with its error code, notify onFailed, and stop the flow.
	 */
	private boolean handleInjection(ExecutionImpl e,Object params) {
		AbstractExecutable def = e.getDefine();
		if(def instanceof NodeImpl) {
			Callback callback = ((NodeImpl)def).getCallback();
			if(callback != null) {
				if(params instanceof ResumeErrorParams) {
					e.bizFailed(new KDException(((ResumeErrorParams)params).getErrorCode()));
					callback.onFailed(e, ((ResumeErrorParams)params).getParams(), ((ResumeErrorParams)params).getErrorCode());
					return false;//中断当前流程
				}
				else {			
					return callback.inject(e, params);
				}
			}
		}
		return true;
	}
	
	@Override
	public void terminate() {
		if(isTerminated())//重复终止
			return;
		if(isClosed())
			throw new IscBizException(ResManager.loadKDString("流程已关闭，禁止终止！","RuntimeImpl_7","ai-gai-flow"));
		rootExecution.terminate();
		if(setRunning()) {
			ControllerImpl.execute(this);
			if(isClosed())//自动执行完成
				state = State.Terminated;
		}
		this.state = State.Terminated;
	}
	
	void setTerminated() {
		state = State.Terminated;
	}
	
	public boolean isTerminated() {
		return state == State.Terminated;
	}
	
	@Override
	public boolean isSuspended() {
		return state == State.Suspended;
	}
	
	@Override
	public boolean queueIsEmpty() {
		return executionQueue.isEmpty();
	}

	@Override
	public State getState() {
		return state;
	}
	
	@Override
	public void suspend() {
		if(isClosed())
			throw new IscBizException(ResManager.loadKDString("流程已关闭，禁止挂起！","RuntimeImpl_8","ai-gai-flow"));
		if(isSuspended())
			throw new IscBizException(ResManager.loadKDString("流程已挂起！","RuntimeImpl_9","ai-gai-flow"));
		rootExecution.suspend();
		if(setRunning())
			ControllerImpl.execute(this, false);
	}
	
	void interrupt(InterruptInfo interruptInfo) {
		// Appends at the tail; popInterruptInfo takes from the head, so interrupts are handled in
		// arrival order.
		interruptQueue.offer(interruptInfo);
	}

	public InterruptInfo popInterruptInfo() {
		// 弹出中断点，并同步移除异步线程中对应的中断信息
		InterruptInfo interruptInfo = interruptQueue.poll();
		// An empty queue also clears the last resume point, so getLastInterruptPoint then returns
		// null.
		if (interruptInfo == null) {
			lastInterruptPoint=null;
			return null;
		}
		popAsyncThreadInterruptInfo(interruptInfo);
		lastInterruptPoint=interruptInfo.getResumePoint();
		
		return interruptInfo;

	}

	public void popAsyncThreadInterruptInfo(InterruptInfo interruptInfo) {
		// Walks down through nested async runtimes. While the resume point belongs to another
		// runtime, it takes the next runtime id on the path, removes the matching interrupt by id
		// from that runtime's queue and repeats there, stopping at the runtime that owns the
		// point. A null id stands for the main runtime.
		String runtimeId=interruptInfo.getResumePoint().getRuntimeId();
		String currentRuntimeId = (this.getId()==null)?FlowRuntime.getMainRuntimeId():this.getId();
		if (!runtimeId.equals(currentRuntimeId)) {
			String targetRuntimeId = findNextRuntimeId(runtimeId, currentRuntimeId);
			RuntimeImpl asyncThread=getRootMemory().getAsyncThread(targetRuntimeId);
			LinkedList<InterruptInfo> asyncInterruptQueue = asyncThread.getInterruptQueue();
			asyncInterruptQueue.removeIf(info->info.getId().equals(interruptInfo.getId()));
			asyncThread.popAsyncThreadInterruptInfo(interruptInfo);
		}
	}

	public LinkedList<InterruptInfo> getInterruptQueue() {
		return interruptQueue;
	}
	
	@Override
	public void failed() {
		if(isClosed())
			throw new IscBizException(ResManager.loadKDString("流程已关闭，禁止挂起！","RuntimeImpl_8","ai-gai-flow"));
		if(isSuspended())
			throw new IscBizException(ResManager.loadKDString("流程已挂起！","RuntimeImpl_9","ai-gai-flow"));
		rootExecution.bizFailed();
		if(setRunning())
			ControllerImpl.execute(this);
	}
	
	@Override
	public void resume() {
		if(isClosed())
			throw new IscBizException(ResManager.loadKDString("流程已关闭，禁止唤醒！","RuntimeImpl_5","ai-gai-flow"));
		if(rootExecution.current() instanceof Pause) { // 根执行停在暂停节点时直接唤醒，否则将全部执行实例重新入队
			rootExecution.resume();
		}
		else {
			pushAll(this, rootExecution);
		}
		if(setRunning())
		{
			ControllerImpl.execute(this);
		}
	}
	
	@Override
	public void resume(ResumePoint resumePoint, Object params){
		if(resumePoint == null)
			resume();
		else {
			signalThread(resumePoint, params);
		}
	}
	
	private void signalThread(ResumePoint resumePoint, Object params) {
		String runtimeId = resumePoint.getRuntimeId(); // 中断节点所在流程的runtimeId
		String executionId = resumePoint.getExecutionId();
		String currentRuntimeId = (this.getId()==null)?FlowRuntime.getMainRuntimeId():this.getId(); // 当前流程的runtimeId
		// Within the same runtime it calls prepare and then signal without checking prepare's
		// result, whereas inject checks that result before signalling.
		if(runtimeId.equals(currentRuntimeId)) {
			this.prepare(executionId,params);
			this.signal(executionId);
		}
		else {
			// When the point is in a nested async runtime, the resume is routed through the
			// AsyncEnd execution in this runtime that belongs to the next runtime on the path.
			String targetRuntimeId = findNextRuntimeId(runtimeId, currentRuntimeId);
			String targetAsyncEndId = this.getRootMemory().getAsyncThread(targetRuntimeId).getParentAsyncEndId();
			ExecutionImpl targetAsyncEnd = this.getExecution(targetAsyncEndId);
			// 向targetAsyncEnd存放信息，流程中断恢复执行后处理
			targetAsyncEnd.setProperty("ResumePoint", resumePoint);
			targetAsyncEnd.setProperty("params", params);
			targetAsyncEnd.resume();
			if(setRunning()) {
				ControllerImpl.execute(this);
			}
		}
	}
	
	/**
	 * Takes the part of runtimeId that starts at the bracketed current id and runs up to the next
	 * "]", not including it. For example, with current "m" and runtimeId "[m]x]y", the prefix
	 * "[m]" starts at 0, the next "]" from index 3 is at 4, and the result is "[m]x". When no "]"
	 * follows, runtimeId comes back whole.
	 */
	private String findNextRuntimeId(String runtimeId, String currentRuntimeId) {
		String runtimeIdPrefix=String.format("[%s]", currentRuntimeId);
		int iStart=runtimeId.indexOf(runtimeIdPrefix);
		int iEnd=runtimeId.indexOf("]", iStart + runtimeIdPrefix.length());
		if(iEnd<0) {
			return runtimeId;
		}
		return runtimeId.substring(iStart, iEnd);
	}
	
	/**
	 * Children are pushed depth-first before their parent, so where they end up in the queue
	 * relative to each other depends on each definition's FIRST or LAST queue mode.
	 */
	private static void pushAll(RuntimeImpl runtime,ExecutionImpl e) {
		for(ExecutionImpl c : e.getChildren()) {
			pushAll(runtime,c);
		}
		runtime.push(e);
	}
	
	@Override
	public List<?> getOutput() {
		if(!isClosed())
			return null;
		List<VariableImpl> variables = flow.getOutputVariables();
		List<Object> output = new ArrayList<>(variables.size());
		for(int i=0;i<variables.size();i++) {
			output.add(rootMemory.getAt(variables.get(i)));
		}
		return output;
	}
	
	@Override
	public int getCounter() {
		return counter;
	}
	
	public boolean existsInterrupt(AbstractExecutable scope,int index) {
		// Breakpoints are stored per scope as strings, so index 3 matches only when the set
		// contains "3". A scope with no breakpoint property never matches.
		@SuppressWarnings("unchecked")
		HashSet<String> breakPoints = (HashSet<String>)this.getProperty(scope.getId() + "_" + BREAK_POINTS);
		if(breakPoints != null)
			return breakPoints.contains(String.valueOf(index));
		else
			return false;
	}
	
	@Override
	public boolean isInterrupted() {
		return executionQueue.size() > 0;
	}
	
	void resetError() {
		errors.clear();
	}
	
	public void popError() {
		// Removes the newest error and throws NoSuchElementException when there are none.
		errors.removeFirst();
	}
	
	public void pushError(Throwable error) {
		if(error != null)
			errors.addFirst(error);
		else
			throw new NullPointerException("error is null.");
	}
	
	@Override
	public Throwable getError() {
		return errors.isEmpty()?null:errors.getFirst();
	}

	@Override
	public EnactmentService getService() {
		return new EnactmentServiceImpl(this);
	}
	
	public boolean contains(String property) {
		// The reserved names #EXECUTION, #DEFINE, #ID and $error always count as present; any
		// other name is looked up on the root execution.
		if("#EXECUTION".equals(property))
			return true;
		if("#DEFINE".equals(property))
			return true;
		if("#ID".equals(property))
			return true;
		if("$error".equals(property))
			return true;
		return getRootExecution().contains(property);
	}
	
	public Object get(String property) {
		// #EXECUTION reads the last popped execution, so it needs pop to have run at least once.
		if("#EXECUTION".equals(property))
			return getLastExecution().getId();
		if("#DEFINE".equals(property))
			return getFlow();
		if("#ID".equals(property))
			return getId();
		if("$error".equals(property))
			return getError();
		return getRootExecution().get(property);
	}
	
	public boolean set(String var,Object value) {
		// Variable reads and writes are passed to the root execution, which gives access to the
		// root data area.
		return getRootExecution().set(var, value);
	}
	
	public Object get(Variable var) {
		return getRootExecution().get(var);
	}
	
	public void set(Variable var,Object value) {
		getRootExecution().set(var, value);
	}

	public void setLoggerLevel(Logger.Level level) {
		// A null level is rejected, so the level is never null and stays WARN until it is set.
		if(level != null)
			loggerLevel = level;
		else
			throw new NullPointerException("Level is null.");
	}

	@Override
	public Logger.Level getLoggerLevel() {
		return loggerLevel;
	}

	@Override
	public void setStartup(String... startup) {
		StartSubNodes.setStartupChildren(rootExecution, startup);
	}

	public void setStartupX(String nodeId) {
		StartSubNodes.setStartupX(rootExecution, nodeId);
	}
	
	@Override
	public DataAreaImpl getRootMemory() {
		return rootMemory;
	}

	public String getParentAsyncEndId() {
		return parentAsyncEndId;
	}

	public void setParentAsyncEndId(String parentAsyncEndId) {
		this.parentAsyncEndId=parentAsyncEndId;
	}

	public String getHost() {
		return host;
	}
	
	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public ResumePoint getLastInterruptPoint() {
		return lastInterruptPoint;
	}

	@Override
	public CancellationToken getCancellationToken() {
		return cancellationToken;
	}

	@Override
	public void setCancellationToken(CancellationToken cancellationToken) {
		this.cancellationToken = cancellationToken;
	}

}
