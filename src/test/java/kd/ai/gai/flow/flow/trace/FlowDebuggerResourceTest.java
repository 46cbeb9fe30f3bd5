/*
 * Checks that FlowDebuggerResource lays a three-node flow and its script out as numbered text
 * lines, and that breakpoints set by line reach both flow nodes and the ScriptApplication's
 * program. build must run before any flow executes, because probe reads res to report its own
 * breakpoint state. probe then asks res to stop on the runtime's next execution, so one breakpoint
 * carries on from B to C.
 */
package kd.ai.gai.flow.flow.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.parser.Program;

/** A andSplit to B and C; each node's app is line 2 of its block, B's on line 30, C's on 43. */
class FlowDebuggerResourceTest {

    private final ScriptApplication script = new ScriptApplication("v = 1;\n\nv++;\nv++;\nv++");
    /**
     * Entries are node id, breakpoint flag and line run together, e.g. "btrue30".
     */
    private final List<String> seen = new ArrayList<>();
    private FlowDebuggerResource res;
    private Flow flow;

    /** B and C note whether they stand on a breakpoint and its line, then ask for one on the next execution. */
    private final Application probe = new Application() {
        @Override
        public void compile(VariableScope fv) {
        }

        @Override
        public void invoke(Execution e) {
            seen.add(e.getDefine().getId() + res.hasBreakpoint(e) + res.getLine(e));
            // Requests a stop on whatever execution the runtime takes next.
            res.attachBreakpoint(e.getRuntime());
        }
    };

    private FlowDebuggerResource build() {
        FlowBuilder b = FC.getFactory().newInstance("f", "F");
        b.variable("v", "v", "v", DataTypes.INTEGER);
        b.node("a", "A").biz(script).andSplit();
        b.node("b", "B").biz(probe);
        b.node("c", "C").biz(probe);
        b.transition("ab", null, "a", "b", Transition.Type.NORMAL);
        b.transition("ac", null, "a", "c", Transition.Type.NORMAL);
        flow = b.end();
        // res is assigned here because probe reads it during the run.
        return res = new FlowDebuggerResource(flow, new MicroProgramLineCollector());
    }

    /** Lines, breakpoints on command lines only, and a script node's line reaching its script. */
    @Test
    void linesAndBreakpoints() throws Exception {
        build();
        // 55 lines: the flow, each node with its micro-program, and a closing "// " line.
        assertEquals(55, res.getLineCount());
        assertEquals("$root(F):", res.getLine(1));
        assertEquals("  b(B):", res.getLine(29));
        assertTrue(res.getLine(16).startsWith("    5000000 v = 1;"));
        assertTrue(res.getLine(55).startsWith("// "));
        // A node heading line takes no breakpoint.
        assertFalse(res.attachBreakpoint(29));
        assertFalse(res.attachBreakpoint(31)); // app-done is no breakpoint command
        assertTrue(res.attachBreakpoint(30));
        assertTrue(res.attachBreakpoint(16));
        Field f = ScriptApplication.class.getDeclaredField("script");
        f.setAccessible(true);
        Program p = ((Script) f.get(script)).getProgram();
        assertEquals(Set.of(1, 3, 4), p.collectBreakpoints());
        assertEquals(Set.of(16, 30), res.collectBreakpoints());
        res.detachBreakpoint(16);
        assertEquals(Set.of(30), res.collectBreakpoints());
        // Detaching the resource line also clears the breakpoints it set in the script.
        assertTrue(p.collectBreakpoints().isEmpty());
    }

    /** During a run B stands on its breakpoint; attachBreakpoint(runtime) stops C, queued next. */
    @Test
    void breakpointsDuringRun() {
        build();
        flow.newInstance().execute();
        assertEquals("bfalse0", seen.remove(0)); // no breakpoint attached yet: line 0
        seen.clear();
        build().attachBreakpoint(30);
        FlowRuntime r = flow.newInstance();
        r.execute();
        assertEquals(FlowRuntime.State.Closed, r.getState());
        assertEquals(List.of("btrue30", "ctrue43"), seen);
        // after C nothing is queued: the next execution is the root, its first breakpoint command line 3
        assertEquals(Set.of(3, 30, 43), res.collectBreakpoints());
    }
}
