/*
 * Runs each demo program's test0 with System.out swapped for an in-memory UTF-8 buffer, then
 * checks the captured text against expected prefixes, suffixes, regular expressions or exact
 * occurrence counts. run is the only place output is captured, and every test goes through it.
 * count and once check text by how often it appears rather than where, because branches on
 * parallel threads may print in any order. parallelFlowTest also reads the elapsed time the
 * program prints and checks that its sleeping branches overlapped.
 */
package kd.ai.gai.flow.flow.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.test.ParallelFlowTest;
import kd.ai.gai.flow.test.ParallelFlowTest2;
import kd.ai.gai.flow.test.parallel.AndSplitTest;
import kd.ai.gai.flow.test.parallel.AndSplitTest1226;
import kd.ai.gai.flow.test.parallel.AndSplitTest2;
import kd.ai.gai.flow.test.parallel.AndSplitTest3Parallel;
import kd.ai.gai.flow.test.parallel.AndSplitTest3ParallelSub;
import kd.ai.gai.flow.test.parallel.LoopFlowTest;
import kd.ai.gai.flow.test.parallel.LoopFlowTest2;
import kd.ai.gai.flow.test.parallel.SubFlowTest;
import kd.ai.gai.flow.test.parallel.SubFlowTestAndParallel;
import kd.ai.gai.flow.test.parallel.SubFlowTestAndParallelAndBlock;

/** Each of the 12 programs, run as its main does, prints what its flow should show. */
class FlowProgramsTest {

    /** What the program printed (its diagram or micro-programs first, then the nodes' output). */
    private static String run(Executable program) throws Throwable {
        // Keeps the real stream so it can be put back; the replacement stream flushes on every
        // println, so the buffer is complete when it is read.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            program.execute();
        } finally {
            // Restored in finally, so a program that throws still leaves System.out on the console
            // for later tests and for the assertion messages.
            System.setOut(out);
        }
        // Decoded with the same charset that encoded it, so the Chinese lines some programs print
        // compare correctly.
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Counts literal, non-overlapping occurrences: quote stops "." or "$" in the text acting as
     * regex, and the -1 limit keeps trailing empty pieces, so "ab|ab|" split on "ab" gives three
     * pieces and a count of 2, even when the text ends the output.
     */
    private static int count(String out, String text) {
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /** Each text is printed exactly once. */
    private static void once(String out, String... texts) {
        // The failure message carries the whole output, so a miscount can be read without
        // rerunning.
        for (String text : texts) assertEquals(1, count(out, text), text + " in " + out);
    }

    @Test
    void subFlowTest() throws Throwable {
        String out = run(() -> new SubFlowTest().test0());
        assertTrue(out.startsWith("flow id(BLOCK)\n"), out);
        assertTrue(out.endsWith("\nx = 3\n"), out);
    }

    @Test
    void subFlowTestAndParallel() throws Throwable {
        String out = run(() -> new SubFlowTestAndParallel().test0());
        // Only the text from the first async-start line on is matched, so the diagram printed
        // before it does not matter; the alternation accepts the two branch lines in either order
        // because their threads race.
        String tail = out.substring(out.indexOf("async start...\n"));
        assertTrue(tail.matches("async start...\n(B v = 3\nB1 v = 6|B1 v = 6\nB v = 3)\nx = [36]\nasync end\n"), tail);
    }

    @Test
    void subFlowTestAndParallelAndBlock() throws Throwable {
        String out = run(() -> new SubFlowTestAndParallelAndBlock().test0());
        once(out, "e =1\n", "e =2\n", "e =3\n", "e =4\n");
        // each branch hands back the list it doubled; D meets them once, then main prints the same
        String both = "list=[2, 4]\nlist1=[6, 8]\n";
        // The block must end the output and appear exactly twice: once when D meets the branches
        // and once when main prints it.
        assertTrue(out.endsWith(both + both) && count(out, both) == 2, out);
    }

    @Test
    void loopFlowTest() throws Throwable {
        String out = run(() -> new LoopFlowTest().test0());
        assertTrue(out.startsWith("$root(BLOCK):\n"), out);
        // The node trace has no line breaks, so three copies of this string in a row stand for
        // three passes through B, B1 and B2.
        String loop = "----> execute node: B----> execute node: B1----> execute node: B2";
        assertTrue(out.endsWith("==============block循环3次================\n----> execute node: A----> execute node: BI"
                + loop + loop + loop), out);
    }

    @Test
    void loopFlowTest2() {
        // The flow is refused with this exact message before any node runs, so no output is
        // captured.
        assertEquals("异步分支终点“next”不允许转移到“block”。",
                assertThrows(IscBizException.class, () -> new LoopFlowTest2().test0()).getMessage());
    }

    @Test
    void andSplitTest() throws Throwable {
        String out = run(() -> new AndSplitTest().test0());
        assertTrue(out.startsWith("flow test(test)\n"), out);
        once(out, "i am B.", "i am D.");
        // C must never run in this flow.
        assertEquals(0, count(out, "i am C."), out);
    }

    @Test
    void andSplitTest1226() throws Throwable {
        String out = run(() -> new AndSplitTest1226().test0());
        once(out, "v=1", "v=2", "v=3", "i am B.", "i am C.", "i am D.");
    }

    @Test
    void andSplitTest2() throws Throwable {
        once(run(() -> new AndSplitTest2().test0()), "i am B.", "i am B1.", "i am B2.", "i am C.", "v=4");
    }

    @Test
    void andSplitTest3Parallel() throws Throwable {
        String out = run(() -> new AndSplitTest3Parallel().test0());
        once(out, "i am B.", "i am B1.", "i am B2.", "i am C.", "i am D.", "i am BB.", "i am E.");
        // (?s) lets .* cross newlines; the output must end with E's line followed by digits and no
        // trailing newline.
        assertTrue(out.matches("(?s).*----> i am E\\.v=\\d+"), out);
    }

    @Test
    void andSplitTest3ParallelSub() throws Throwable {
        String out = run(() -> new AndSplitTest3ParallelSub().test0());
        once(out, "i am B.", "i am B1.", "i am B2.", "i am B3.", "i am C.", "i am D.", "i am BB.", "i am E.");
        assertTrue(out.matches("(?s).*----> i am E\\.v=\\d+"), out);
    }

    /** Branches 2..5 (1 s), 7..9 (1 s) and A (3 s) overlap: the run takes less than the sum of its sleeps. */
    @Test
    void parallelFlowTest() throws Throwable {
        String out = run(() -> new ParallelFlowTest().test0());
        assertTrue(out.startsWith("$root(异步分支测试):\n"), out);
        once(out, "ASYNC\n", "MAIN\n", "ASYNC2\n");
        // The number starts right after the four-character total-time marker and runs to the end
        // of the output, so trim leaves only digits.
        long total = Long.parseLong(out.substring(out.indexOf("总耗时=") + 4).trim());
        // At least 3000 ms because A alone sleeps 3 s; below 5000 ms, the sum of all three sleeps,
        // only if the branches ran at the same time.
        assertTrue(total >= 3000 && total < 1000 + 1000 + 3000, out);
    }

    @Test
    void parallelFlowTest2() throws Throwable {
        String out = run(() -> new ParallelFlowTest2().test0());
        // Only presence once each is checked; the order of async lines is not fixed.
        once(out, "ASYNC1111\n", "ASYNC2222\n", "MAIN\n", "7777\n", "ASYNC2\n", "总耗时=");
    }
}
