/*
 * Drives small flows whose node w pauses for an external callback, and checks each way of
 * continuing it: signal, inject, prepare, polling through an Await plugin, interrupts raised by
 * the application, and saving the waiting runtime to JSON and reading it back. The shared callback
 * and interrupting plugins record what they receive into seen, so the tests assert call order
 * through that list. JUnit makes a fresh instance per test method, so seen starts empty in each
 * test, and tests that build several runtimes clear it themselves. waitsThenZ and asyncInterrupt
 * build and execute a runtime and hand it back Waiting for the test to continue.
 */
package kd.ai.gai.flow.flow.core;

import static kd.ai.gai.flow.flow.core.FlowRuntime.State.Closed;
import static kd.ai.gai.flow.flow.core.FlowRuntime.State.Terminated;
import static kd.ai.gai.flow.flow.core.FlowRuntime.State.Waiting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.exception.AwaitTimeOutException;
import kd.ai.gai.flow.flow.core.exception.NodeExecuteException;
import kd.ai.gai.flow.flow.core.i.c.app.AwaitResult;
import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;
import kd.ai.gai.flow.flow.core.i.runtime.ResumeErrorParams;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/** Callback nodes: signal, inject, prepare, await polling, interrupts and saving a waiting flow. */
class FlowCallbackTest {

    /**
     * Empty name array, used as the sub-flow call's input list so the call passes no variables in.
     */
    private static final String[] NONE = {};

    /**
     * Collects, in call order, injected signals, failure strings, resume points, interrupt infos
     * and Await key/time pairs; tests compare it whole, so any extra add shifts every expected
     * index after it.
     */
    private final List<Object> seen = new ArrayList<>();

    /** Writes the signal to x; "no" refuses it. */
    private final Callback callback = new Callback() {
        @Override
        public void compile(VariableScope fv) {
        }

        @Override
        public boolean inject(Execution ctx, Object signal) {
            // Recorded before the accept check, so refused signals such as "no" still appear in
            // seen.
            seen.add(signal);
            ctx.set("x", signal);
            // Any signal except "no" is accepted; x is written even when the signal is refused,
            // and a false return keeps the node Waiting.
            return !"no".equals(signal);
        }

        @Override
        public void onFailed(Execution ctx, Object signal, ErrorCode msg) {
            // Records signal and error code joined by a colon, so ResumeErrorParams("e", E1)
            // leaves "e:E1".
            seen.add(signal + ":" + msg.getCode());
        }
    };

    /** Interrupts its node; the runtime tells it back through onRuntimeInterrupt. */
    private final Application interrupting = new Application() {
        @Override
        public void compile(VariableScope fv) {
        }

        @Override
        public void invoke(Execution ctx) {
            // The info comes from the execution, so it carries a resume point tied to this node;
            // data added before interrupt travels with it and is read back by key.
            InterruptInfo info = ctx.createInterruptInfo();
            info.addInterruptData("k", "v");
            ctx.interrupt(info);
            // Added after interrupt returns; onRuntimeInterrupt is only called later, which is why
            // seen holds the resume point at index 0 and the info at index 1.
            seen.add(info.getResumePoint());
        }

        @Override
        public void onRuntimeInterrupt(InterruptInfo info) {
            // Reached only while the cancellation token returns false; with a token returning true
            // seen keeps just the resume point.
            seen.add(info);
        }
    };

    /**
     * Every flow here outputs [x, y] in that order, so D.asList(null, 5) means x was never set and
     * z set y to 5.
     */
    private static FlowBuilder flow(String id) {
        FlowBuilder b = FC.getFactory().newInstance(id, id);
        b.variable("x", "x", "x", DataTypes.STRING);
        b.variable("y", "y", "y", DataTypes.INTEGER);
        b.addOutput("x");
        b.addOutput("y");
        return b;
    }

    /**
     * Unconditioned normal transition whose id joins both node ids, e.g. "wz".
     */
    private static void t(FlowBuilder b, String from, String to) {
        b.transition(from + to, null, from, to, Transition.Type.NORMAL);
    }

    /** w with the given application and callback, then z sets y = 5. */
    private RuntimeImpl waitsThenZ(Application app, CancellationToken token) {
        FlowBuilder b = flow("f");
        // w runs app and then waits on the shared callback; z runs only after w's callback
        // completes.
        b.node("w", "w").biz(app, callback);
        b.node("z", "z").biz(FlowRunTest.app(e -> e.set("y", 5)));
        t(b, "w", "z");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        // Most callers pass null; interrupts() passes lambdas whose result decides whether
        // onRuntimeInterrupt is called.
        r.setCancellationToken(token);
        // Returns once the run stops at w's wait, so the caller gets a Waiting runtime.
        r.execute();
        return r;
    }

    private static String w(RuntimeImpl r) {
        // After fromJson the id read from the original runtime still addresses w's execution in
        // the restored one.
        return r.getExecutions("w").get(0).getId();
    }

    /** an async segment a -> w -> c whose w interrupts in the thread */
    private RuntimeImpl asyncInterrupt(CancellationToken token) {
        FlowBuilder b = flow("g");
        // y goes into the thread and x comes back at c, so resuming the thread with "deep" gives
        // output ["deep", 3].
        b.node("a", "a").asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {"y"}, new String[] {"x"});
        b.node("w", "w").biz(interrupting, callback);
        b.node("c", "c").asyncEnd();
        t(b, "a", "w");
        t(b, "w", "c");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        r.setCancellationToken(token);
        r.set("y", 3);
        // w interrupts inside the async thread, so the root reports Waiting while the thread holds
        // the interrupt.
        r.execute();
        return r;
    }

    /** signal, inject (true continues, false stays), prepare then signal, ResumeErrorParams -> onFailed. */
    @Test
    void callbacks() {
        RuntimeImpl r = waitsThenZ(FlowRunTest.app(Execution::asyncCallBack), null);
        assertEquals(Waiting, r.getState());
        assertEquals(7000000, r.getExecution(w(r)).current().getLabel());
        // signal does not call inject (seen gains nothing), so x stays null and only z's y = 5
        // shows.
        r.signal(w(r));
        assertEquals(D.asList(null, 5), r.getOutput());

        r = waitsThenZ(Application.NOP, null);
        // An accepted inject continues the run before it returns, so z has already set y.
        assertTrue(r.inject(w(r), "yes"));
        assertEquals(D.asList("yes", 5), r.getOutput());

        r = waitsThenZ(Application.NOP, null);
        String id = w(r);
        assertEquals(false, r.inject(id, "no"));
        assertEquals(Waiting, r.getState());
        assertEquals(8000003, r.getExecution(id).current().getLabel());

        r = waitsThenZ(Application.NOP, null);
        // prepare hands "p" to inject, which writes x, yet leaves the node Waiting; a later signal
        // continues with x already "p".
        assertTrue(r.prepare(w(r), "p"));
        assertEquals(Waiting, r.getState());
        r.signal(w(r));
        assertEquals(D.asList("p", 5), r.getOutput());

        RuntimeImpl failed = waitsThenZ(Application.NOP, null);
        // An error signal goes to onFailed instead of the accept path, and inject returns false.
        assertEquals(false, failed.inject(w(failed), new ResumeErrorParams("e", new ErrorCode("E1", "bad"))));
        // seen is not cleared between the runtimes above, so it holds every injected signal in
        // order plus the failure string.
        assertEquals(D.asList("yes", "no", "p", "e:E1"), seen);
        // The error is raised on resume, wrapped in NodeExecuteException whose KDException cause
        // carries the ErrorCode message.
        NodeExecuteException error = assertThrows(NodeExecuteException.class, failed::resume);
        assertEquals("bad", assertInstanceOf(KDException.class, error.getCause()).getMessage());
    }

    /** Await polls until success, an error code, the timeout, or the runtime's termination. */
    @Test
    void await() {
        // Success on the third poll writes "got" to x through the callback; each poll was given
        // key k1 and time 1000 although timeout 0 was passed.
        assertEquals(D.asList("got", 5), awaiting("ok", 0).getOutput());
        assertEquals(List.of("k1/1000", "k1/1000", "k1/1000", "got"), seen);

        // Code "E9" instead of "0" turns the third poll into a failure carrying the message "bad".
        Throwable error = assertThrows(NodeExecuteException.class, () -> awaiting("error", 0)).getCause();
        assertEquals("bad", assertInstanceOf(KDException.class, error).getMessage());

        // With a 1500 timeout the await times out after a single poll, before the successful third
        // one.
        error = assertThrows(NodeExecuteException.class, () -> awaiting("ok", 1500)).getCause();
        assertTrue(assertInstanceOf(AwaitTimeOutException.class, error).getMessage().startsWith("等待外部完成信号超时"));
        assertEquals(List.of("k1/1000"), seen);

        // The runtime ends Terminated rather than throwing, and z never runs.
        RuntimeImpl r = awaiting("terminate", 0);
        assertEquals(Terminated, r.getState());
        assertEquals(List.of("k1/1000", "k1/1000"), seen); // no third wait, z never ran
    }

    /** The third wait succeeds (or gives an error code); "terminate" ends the runtime in the second. */
    private RuntimeImpl awaiting(String mode, long timeout) {
        // Cleared on each call because the poll logic counts entries in seen.
        seen.clear();
        Await await = new Await() {
            @Override
            public AwaitResult wait(Execution context, String key, long time) {
                seen.add(key + "/" + time);
                // Terminates from inside the second poll; the runtime then polls no more.
                if (seen.size() == 2 && "terminate".equals(mode)) context.getRuntime().terminate();
                // Polls one and two report not done; poll three reports done with result "got" and
                // code "0" for success or "E9" in error mode.
                if (seen.size() < 3) return new AwaitResult(false, null, null);
                return new AwaitResult(true, "got", new ErrorCode("error".equals(mode) ? "E9" : "0", "bad"));
            }

            @Override
            public void signal(String key, Object result, ErrorCode cause) {
            }
        };
        FlowBuilder b = flow("f");
        // The application only starts the await on key k1 with the given timeout; await does the
        // polling and callback receives the result.
        b.node("w", "w").biz(FlowRunTest.app(e -> e.awaitCallBack("k1", timeout)), callback, await);
        b.node("z", "z").biz(FlowRunTest.app(e -> e.set("y", 5)));
        t(b, "w", "z");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        r.execute();
        return r;
    }

    /** onRuntimeInterrupt with a live token, resume(point) in the main runtime and in an async thread, cancel, refusal. */
    @Test
    void interrupts() {
        RuntimeImpl r = waitsThenZ(interrupting, () -> false);
        assertEquals(Waiting, r.getState());
        // Index 0 is the resume point added in invoke, index 1 the info passed to
        // onRuntimeInterrupt.
        InterruptInfo info = (InterruptInfo) seen.get(1);
        assertEquals("v", info.getInterruptDataByKey("k", String.class));
        assertEquals("Interrupt", info.getResumePoint().getCallBackInfo().getCallBackType());
        assertEquals(r.getLastInterruptPoint(), info.getResumePoint());
        // Resuming at the point passes "R" to the callback, which writes it to x before z runs.
        r.resume(info.getResumePoint(), "R");
        assertEquals(D.asList("R", 5), r.getOutput());

        seen.clear();
        r = asyncInterrupt(() -> false);
        info = (InterruptInfo) seen.get(1);
        // The resume point's runtime id names the root's only async thread, so the resume goes
        // into that thread.
        assertEquals(r.getRootMemory().getAsyncThreads().keySet(), Set.of(info.getResumePoint().getRuntimeId()));
        r.resume(info.getResumePoint(), "deep");
        assertEquals(D.asList("deep", 3), r.getOutput());

        seen.clear();
        // A token returning true suppresses onRuntimeInterrupt and ends both the root and its
        // thread Terminated.
        r = asyncInterrupt(() -> true);
        assertEquals(1, seen.size()); // not told
        assertEquals(Terminated, r.getState());
        assertEquals(Terminated, r.getRootMemory().getAsyncThreads().values().iterator().next().getState());

        FlowBuilder b = flow("f");
        b.node("w", "w").biz(interrupting);
        // Without a callback the node cannot be interrupted: UnsupportedOperationException,
        // wrapped in NodeExecuteException.
        Throwable error = assertThrows(NodeExecuteException.class, () -> b.end().newInstance().execute()).getCause();
        assertTrue(assertInstanceOf(UnsupportedOperationException.class, error).getMessage().endsWith("不支持中断。"));
    }

    /** toJson / Flow.fromJson of a flow waiting in the main runtime, in an async thread, in a sub-flow. */
    @Test
    void savingAWaitingFlow() {
        RuntimeImpl r = waitsThenZ(Application.NOP, null);
        // A variable and a property are set on the waiting runtime so the round trip can be
        // checked to keep both.
        r.set("y", 1);
        r.setProperty("p", "q");
        RuntimeImpl back = (RuntimeImpl) r.getFlow().fromJson(r.toJson());
        assertEquals(Waiting, back.getState());
        assertEquals("q", back.getProperty("p"));
        assertEquals(1, back.get("y"));
        back.signal(w(r));
        assertEquals(D.asList(null, 5), back.getOutput());

        r = asyncInterrupt(null);
        // The thread's interrupt is queued on the root; the restored runtime's queue must equal
        // it.
        InterruptInfo info = (InterruptInfo) r.getInterruptQueue().getFirst();
        back = (RuntimeImpl) r.getFlow().fromJson(r.toJson());
        assertEquals(List.of(info), back.getInterruptQueue());
        assertEquals(Waiting, back.getRootMemory().getAsyncThread(info.getResumePoint().getRuntimeId()).getState());
        back.resume(info.getResumePoint(), "deep");
        assertEquals(D.asList("deep", 3), back.getOutput());

        FlowBuilder sub = flow("s");
        sub.node("w", "w").biz(Application.NOP, Callback.NOP);
        sub.node("v", "v").biz(FlowRunTest.app(e -> e.set("x", "sub")));
        t(sub, "w", "v");
        Flow subflow = sub.end();
        FlowBuilder b = flow("h");
        // The call node runs subflow with no inputs and maps x back, so output is ["sub", null].
        b.node("n", "n").call(e -> subflow, NONE, new String[] {"x"});
        r = (RuntimeImpl) b.end().newInstance();
        r.execute();
        back = (RuntimeImpl) r.getFlow().fromJson(r.toJson());
        // getExecutions("w") finds w although it belongs to the sub-flow, not to h.
        back.signal(w(back));
        assertEquals(D.asList("sub", null), back.getOutput());
        assertEquals(Closed, back.getState());

        // A plain fastjson round trip of the info alone keeps its id, its resume point's id and
        // the callback id.
        String text = JSON.toJSONString(info);
        InterruptInfo parsed = JSON.parseObject(text, InterruptInfo.class);
        assertEquals(info.getId(), parsed.getId());
        ResumePoint point = parsed.getResumePoint();
        assertEquals(info.getResumePoint().getId(), point.getId());
        assertEquals(info.getResumePoint().getCallBackInfo().getCallBackId(), point.getCallBackInfo().getCallBackId());
    }
}
