/*
 * Builds and runs a demo flow in which start node 1 fans out to three paths that all rejoin at end
 * node 6. Nodes 2 to 5 form a diamond bracketed by asyncBegin and asyncEnd, nodes 7, 8 and 9 are a
 * plain chain, and node A is a single node that is both async begin and async end. Nodes are
 * declared first and wired by transitions afterwards, and fb.end() comes after all of them because
 * the Flow it returns is what creates the runtime. Variables a and b are seeded on the runtime
 * before execute, and the elapsed milliseconds are printed once execute returns.
 */
package kd.ai.gai.flow.test;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.bos.dataentity.resource.ResManager;

public class ParallelFlowTest {
	
	/**
	 * Entry point so the demo can run without a test framework; any exception from building or
	 * executing the flow propagates out of main.
	 */
	public static void main(String[] args) throws Exception {
		ParallelFlowTest t = new ParallelFlowTest();
		t.test0();
	}

	public void test0() throws Exception {

		// Flow id "1" with a localized display name; the three variables declared below are the
		// names node 4's script reads and writes.
		FlowBuilder fb = FC.getFactory().newInstance("1",
				ResManager.loadKDString("异步分支测试", "ParallelFlowTest_15159114", "ai-gai-flow", new Object[0]));
		fb.variable("a", "a", "a", DataTypes.STRING);
		fb.variable("b", "b", "b", DataTypes.STRING);
		fb.variable("c", "c", "c", DataTypes.STRING);

		// 1 开始
		fb.node("1", "start").andSplit(); // AndSplit
		// 2 异步开始，非阻塞
		NodeBuilder begin = fb.node("2", "2");
		// The first name array lists a and b, which node 4's script reads, and the second lists c,
		// which it assigns; the executor comes from the shared TaskExecutor instance.
		begin.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] { "a", "b" }, new String[] { "c" });
		// multiChoice is the split mode for node 2, whose outgoing transitions 23 and 24 lead to
		// nodes 3 and 4.
		begin.multiChoice();
		// 3 异步内-初始步骤
		fb.node("3", "3").biz(new ScriptApplication(
				ResManager.loadKDString("Sleep(1秒);", "ParallelFlowTest_15159119", "ai-gai-flow", new Object[0])));

		// 4 异步内-中间步骤
		fb.node("4", "4").biz(new ScriptApplication("c = a + b;println('ASYNC');"));

		// 5 异步内-结束步骤
		NodeBuilder end = fb.node("5", "5");
		end.asyncEnd();
		// Node 5 closes the async block opened at node 2 and is where paths 3 to 5 and 4 to 5
		// meet; smartMerge is its join mode, unlike the andMerge on node 6.
		end.smartMerge();

		// Transition ids are the source and target node ids joined, so "23" runs from node 2 to
		// node 3.
		fb.transition("23", "23", "2", "3", Transition.Type.NORMAL);
		fb.transition("24", "24", "2", "4", Transition.Type.NORMAL);
		fb.transition("35", "35", "3", "5", Transition.Type.NORMAL);
		fb.transition("45", "45", "4", "5", Transition.Type.NORMAL);

		// 6 结束
		fb.node("6", "end").andMerge();

		// 7 主流程的依赖路径2
		fb.node("7", "7");

		// 8 7的下一个节点
		fb.node("8", "8")
				.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);", "ParallelFlowTest_15159119",
						"ai-gai-flow", new Object[0])));

		// 9 8的下一个结点
		fb.node("9", "9").biz(new ScriptApplication("println('MAIN');"));

		// A 通知节点
		NodeBuilder n2 = fb.node("A", "A");
		n2.biz(new ScriptApplication(ResManager.loadKDString("Sleep(3秒);println('ASYNC2');", "ParallelFlowTest_15159120",
				"ai-gai-flow", new Object[0])));
		// Node A passes empty name arrays, matching a script that uses none of a, b or c.
		n2.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {}, new String[] {});
		// Calling asyncBegin and asyncEnd on the same node makes A a one-node async block.
		n2.asyncEnd();// 结束步骤
		// Node 1 is the andSplit, so these three transitions out of it, to 2, 7 and A, are the
		// parallel paths that node 6 later joins.
		fb.transition("12", "12", "1", "2", Transition.Type.NORMAL);
		fb.transition("17", "17", "1", "7", Transition.Type.NORMAL);
		fb.transition("1A", "1A", "1", "A", Transition.Type.NORMAL);

		// 7的transition
		fb.transition("78", "78", "7", "8", Transition.Type.NORMAL);
		fb.transition("89", "89", "8", "9", Transition.Type.NORMAL);

		// 5和9需要都处于P状体才能到最后的结束步骤
		fb.transition("56", "56", "5", "6", Transition.Type.NORMAL); // 这里表示异步部分需要处理
		fb.transition("96", "96", "9", "6", Transition.Type.NORMAL); // 这里表示主流程的依赖关系

		fb.transition("A6", "A6", "A", "6", Transition.Type.NORMAL); // 这里表示通知节点的依赖关系

		// This call follows every node and transition call; runtime instances are created from the
		// built Flow, not from the builder.
		Flow flow = fb.end();
		FlowRuntime fr = flow.newInstance();
		// 设置初始值
		fr.set("a", 1);
		// a and b are set after newInstance and before execute, so these values belong to this
		// runtime; set is given integers here although the variables were declared STRING.
		fr.set("b", 2);

		System.out.println(flow.dumpMicroPrograms());
		// Timing starts after the program dump, so only execute is measured; the printed total is
		// a millisecond difference of currentTimeMillis.
		long t1 = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		System.out.println("start:" + dateFormat.format(new Date()) + "\n");
		fr.execute();
		System.out.println(ResManager.loadKDString("总耗时=", "ParallelFlowTest_15159118", "ai-gai-flow", new Object[0])
				+ (System.currentTimeMillis() - t1));
	}
}
