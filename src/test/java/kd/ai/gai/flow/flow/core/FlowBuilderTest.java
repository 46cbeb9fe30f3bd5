/*
 * Builds flows through FlowBuilder and checks the compiled FlowImpl: node nesting, the label
 * sequence of each node's command program, variable scoping, and the diagram and program dumps. It
 * also checks the messages raised for ill-formed async segments, multi-instance children, unknown
 * names and duplicate ids. Helpers add transitions named after their endpoints, create nodes from
 * single characters, and capture the message of a build that fails either while building or in
 * end().
 */
package kd.ai.gai.flow.flow.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.i.model.FlowImpl;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Condition;

class FlowBuilderTest {

    /**
     * One executor shared by every async node in these tests.
     */
    private static final TaskExecutor EX = TaskExecutor.INSTANCE.get();
    private static final String[] NONE = {};

    /**
     * The transition id is the two node ids joined, so "1" and "2" give "12".
     */
    private static void t(FlowBuilder b, String from, String to) {
        b.transition(from + to, null, from, to, Transition.Type.NORMAL);
    }

    /**
     * Lists a node's command labels in program order, each followed by a space, as the dump prints
     * them.
     */
    private static String labels(FlowImpl f, String node) {
        NodeImpl n = f.getNode(node);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.getCommandCount(); i++) {
            sb.append(n.getCommand(i).getLabel()).append(' ');
        }
        return sb.toString();
    }

    /** ParallelFlowTest's flow: an async segment 2..5 with a smart merge, A async on itself, 6 an and-merge. */
    @Test
    void buildsParallelFlow() {
        FlowBuilder b = FC.getFactory().newInstance("1", "parallel");
        b.variable("a", "a", "a", DataTypes.STRING);
        b.variable("c", "c", "c", DataTypes.STRING);
        b.node("1", "start").andSplit();
        NodeBuilder begin = b.node("2", "2");
        // Variable "a" goes into the segment and "c" comes out of it.
        begin.asyncBegin(EX, new String[] {"a"}, new String[] {"c"});
        begin.multiChoice();
        b.node("3", "3").biz(Application.NOP);
        NodeBuilder end = b.node("5", "5");
        end.asyncEnd();
        end.smartMerge();
        b.node("6", "end").andMerge();
        NodeBuilder n = b.node("A", "A").biz(Application.NOP);
        n.asyncBegin(EX, NONE, NONE);
        n.asyncEnd();
        t(b, "1", "2"); t(b, "2", "3"); t(b, "3", "5"); t(b, "2", "5"); t(b, "5", "6"); t(b, "1", "A"); t(b, "A", "6");
        FlowImpl f = (FlowImpl) b.end();

        // Node 2 sits directly under the root.
        assertSame(f.getRoot(), f.getNode("2").getParent());
        String tail = "5000001 15000000 20000000 21000000 26000000 ";
        // Only a prefix of each label list is asserted, so commands after it may vary.
        assertTrue(labels(f, "2").startsWith("99 3999999 4000000 " + tail), labels(f, "2"));
        assertTrue(labels(f, "5").startsWith("99 1000000 5000001 15000000 19500000 20000000 21000000 26000000 26000001 "), labels(f, "5"));
        assertTrue(labels(f, "A").startsWith("99 3999999 4000000 5000000 5000001 15000000 19500000 20000000 "), labels(f, "A"));
        // Command 0 of the and-merge node is AndMerge; on node 5 the smart merge comes after one
        // other command.
        assertEquals("AndMerge", f.getNode("6").getCommand(0).toString());
        assertEquals("SmartMerge", f.getNode("5").getCommand(1).toString());
        assertTrue(labels(f, "6").startsWith("1000000 5000001 15000000 21000000 "), labels(f, "6"));
    }

    /** Groups, children, a sub-flow call and children over a list, as LoopFlowTest and the SubFlow programs build them. */
    @Test
    void buildsGroupsChildrenCallsAndMultiInstance() {
        FlowBuilder b = FC.getFactory().newInstance("id", "BLOCK");
        b.variable("v0", "list", "list", DataTypes.listType(DataTypes.INTEGER));
        b.addInput("list");
        NodeBuilder block = b.node("B", "block");
        // Iterates over "list" and binds each element to "e"; "list" is also an output.
        block.childrenMultiInstance("list", "e", NONE, new String[] {"list"});
        block.node("B1", "B1").biz(Application.NOP);
        // The sub-flow factory returns null, because the test checks only the built structure.
        b.node("C", "call").call(p -> null, new String[] {"list"}, new String[] {"list"});
        b.node("D", "outside");
        GroupBuilder g = b.group("G", "group");
        g.variable("v1", "i", "i", DataTypes.INTEGER);
        // Membership makes group variable i visible from C.
        g.addMember("C");
        FlowImpl f = (FlowImpl) b.end();

        NodeImpl b1 = f.getNode("B1");
        assertSame(f.getNode("B"), b1.getParent());
        // The element variable takes the list's element type, INTEGER.
        assertEquals(DataTypes.INTEGER, b1.retrieveVariable("e").getType());
        // Each multi-instance node gets a $count variable whose id carries the suffix "@B".
        assertEquals("$count@B", b1.retrieveVariable("$count").getId());
        // seekCommand locates the command at label 10000000: StartSubNodes4MultiInst here,
        // StartSubFlow on the call node, and StartSubNodes on the root.
        assertEquals("StartSubNodes4MultiInst", f.getNode("B").getCommand(f.getNode("B").seekCommand(10000000)).toString());
        assertEquals("StartSubFlow", f.getNode("C").getCommand(f.getNode("C").seekCommand(10000000)).toString());
        assertNotNull(f.getNode("C").findVariable("i"));
        // D is not a group member, so i is out of its reach.
        assertEquals(null, f.getNode("D").findVariable("i"));
        assertEquals("StartSubNodes", f.getRoot().getCommand(f.getRoot().seekCommand(10000000)).toString());
        // Only "list" was added as input.
        assertEquals(1, f.getInputVariables().size());
    }

    @Test
    void dumpsDiagramAndMicroPrograms() {
        FlowBuilder b = FC.getFactory().newInstance("test", "test");
        b.node("a", "A").andSplit();
        b.node("b", "B").biz(Application.NOP);
        b.node("c", "C");
        // A FALSE condition shows up in the dump as "if FALSE".
        b.transition("t1", "t", "a", "b", Transition.Type.NORMAL).setCondition(Condition.FALSE);
        b.transition("t2", "t", "a", "c", Transition.Type.NORMAL);
        Flow f = b.end();
        assertEquals("flow test(test)\n"
                + "  a(A): split=AND, merge=NONE, patterns=[]\n"
                + "    t1 -> b if FALSE\n"
                + "    t2 -> c\n"
                + "  b(B): split=DEFAULT, merge=NONE, patterns=[BIZ]\n"
                + "  c(C): split=DEFAULT, merge=NONE, patterns=[]\n", f.dumpDiagram());
        String programs = f.dumpMicroPrograms();
        // A BIZ node's program puts its application, shown as {NOP}, at label 5000000, ahead of
        // app-done.
        assertTrue(programs.contains("b(B):\n   5000000 {NOP}\n   5000001 app-done\n  15000000 biz-ignored\n"
                + "  21000000 end\n  26000000 failed\n  26000002 transfer-error\n  27000002 suspend\n"
                + "  30000000 Pause\n  33000000 recover\n  34000000 leap-over\n  34000001 terminate\n  34000003 to-end\n"), programs);
        assertTrue(programs.contains("a(A):\n   5000001 app-done\n  15000000 biz-ignored\n  20000000 AndSplit\n"), programs);
        // The root is dumped first, under the name $root.
        assertTrue(programs.startsWith("$root(test):\n   5000001 app-done\n  10000000 StartSubNodes\n  10000001 wait-children\n"), programs);
    }

    /**
     * Starts every case from flow "f" holding variable x. Building and end() both run inside
     * assertThrows, so a refusal at either point is caught and its message returned.
     */
    private static String refusal(Consumer<FlowBuilder> build) {
        FlowBuilder b = FC.getFactory().newInstance("f", "f");
        b.variable("x", "x", "x", DataTypes.INTEGER);
        return assertThrows(RuntimeException.class, () -> {
            build.accept(b);
            b.end();
        }).getMessage();
    }

    /**
     * Each character becomes a node with that id and label; begins get asyncBegin, and ends get
     * asyncEnd.
     */
    private static void nodes(FlowBuilder b, String begins, String ends, String others) {
        for (char c : begins.toCharArray()) b.node("" + c, "" + c).asyncBegin(EX, NONE, NONE);
        for (char c : ends.toCharArray()) b.node("" + c, "" + c).asyncEnd();
        for (char c : others.toCharArray()) b.node("" + c, "" + c);
    }

    @Test
    void refusesBadAsyncSegments() {
        // Node m never reaches an end node.
        assertEquals("没有定义异步分支终点，或从异步分支起点“a”无法到达标记的异步分支终点。",
                refusal(b -> { nodes(b, "a", "", "m"); t(b, "a", "m"); }));
        // Two end nodes are reachable from one begin.
        assertEquals("找到多个异步分支结束节点“b”与“c”。",
                refusal(b -> { nodes(b, "a", "bc", ""); t(b, "a", "b"); t(b, "a", "c"); }));
        // Two begins share one end.
        assertEquals("找到多个异步分支开始节点“a”与“b”。",
                refusal(b -> { nodes(b, "ab", "e", ""); t(b, "a", "e"); t(b, "b", "e"); }));
        // Node o lies outside the segment but leads into m, so the segment is not closed.
        assertEquals("从异步分支起点“a”到终点“e”的路径不是封闭的。",
                refusal(b -> { nodes(b, "a", "e", "mo"); t(b, "a", "m"); t(b, "m", "e"); t(b, "o", "m"); }));
        // A node inside the segment may not lead back to its begin.
        assertEquals("异步分支节点“m”不允许转移到“a”。",
                refusal(b -> { nodes(b, "a", "e", "m"); t(b, "a", "m"); t(b, "m", "e"); t(b, "m", "a"); }));
        // LoopFlowTest2: the end node "next" leads back to "block" inside its own segment
        assertEquals("异步分支终点“next”不允许转移到“block”。", refusal(b -> {
            b.node("BS", "init").asyncBegin(EX, NONE, NONE);
            b.node("B", "block");
            b.node("BN", "next").asyncEnd();
            t(b, "BS", "B"); t(b, "B", "BN"); t(b, "BN", "B");
        }));
    }

    @Test
    void refusesBadMultiInstanceAndNames() {
        assertEquals("节点（B）的主变量（x）类型不是多值变量！", refusal(b -> {
            NodeBuilder n = b.node("B", "B");
            // x is an INTEGER, not a list.
            n.childrenMultiInstance("x", "e", NONE, NONE);
            n.node("B1", "B1");
        }));
        // A multi-instance node needs children.
        assertEquals("节点(B)没有子节点！", refusal(b -> b.node("B", "B").childrenMultiInstance("x", "e", NONE, NONE)));
        assertEquals("“f”中没有变量“y”。", refusal(b -> b.addInput("y")));
        assertEquals("“a”中没有变量“y”。", refusal(b -> {
            // The unknown input is reported against node a.
            b.node("a", "a").asyncBegin(EX, new String[] {"y"}, NONE);
            nodes(b, "", "e", "");
            t(b, "a", "e");
        }));
        assertEquals("流程“f”中没有节点“z”。", refusal(b -> { b.node("a", "a"); t(b, "a", "z"); }));
        // The variable "x" already holds that id, so ids must be unique across both variables and
        // nodes.
        assertEquals("流程“f”中的id“x”重复。", refusal(b -> b.node("x", "x")));
        // Setting the same pattern twice counts as a conflict.
        assertEquals("节点“a”的模式“BIZ”与“BIZ”冲突。", refusal(b -> b.node("a", "a").biz(Application.NOP).biz(Application.NOP)));
    }
}
