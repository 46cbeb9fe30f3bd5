/*
 * Builds a two-level split. andSplit node a leads to b and c, and b, which also runs a script
 * incrementing v, is itself an andSplit leading to b1 and b2. Nodes b, b1, b2 and c each increment
 * and print v, and no merge node joins the leaves. The built Flow's diagram is printed before a
 * runtime executes it.
 */
package kd.ai.gai.flow.test.parallel;

import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.bos.dataentity.resource.ResManager;

public class AndSplitTest2 {
	public static void main(String[] args) throws Exception {
		AndSplitTest2 t = new AndSplitTest2();
		t.test0();
	}
	public void test0() throws Exception {
		FlowBuilder builder = FC.getFactory().newInstance("test","test");
		builder.variable("v", "v", "v", DataTypes.INTEGER);

		NodeBuilder nodeA = builder.node("a", "A");
		nodeA.andSplit(); // 自动触发
		
		NodeBuilder nodeB = builder.node("b", "B");
		nodeB.biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am B.v=' + v);", "AndSplitTest2_0", "ai-gai-flow", new Object[0]))); // 通过脚本app来实现逻辑,便于调试
		// Setting andSplit on b as well as on a nests one split inside another; b's own script is
		// attached to the same node as the split.
		nodeB.andSplit(); // 自动触发
		
		builder.node("b1", "B1").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am B1.v=' + v);", "AndSplitTest2_1", "ai-gai-flow", new Object[0])));
		builder.node("b2", "B2").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am B2.v=' + v);", "AndSplitTest2_2", "ai-gai-flow", new Object[0])));
		
		builder.node("c", "C").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am C.v=' + v);", "AndSplitTest2_3", "ai-gai-flow", new Object[0])));

		// Each transition names its endpoints by the node ids given above: t2 and t3 out of b form
		// the inner split, and t1 and t4 out of a form the outer one.
		builder.transition("t1", "t", "a","b", Transition.Type.NORMAL); // a-->b
		builder.transition("t2", "t", "b","b1", Transition.Type.NORMAL); // b-->b1
		builder.transition("t3", "t", "b","b2", Transition.Type.NORMAL); // b-->b2
		builder.transition("t4", "t", "a","c", Transition.Type.NORMAL); // a-->c


		Flow flow = builder.end();
		// The diagram is printed from the built Flow before any runtime exists, so it shows
		// structure only.
		System.out.println(flow.dumpDiagram());
		FlowRuntime flowRuntime = flow.newInstance();
		flowRuntime.execute();
	}
}
