/*
 * Builds and runs a demo flow with no asyncBegin or asyncEnd anywhere. Start node 1 is an andSplit
 * with four outgoing paths: a branch from 2 through 3 and 4 to 5, a chain 7, 8, 9, a single node
 * 77 and a single node A. All four end at node 6, which uses andMerge. After fb.end(), a and b are
 * set on the runtime, the micro-program dump is printed, and execute is timed in milliseconds.
 */
package kd.ai.gai.flow.test;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.bos.dataentity.resource.ResManager;

public class ParallelFlowTest2 {
	
	public static void main(String[] args) throws Exception {
		ParallelFlowTest2 t = new ParallelFlowTest2();
		t.test0();
	}

	public void test0() throws Exception {

		// Flow id "1" with a localized display name; node 4's script reads a and b and assigns c.
		FlowBuilder fb = FC.getFactory().newInstance("1", ResManager.loadKDString("异步分支测试", "ParallelFlowTest2_15159119", "ai-gai-flow", new Object[0]));
		fb.variable("a", "a", "a", DataTypes.STRING);
		fb.variable("b", "b", "b", DataTypes.STRING);
		fb.variable("c", "c", "c", DataTypes.STRING);



		// 1 开始
		fb.node("1", "start").andSplit(); // AndSplit
		// 2 初始步骤
		fb.node("2", "2");

		// 3 中间步骤
		fb.node("3", "3").biz(new ScriptApplication(
				ResManager.loadKDString("println('ASYNC1111');Sleep(1秒);", "ParallelFlowTest2_15159125",
						"ai-gai-flow", new Object[0])));

		// 4 中间步骤
		fb.node("4", "4").biz(new ScriptApplication(
				"c = a + b;println('ASYNC2222');"));
		// 5 结束步骤
		fb.node("5", "5");

		// Node 2 is given no split mode and node 5 no merge mode before these four transitions
		// attach two branches between them.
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
				.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);", "ParallelFlowTest2_15159126",
						"ai-gai-flow", new Object[0])));

		// 9 8的下一个结点
		fb.node("9", "9").biz(new ScriptApplication("println('MAIN');"));

		// 77 主流程的依赖路径3
		fb.node("77", "77").biz(new ScriptApplication(
				ResManager.loadKDString("Sleep(1秒);println('7777');", "ParallelFlowTest2_15159127",
						"ai-gai-flow", new Object[0])));

		// A 通知节点
		NodeBuilder n2 = fb.node("A", "A");
		n2.biz(new ScriptApplication(ResManager.loadKDString("Sleep(3秒);println('ASYNC2');", "ParallelFlowTest2_15159128", "ai-gai-flow", new Object[0])));
		fb.transition("12", "12", "1", "2", Transition.Type.NORMAL);
		fb.transition("17", "17", "1", "7", Transition.Type.NORMAL);
		// Transition 177 adds a fourth parallel path from node 1, to node 77, which goes straight
		// to node 6 through transition 776.
		fb.transition("177", "177", "1", "77", Transition.Type.NORMAL);
		fb.transition("1A", "1A", "1", "A", Transition.Type.NORMAL);

		// 7的transition
		fb.transition("78", "78", "7", "8", Transition.Type.NORMAL);
		fb.transition("89", "89", "8", "9", Transition.Type.NORMAL);

		// 5和9需要都处于P状体才能到最后的结束步骤
		fb.transition("56", "56", "5", "6", Transition.Type.NORMAL); // 这里表示分支部分的依赖关系
		fb.transition("96", "96", "9", "6", Transition.Type.NORMAL); // 这里表示主流程的依赖关系

		// Node 6 has four incoming transitions, 56, 96, 776 and A6, all feeding its andMerge.
		fb.transition("776", "776", "77", "6", Transition.Type.NORMAL); // 这里表示主流程的依赖关系
		fb.transition("A6", "A6", "A", "6", Transition.Type.NORMAL); // 这里表示通知节点的依赖关系

		// This call comes after every node and transition is declared; the runtime is created from
		// the resulting Flow.
		Flow flow = fb.end();
		FlowRuntime fr = flow.newInstance();
		// 设置初始值
		fr.set("a", 1);
		// Seed values are set on this runtime instance before execute; set is given integers
		// although the variables were declared STRING.
		fr.set("b", 2);

		System.out.println(flow.dumpMicroPrograms());
		// Timing starts after the dump is printed, so the total printed below covers only execute.
		long t1 = System.currentTimeMillis();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		System.out.println("start:" + dateFormat.format(new Date()) + "\n");
		fr.execute();
		System.out.println(ResManager.loadKDString("总耗时=", "ParallelFlowTest2_15159124", "ai-gai-flow", new Object[0])
				+ (System.currentTimeMillis() - t1));
	}
}
