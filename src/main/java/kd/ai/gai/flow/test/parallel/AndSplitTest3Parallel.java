/*
 * Builds a flow that mixes splits, async blocks and two kinds of merge around one shared variable
 * v. andSplit node a fans out to b, c and bb. b opens an async block whose two branches b1 and b2
 * join at d, which closes the block with smartMerge. bb is a one-node async block, and e waits
 * with andMerge for d, c and bb. Every node except a increments v in its script. The diagram is
 * printed, then a runtime is created and executed.
 */
package kd.ai.gai.flow.test.parallel;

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

public class AndSplitTest3Parallel {
	public static void main(String[] args) throws Exception {
		AndSplitTest3Parallel t = new AndSplitTest3Parallel();
		t.test0();
	}
	public void test0() throws Exception {
		FlowBuilder builder = FC.getFactory().newInstance("test","test");
		builder.variable("v", "v", "v", DataTypes.INTEGER);

		builder.node("a", "A").andSplit(); // 自动触发
		
		NodeBuilder nodeB = builder.node("b", "B");
		nodeB.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am B.v=' + v);", "AndSplitTest3Parallel_0", "ai-gai-flow", new Object[0]))); // 通过脚本app来实现逻辑,便于调试
		// b's asyncBegin names v in both arrays, and v is both read and assigned by the b1 and b2
		// scripts inside the block; the executor comes from the shared TaskExecutor instance.
		nodeB.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {"v"},new String[] {"v"});

		NodeBuilder nodeB1 = builder.node("b1", "B1");
		// b1 and b2 run v++ before Sleep, the reverse of the order in the other nodes' scripts.
		nodeB1.biz(new ScriptApplication(ResManager.loadKDString("v++;Sleep(1秒);print('----> i am B1.v=' + v);", "AndSplitTest3Parallel_1", "ai-gai-flow", new Object[0])));
		
		builder.node("b2", "B2").biz(new ScriptApplication(ResManager.loadKDString("v++;Sleep(1秒);print('----> i am B2.v=' + v);", "AndSplitTest3Parallel_2", "ai-gai-flow", new Object[0])));
		builder.node("c", "C").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am C.v=' + v);", "AndSplitTest3Parallel_3", "ai-gai-flow", new Object[0])));
		
		NodeBuilder nodeD = builder.node("d", "D");
		nodeD.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am D.v=' + v);", "AndSplitTest3Parallel_4", "ai-gai-flow", new Object[0])));
		// d closes the async block opened at b; both b1 to d and b2 to d reach it, and smartMerge
		// is the join mode for those two arrivals.
		nodeD.asyncEnd();
		nodeD.smartMerge();// 任一个（异步）条件到达都执行（Or）

		NodeBuilder nodeBB = builder.node("bb", "BB");
		nodeBB.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am BB.v=' + v);", "AndSplitTest3Parallel_5", "ai-gai-flow", new Object[0]))); // 通过脚本app来实现逻辑,便于调试
		// bb passes empty name arrays, so v is not named for this async block even though bb's
		// script increments v.
		nodeBB.asyncBegin(TaskExecutor.INSTANCE.get(), new String[] {},new String[] {});
		nodeBB.asyncEnd();

		NodeBuilder nodeE = builder.node("e", "E");
		nodeE.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am E.v=' + v);", "AndSplitTest3Parallel_6", "ai-gai-flow", new Object[0])));
		// e has three incoming transitions, t7 from d, t8 from c and t10 from bb, and andMerge is
		// its join mode over all of them.
		nodeE.andMerge();// 等待所有的条件到达都执行（And）



		builder.transition("t1", "t", "a","b", Transition.Type.NORMAL); // a-->b
		builder.transition("t2", "t", "b","b1", Transition.Type.NORMAL); // b-->b1
		builder.transition("t3", "t", "b","b2", Transition.Type.NORMAL); // b-->b2
		builder.transition("t4", "t", "a","c", Transition.Type.NORMAL); // a-->c
		builder.transition("t5", "t", "b1","d", Transition.Type.NORMAL); // b1 --> d
		builder.transition("t6", "t", "b2","d", Transition.Type.NORMAL); // b2 --> d
		builder.transition("t7", "t", "d","e", Transition.Type.NORMAL); // d --> e
		builder.transition("t8", "t", "c","e", Transition.Type.NORMAL); // c --> e
		// t9 and t10 are declared last but add a third path out of a, through bb to e.
		builder.transition("t9", "t", "a","bb", Transition.Type.NORMAL); // a-->bb
		builder.transition("t10", "t", "bb","e", Transition.Type.NORMAL); // bb --> e

		Flow flow = builder.end();
		// The diagram is printed before the runtime is created and executed, so it reflects only
		// the built structure.
		System.out.println(flow.dumpDiagram());
		FlowRuntime flowRuntime = flow.newInstance();
		flowRuntime.execute();
	}
}
