/*
 * Checks that InlineScriptDebuggerAction sets breakpoints on a compiled script's program and
 * clears them again, and that those breakpoints do not stop a plain eval.
 */
package kd.ai.gai.flow.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.parser.Program;

class InlineScriptDebuggerActionTest {

    /** Breakpoints on the first three lines holding a statement; detach removes them all. */
    @Test
    void attachThreeThenDetachAll() {
        Script script = Script.compile("// c\na = 1;\n\nb = 2;\nc = 3; d = 4;\ne = 5");
        Program p = script.getProgram();
        assertEquals(6, p.getLineCount());
        assertEquals("c = 3; d = 4;", p.getLine(5));
        // Lines without a statement refuse a breakpoint and return false.
        assertFalse(p.attachBreakpoint(1));
        assertFalse(p.attachBreakpoint(3));
        DebuggerAction action = new InlineScriptDebuggerAction(p);
        action.onAttachBreakpoint();
        assertEquals(Set.of(2, 4, 5), p.collectBreakpoints());
        // the default coordinator is off: a run over breakpoint lines goes on to the end
        assertEquals(5, script.eval(new HashMap<String, Object>()));
        action.onDetachBreakpoint();
        assertTrue(p.collectBreakpoints().isEmpty());
    }
}
