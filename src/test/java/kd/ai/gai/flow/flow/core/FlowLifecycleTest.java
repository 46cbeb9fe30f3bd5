/*
 * Exercises the runtime lifecycle beyond a plain run: suspending and resuming (including async
 * threads), terminating, failures in the root and in async threads, recovering a failed or waiting
 * node with ignoreBiz, completeBiz, appFailed, stop, forceStop and leapOver, compensation,
 * variable-change logging and choosing where a run starts. Most tests start from waiting(), whose
 * w waits for a callback before z sets x to 5, so a finished run outputs [5] and one that skips z
 * outputs [null]. Flows are built on a FlowImpl the test keeps, so patterns can be added to nodes
 * directly through getNode before end().
 */
package kd.ai.gai.flow.flow.core;

import static kd.ai.gai.flow.flow.core.FlowRuntime.State.Suspended;
import static kd.ai.gai.flow.flow.core.FlowRuntime.State.Terminated;
import static kd.ai.gai.flow.flow.core.FlowRuntime.State.Waiting;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.exception.NodeExecuteException;
import kd.ai.gai.flow.flow.core.i.c.common.Pause;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.pattern.AsyncEndPattern;
import kd.ai.gai.flow.flow.core.i.pattern.Biz;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;

/** Suspend, resume, terminate, failures and the execution calls, compensation, logging and startup. */
class FlowLifecycleTest {

    /**
     * Executor on which every async segment's thread runs.
     */
    private static final TaskExecutor EX = TaskExecutor.INSTANCE.get();
    /**
     * Empty name list for async segments that pass no variables in or out.
     */
    private static final String[] NONE = {};

    private static Application app(Consumer<Execution> body) {
        return FlowRunTest.app(body);
    }

    /**
     * x is the only variable and output, so getOutput() is always the one-element list [x].
     */
    private static FlowBuilder flow(FlowImpl f) {
        FlowBuilder b = new FlowBuilder(f);
        b.variable("x", "x", "x", DataTypes.INTEGER);
        b.addOutput("x");
        return b;
    }

    /**
     * Adds the Biz pattern straight to the node: a no-op application and a no-op callback, so the
     * node waits until signalled or recovered.
     */
    private static void waits(FlowBuilder b, FlowImpl f, String id) {
        b.node(id, id);
        f.getNode(id).addPattern(new Biz(Application.NOP, Callback.NOP));
    }

    private static void t(FlowBuilder b, String from, String to) {
        b.transition(from + to, null, from, to, Transition.Type.NORMAL);
    }

    /**
     * Each node here runs once, so the first execution is the only one.
     */
    private static ExecutionImpl exec(RuntimeImpl r, String node) {
        return r.getExecutions(node).get(0);
    }

    /**
     * Assumes the root has exactly one async thread.
     */
    private static RuntimeImpl thread(RuntimeImpl r) {
        return r.getRootMemory().getAsyncThreads().values().iterator().next();
    }

    /** w waits for its callback, then z sets x = 5; the runtime returned is Waiting at w. */
    private static RuntimeImpl waiting() {
        FlowImpl f = new FlowImpl("f", "f");
        FlowBuilder b = flow(f);
        waits(b, f, "w");
        b.node("z", "z").biz(app(e -> e.set("x", 5)));
        t(b, "w", "z");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        r.execute();
        assertEquals(Waiting, r.getState());
        return r;
    }

    @Test
    void suspendAndResume() {
        RuntimeImpl r = waiting();
        // Suspending a Waiting runtime moves the root onto the suspended pause command.
        r.suspend();
        assertEquals(Suspended, r.getState());
        assertSame(Pause.CMD_AFTER_SUSPENDED, r.getRootExecution().current());
        // A second suspend is refused with IscBizException.
        assertEquals("流程已挂起！", assertThrows(IscBizException.class, r::suspend).getMessage());
        // Resume goes back to Waiting, not to a finished run: w's callback is still outstanding.
        r.resume();
        assertEquals(Waiting, r.getState()); // w waits for its callback again
        r.signal(exec(r, "w").getId());
        assertEquals(D.asList(5), r.getOutput());
    }

    /** m suspends the runtime while the async thread runs bb: the thread suspends with it and resumes with it. */
    @Test
    void asyncThreadsSuspendAndResumeWithTheRuntime() {
        // Lets m wait until bb has started in the thread, so the suspend lands while bb sleeps.
        CountDownLatch started = new CountDownLatch(1);
        FlowImpl f = new FlowImpl("f", "f");
        FlowBuilder b = flow(f);
        // The split starts the async branch and m side by side.
        b.node("s", "s").andSplit();
        b.node("a", "a").asyncBegin(EX, NONE, new String[] {"x"});
        b.node("bb", "bb").biz(app(e -> {
            started.countDown();
            D.sleep(300);
            e.set("x", 7);
        }));
        b.node("c", "c").asyncEnd();
        b.node("m", "m").biz(app(e -> {
            while (started.getCount() > 0) D.sleep(5);
            // Suspending from inside a node suspends the whole runtime, including the thread
            // running bb.
            e.getRuntime().suspend();
        }));
        t(b, "s", "a"); t(b, "s", "m"); t(b, "a", "bb"); t(b, "bb", "c");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        r.execute();
        assertEquals(Suspended, r.getState());
        RuntimeImpl thread = thread(r);
        assertEquals(Suspended, thread.getState());
        // Resuming lets bb finish; its x = 7 is handed back at c and the thread closes.
        r.resume();
        assertTrue(thread.isClosed());
        assertEquals(D.asList(7), r.getOutput());
    }

    /** A waiting runtime and its waiting async thread terminate; twice is quiet; a closed runtime refuses. */
    @Test
    void terminate() {
        FlowImpl f = new FlowImpl("f", "f");
        FlowBuilder b = flow(f);
        b.node("a", "a").asyncBegin(EX, NONE, NONE);
        waits(b, f, "w");
        b.node("c", "c").asyncEnd();
        t(b, "a", "w"); t(b, "w", "c");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        r.execute();
        assertEquals(Waiting, r.getState());
        RuntimeImpl thread = thread(r);
        assertEquals(Waiting, thread.getState());
        D.sleep(100); // AsyncEnd may have run the actor before the pool did: let the pool's late run pass
        // Terminating the root also terminates its waiting thread.
        r.terminate();
        assertEquals(Terminated, thread.getState());
        r.terminate(); // quiet
        assertEquals(Terminated, r.getState());

        RuntimeImpl closed = waiting();
        // signal completes the run; terminate on a closed runtime is refused.
        closed.signal(exec(closed, "w").getId());
        assertEquals("流程已关闭，禁止终止！", assertThrows(IscBizException.class, closed::terminate).getMessage());
    }

    /** failed() fails the root; an error of the async end's application stays in its thread, AsyncEnd reports it. */
    @Test
    void failures() {
        RuntimeImpl w = waiting();
        // Marks the root execution failed without recording an error on the runtime.
        w.failed();
        assertEquals(26000002, w.getRootExecution().current().getLabel());
        assertNull(w.getError());

        FlowImpl f = new FlowImpl("f", "f");
        FlowBuilder b = flow(f);
        b.node("a", "a").asyncBegin(EX, NONE, NONE);
        b.node("c", "c").biz(app(x -> {
            throw new IllegalStateException("boom");
        }));
        // The async end pattern is added to c directly, so c both fails in its application and
        // ends the segment.
        f.getNode("c").addPattern(new AsyncEndPattern());
        t(b, "a", "c");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        // The thread's failure surfaces as the first suppressed exception of
        // AsyncThreadsFailedException, with "boom" as that exception's cause.
        assertEquals("boom", assertThrows(AsyncThreadsFailedException.class, () -> r.execute()).getSuppressed()[0].getCause().getMessage());
        RuntimeImpl thread = thread(r);
        assertEquals(26000001, exec(thread, "c").current().getLabel()); // DisableErrorTransferOnAsyncEnd
        // The thread's root execution still advances although its node failed.
        assertEquals(10000001, thread.getRootExecution().current().getLabel());
    }

    /** A node whose script failed, recovered with ignoreBiz (goes on to b) or forceStop (ends there): the run closes. */
    @Test
    void recoveredFailureFinishesTheRun() {
        // Runs once recovering with ignoreBiz and once with forceStop.
        for (boolean ignore : new boolean[] {true, false}) {
            FlowBuilder b = FC.getFactory().newInstance("f", "f");
            b.variable("log", "log", "log", DataTypes.get("string"));
            b.addOutput("log");
            b.node("a", "a").biz(new ScriptApplication("log = 'A'"));
            // log gains F before the call to nope fails, so both recoveries keep "AF".
            b.node("f", "f").biz(new ScriptApplication("log = log + 'F'; log = nope()"));
            b.node("b", "b").biz(new ScriptApplication("log = log + 'B'"));
            t(b, "a", "f"); t(b, "f", "b");
            RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
            // The failure message names node f.
            assertTrue(assertThrows(NodeExecuteException.class, () -> r.execute()).getMessage().contains("“f”"));
            if (ignore) exec(r, "f").ignoreBiz(); else exec(r, "f").forceStop();
            // After ignoreBiz the run moves on to b and appends B ("AFB"); after forceStop it ends
            // at f ("AF").
            r.resume();
            assertEquals(D.asList(ignore ? "AFB" : "AF"), r.getOutput());
        }
    }

    /** appFailed until the callback's data is prepared; ignoreBiz (skips the callback) and completeBiz only before the app ran. */
    @Test
    void appFailedIgnoreAndCompleteBiz() {
        IllegalStateException cause = new IllegalStateException("late");
        RuntimeImpl r = waiting();
        ExecutionImpl w = exec(r, "w");
        // With the application done and the callback pending, neither ignoreBiz nor completeBiz is
        // accepted.
        assertTrue(assertThrows(IscBizException.class, w::ignoreBiz).getMessage().contains("不能忽略"));
        assertTrue(assertThrows(IscBizException.class, w::completeBiz).getMessage().contains("不能再次设置"));
        // appFailed stores the cause on w; the next resume rethrows it as NodeExecuteException,
        // which is also kept as the runtime's error.
        w.appFailed(cause);
        NodeExecuteException thrown = assertThrows(NodeExecuteException.class, r::resume); // restoreAppError
        assertSame(thrown, r.getError());
        assertSame(cause, thrown.getCause());
        assertEquals(26000002, w.current().getLabel());

        RuntimeImpl r2 = waiting();
        exec(r2, "w").appFailed(cause);
        // After appFailed completeBiz is accepted; resume then leaves w waiting for its callback.
        exec(r2, "w").completeBiz();
        r2.resume();
        assertSame(Pause.CMD_AFTER_APP_STARTED, exec(r2, "w").current()); // the app is done, the callback still awaited
        r2.signal(exec(r2, "w").getId());
        assertEquals(D.asList(5), r2.getOutput());

        RuntimeImpl r3 = waiting();
        exec(r3, "w").appFailed(cause);
        // ignoreBiz after appFailed skips the callback as well, so z runs on resume.
        exec(r3, "w").ignoreBiz();
        r3.resume();
        assertEquals(D.asList(5), r3.getOutput());

        RuntimeImpl r4 = waiting();
        // Once the callback's data is prepared, appFailed is unsupported.
        r4.prepare(exec(r4, "w").getId(), null);
        assertThrows(UnsupportedOperationException.class, () -> exec(r4, "w").appFailed(cause));
    }

    /** stop ends a node without its transition (refused once its business is complete, forceStop is not); leapOver takes it. */
    @Test
    void stopForceStopAndLeapOver() {
        RuntimeImpl r = waiting();
        // stop ends w without following its transition, so z never runs.
        exec(r, "w").stop();
        r.resume();
        // The cast makes a one-element list holding null rather than passing a null varargs array.
        assertEquals(D.asList((Object) null), r.getOutput());

        RuntimeImpl r2 = waiting();
        // leapOver ends w and takes its transition, so z sets x.
        exec(r2, "w").leapOver();
        r2.resume();
        assertEquals(D.asList(5), r2.getOutput());

        FlowImpl f = new FlowImpl("f", "f");
        FlowBuilder b = flow(f);
        b.node("a", "a");
        b.node("z", "z");
        // With its only transition always false, a finds no way on and fails after its business.
        b.transition("az", null, "a", "z", Transition.Type.NORMAL).setCondition(Condition.FALSE);
        RuntimeImpl r3 = (RuntimeImpl) b.end().newInstance();
        assertThrows(NodeExecuteException.class, () -> r3.execute()); // no transition: failed after its business
        ExecutionImpl a = exec(r3, "a");
        assertTrue(a.isClosed()); // resting past its business
        // stop is refused once the business is complete; forceStop still ends a.
        assertTrue(assertThrows(IscBizException.class, a::stop).getMessage().contains("已经完成"));
        a.forceStop();
        r3.resume();
        assertTrue(a.isClosed());
        // After forceStop and resume no execution of a remains to look up.
        assertTrue(r3.getExecutions("a").isEmpty());
    }

    /** Once a's business is done its compensation is registered: a may not run again under the same parent.
     * The compensation node is no start node; started, it cannot be terminated. */
    @Test
    void compensation() {
        FlowImpl f = new FlowImpl("f", "f");
        FlowBuilder b = flow(f);
        b.node("s", "s");
        // Sets x to 1 on the first run and 2 on any later run.
        b.node("a", "a").biz(app(e -> e.set("x", e.get("x") == null ? 1 : 2)));
        t(b, "s", "a");
        waits(b, f, "comp");
        // Loops back to a while x < 2, asking a to run again under the same parent after its
        // compensation was registered.
        b.transition("aa", null, "a", "a", Transition.Type.NORMAL).setCondition(e -> D.i(e.get("x")) < 2);
        b.transition("ac", null, "a", "comp", Transition.Type.COMPENSATION);
        Flow flow = b.end();
        RuntimeImpl r = (RuntimeImpl) flow.newInstance();
        NodeExecuteException e = assertThrows(NodeExecuteException.class, () -> r.execute());
        assertTrue(e.getCause().getMessage().contains("补偿节点已经触发"), e.getCause().getMessage());
        // x stays 1: the second run of a is refused before its application.
        assertEquals(1, r.get("x"));
        assertTrue(r.getExecutions("comp").isEmpty());

        RuntimeImpl r2 = (RuntimeImpl) flow.newInstance();
        // comp can still be run by naming it as startup; terminating it is then refused.
        r2.setStartup("comp");
        r2.execute();
        assertEquals("“comp”是补偿节点，不允许中止。", assertThrows(UnsupportedOperationException.class, r2::terminate).getMessage());
    }

    /** At INFO the flow's logger gets a line per variable the application changed; at WARN none. */
    @Test
    void logging() {
        FlowImpl f = new FlowImpl("f", "f");
        // flow(f) is used only to add x and node n to f; a second builder on the same f ends it.
        flow(f).node("n", "n").biz(app(e -> e.set("x", 3)));
        Flow flow = new FlowBuilder(f).end();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The logger writes to System.out; it is captured as UTF-8 and restored in finally even if
        // execute throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            flow.newInstance().execute();
            // At the default level nothing is printed.
            assertEquals("", buf.toString(StandardCharsets.UTF_8));
            RuntimeImpl r = (RuntimeImpl) flow.newInstance();
            r.setLoggerLevel(Logger.Level.INFO);
            r.execute();
        } finally {
            System.setOut(out);
        }
        String log = buf.toString(StandardCharsets.UTF_8);
        // The line starts with the level and node id, and the change message separates new and old
        // value with CRLF.
        assertTrue(log.startsWith("[INFO] n(") && log.contains("变量（x）的内容改变了。\r\n新值：3\r\n原值：null"), log);
    }

    /** setStartup: top-level nodes only; setStartupX: any node; looking executions up. */
    @Test
    void startupAndLookups() {
        FlowImpl f = new FlowImpl("f", "f");
        FlowBuilder b = flow(f);
        StringBuilder ran = new StringBuilder();
        b.node("a", "a").biz(app(e -> ran.append("a")));
        // c is nested inside p, not a top-level node.
        b.node("p", "p").node("c", "c").biz(app(e -> ran.append("c")));
        b.node("d", "d").biz(app(e -> ran.append("d")));
        Flow flow = b.end();
        FlowRuntime r = flow.newInstance();
        // Only d runs: the run starts at d and a is not executed.
        r.setStartup("d");
        r.execute();
        assertEquals("d", ran.toString());
        assertThrows(IllegalArgumentException.class, () -> flow.newInstance().setStartup("c"));
        RuntimeImpl x = (RuntimeImpl) flow.newInstance();
        // setStartupX accepts the nested c; ran is shared across runtimes, so it reads "dc".
        x.setStartupX("c");
        x.execute();
        assertEquals("dc", ran.toString());
        assertTrue(x.isClosed());

        RuntimeImpl w = waiting();
        ExecutionImpl e = exec(w, "w");
        // Looking up by node returns every execution of that node, here just w's.
        assertEquals(List.of(e), w.findExecution(w.getFlow().getNode("w")));
        assertSame(e, w.getNodeExecution(e.getId()));
        assertTrue(assertThrows(IscBizException.class, () -> w.getNodeExecution("99")).getMessage().contains("doesn't exist"));
        // An execution built for a variable rather than a node; looking up its id is refused as
        // not a node.
        ExecutionImpl v = new ExecutionImpl(w.getRootExecution(), w.getFlow().getVariable(0), w.getRootMemory());
        assertTrue(assertThrows(IscBizException.class, () -> w.getNodeExecution(v.getId())).getMessage().contains("isn't node"));
    }
}
