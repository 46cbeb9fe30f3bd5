/*
 * Builds small flows directly with FlowBuilder from the FC factory and runs them, pinning the
 * runtime rules the demo programs rely on. Each test declares variables, nodes and transitions,
 * calls end() to get a Flow, creates a FlowRuntime with newInstance and executes it with
 * positional inputs. Results are then read back through get, getOutput and getState. app turns a
 * lambda into an Application, t adds a plain transition, and ints starts a flow with integer
 * variables. Build errors surface from end(), run errors from execute or signal.
 */
package kd.ai.gai.flow.flow.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.exception.NoNextTransitException;
import kd.ai.gai.flow.flow.core.exception.NodeExecuteException;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;

/** The rules the 12 programs rest on: inputs/outputs, merges, sub-flows, multi-instance, async threads and errors. */
class FlowRunTest {

    /**
     * One shared executor serves every asyncBegin in these tests.
     */
    private static final TaskExecutor EX = TaskExecutor.INSTANCE.get();
    /**
     * Empty name list for mappings that pass no variables.
     */
    private static final String[] NONE = {};

    /**
     * compile does nothing; invoke hands the node's Execution to body, so a test can read and set
     * variables or record the running thread.
     */
    static Application app(Consumer<Execution> body) {
        return new Application() {
            @Override
            public void compile(VariableScope fv) {
            }

            @Override
            public void invoke(Execution ctx) {
                body.accept(ctx);
            }
        };
    }

    private static void t(FlowBuilder b, String from, String to) {
        // The transition id is the two node ids joined, e.g. "sx", and the second argument is left
        // null.
        b.transition(from + to, null, from, to, Transition.Type.NORMAL);
    }

    private static FlowBuilder ints(String... names) {
        FlowBuilder b = FC.getFactory().newInstance("f", "f");
        // Each name is used as the variable's id, name and third argument alike.
        for (String n : names) b.variable(n, n, n, DataTypes.INTEGER);
        return b;
    }

    /** Inputs in addInput order, a sub-flow's inputs/outputs by position, getOutput once closed. */
    @Test
    void inputsSubFlowAndOutput() {
        FlowBuilder b = ints("a", "c", "r");
        b.addInput("a");
        b.addInput("c");
        b.addOutput("r");
        b.node("n", "n").call(parent -> {
            FlowBuilder s = ints("p", "q", "d");
            s.addInput("p");
            s.addInput("q");
            s.addOutput("d");
            s.node("m", "m").biz(new ScriptApplication("d = p - q"));
            return s.end();
        }, new String[] {"a", "c"}, new String[] {"r"});
        Flow flow = b.end();
        // One value for two declared inputs is refused before anything runs.
        assertEquals("参数个数不匹配!", assertThrows(IscBizException.class, () -> flow.newInstance().execute(1)).getMessage());
        FlowRuntime r = flow.newInstance();
        // A runtime that has not run has no output yet.
        assertNull(r.getOutput());
        // 10 and 3 bind to a and c in addInput order, pass by position to the sub-flow's p and q,
        // and d = 10 - 3 = 7 comes back into r.
        r.execute(10, 3);
        assertEquals(FlowRuntime.State.Closed, r.getState());
        assertEquals(D.asList(7), r.getOutput());
    }

    /** No merge: a node runs per arrival; andMerge and smartMerge run it once, when no more can arrive. */
    @Test
    void merges() {
        FlowBuilder b = ints("none", "and", "smart");
        b.node("s", "s").andSplit();
        b.node("x", "x");
        b.node("y", "y");
        b.node("m", "m");
        b.node("n", "n").biz(new ScriptApplication("none = none + 1"));
        b.node("a", "a").biz(new ScriptApplication("and = and + 1")).andMerge();
        b.node("z", "z").biz(new ScriptApplication("smart = smart + 1")).smartMerge();
        // s fans out to x, y and m; n is reached from x and from y, a from x and y, and z from a
        // and m.
        t(b, "s", "x"); t(b, "s", "y"); t(b, "s", "m"); t(b, "x", "n"); t(b, "y", "n");
        t(b, "x", "a"); t(b, "y", "a"); t(b, "a", "z"); t(b, "m", "z");
        FlowRuntime r = b.end().newInstance();
        // The scripts add to these variables, so they must hold 0 before the run.
        for (String v : new String[] {"none", "and", "smart"}) r.set(v, 0);
        r.execute();
        // n without a merge runs once per arrival, 2; a waits for both arrivals, 1; z runs once
        // after a and m have both come in, 1.
        assertEquals(D.asList(2, 1, 1), D.asList(r.get("none"), r.get("and"), r.get("smart")));
    }

    /** Each element runs the children in its own area; the returned list keeps element order. */
    @Test
    void childrenMultiInstanceKeepsOrder() {
        FlowBuilder b = FC.getFactory().newInstance("f", "f");
        b.variable("list", "list", "list", DataTypes.listType(DataTypes.INTEGER));
        b.addInput("list");
        b.addOutput("list");
        NodeBuilder block = b.node("B", "block");
        // Iterates over list with element variable e, no extra inputs, and list as the output per
        // element.
        block.childrenMultiInstance("list", "e", NONE, new String[] {"list"});
        block.node("B1", "B1").biz(new ScriptApplication("e = e * 10 + $count"));
        FlowRuntime r = b.end().newInstance();
        r.execute(D.asList(3, 1, 2));
        // For [3, 1, 2], $count is the element's position from 0: 3*10+0, 1*10+1, 2*10+2 give 30,
        // 11, 22; the whole output list wraps that one list.
        assertEquals(D.asList(D.asList(30, 11, 22)), r.getOutput());
    }

    /** Five array-split threads, at most two threads: a pool thread drains the actors' queue; outputs keep order. */
    @Test
    void asyncArraySplitDrainsQueue() {
        FlowBuilder b = FC.getFactory().newInstance("f", "f");
        b.variable("in", "in", "in", DataTypes.listType(DataTypes.INTEGER));
        b.variable("out", "out", "out", DataTypes.listType(DataTypes.INTEGER));
        b.variable("e", "e", "e", DataTypes.INTEGER);
        b.addInput("in");
        b.addOutput("out");
        Set<String> threads = ConcurrentHashMap.newKeySet();
        b.node("s", "s").andSplit();
        // The 500 ms sleep keeps the sibling branch busy while the five array threads run.
        b.node("slow", "slow").biz(app(e -> D.sleep(500)));
        b.node("x", "x").biz(app(e -> {
            threads.add(Thread.currentThread().getName());
            e.set("e", D.i(e.get("e")) * 2);
        })).asyncBegin(EX, new VariableMapping("in", "e"), NONE, new VariableMapping[] {new VariableMapping("out", "e")}, 2);
        b.node("y", "y").asyncEnd();
        t(b, "s", "x"); t(b, "s", "slow"); t(b, "x", "y");
        FlowRuntime r = b.end().newInstance();
        r.execute(D.asList(1, 2, 3, 4, 5));
        assertEquals(D.asList(D.asList(2, 4, 6, 8, 10)), r.getOutput());
        // All five elements ran on one pool thread, named with the executor's prefix, rather than
        // one thread each.
        assertEquals(1, threads.size(), threads.toString());
        assertTrue(threads.iterator().next().startsWith("flow-task-"), threads.toString());

        FlowBuilder bad = ints("e");
        // The input mapping names a variable the flow lacks, so end() must refuse the flow and
        // name it.
        bad.node("x", "x").asyncBegin(EX, new VariableMapping("nosuch", "e"), NONE, null, 2);
        bad.node("y", "y").asyncEnd();
        t(bad, "x", "y");
        assertTrue(assertThrows(IscBizException.class, bad::end).getMessage().contains("nosuch"));
    }

    /** A smart merge beside a branch waiting for its callback: execute returns Waiting; the signal runs the merge once. */
    @Test
    void smartMergeBesideAWaitingBranch() {
        FlowBuilder b = FC.getFactory().newInstance("f", "f");
        b.variable("log", "log", "log", DataTypes.get("string"));
        b.addOutput("log");
        b.node("x", "x").andSplit();
        b.node("a", "a").biz(new ScriptApplication("log = 'A'"));
        // w has a callback, so its execution stops and waits for a signal instead of moving on.
        b.node("w", "w").biz(Application.NOP, Callback.NOP);
        b.node("m", "m").biz(new ScriptApplication("log = log + 'M'")).smartMerge();
        t(b, "x", "a"); t(b, "x", "w"); t(b, "a", "m"); t(b, "w", "m");
        RuntimeImpl r = (RuntimeImpl) b.end().newInstance();
        // The timeout makes a hang fail the test: execute must return while w waits instead of
        // blocking on the merge.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> r.execute());
        assertEquals(FlowRuntime.State.Waiting, r.getState());
        // Signalling w's execution id resumes it, and m then runs once after both arrivals: 'A' +
        // 'M' gives "AM".
        r.signal(r.getExecutions("w").get(0).getId());
        assertEquals(D.asList("AM"), r.getOutput());
    }

    /** A failing script names its node; no transition to take; a failing async thread. */
    @Test
    void errorsEndTheRun() {
        FlowBuilder b = ints("x");
        b.node("a", "first").biz(new ScriptApplication("x = 1"));
        b.node("b", "second").biz(new ScriptApplication("x = x / 0"));
        t(b, "a", "b");
        // The division by zero is wrapped with the failing node's name, "second", and the
        // ArithmeticException kept as cause.
        NodeExecuteException e = assertThrows(NodeExecuteException.class, () -> b.end().newInstance().execute());
        assertTrue(e.getMessage().contains("second"), e.getMessage());
        assertInstanceOf(ArithmeticException.class, e.getCause());

        FlowBuilder b2 = ints("x");
        b2.node("a", "stuck");
        b2.node("b", "b");
        // The only way out of "stuck" has a condition that is always false, so the node has
        // nowhere to go.
        b2.transition("t", null, "a", "b", Transition.Type.NORMAL).setCondition(Condition.FALSE);
        NodeExecuteException e2 = assertThrows(NodeExecuteException.class, () -> b2.end().newInstance().execute());
        assertInstanceOf(NoNextTransitException.class, e2.getCause());
        assertTrue(e2.getMessage().contains("stuck"), e2.getMessage());

        FlowBuilder b3 = ints("x");
        // An async begin with no mappings and no thread cap; the failure inside the branch must
        // reach the caller.
        b3.node("a", "begin").asyncBegin(EX, NONE, NONE);
        b3.node("b", "fails").biz(app(x -> {
            throw new IllegalStateException("boom");
        }));
        b3.node("c", "join").asyncEnd();
        t(b3, "a", "b"); t(b3, "b", "c");
        // The thread's failure is reported by the async-end node "join", with the original
        // exception as the single suppressed one.
        AsyncThreadsFailedException e3 = assertThrows(AsyncThreadsFailedException.class, () -> b3.end().newInstance().execute());
        assertTrue(e3.getMessage().contains("join"), e3.getMessage());
        List<Throwable> suppressed = List.of(e3.getSuppressed());
        assertEquals(1, suppressed.size());
        assertTrue(suppressed.get(0).getMessage().contains("boom"), suppressed.get(0).toString());
    }
}
