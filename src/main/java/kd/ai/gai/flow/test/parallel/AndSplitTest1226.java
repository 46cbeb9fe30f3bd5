/*
 * Builds a flow whose first node a, set to multiChoice, has unconditional transitions to b, c and
 * d. The scripts of b, c and d each increment the shared variable v and print it, and no node
 * joins the three branches afterwards. The diagram is printed, then a fresh runtime executes with
 * no initial value given for v.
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

/**
 * 并行节点后面一下子来了3个同步节点，说明需要开启三个线程
 * 引擎并不需要对流程上的依赖做任何假设
 */
public class AndSplitTest1226 {
	public static void main(String[] args) throws Exception {
		AndSplitTest1226 t = new AndSplitTest1226();
		t.test0();
	}
	public void test0() throws Exception {
		FlowBuilder builder = FC.getFactory().newInstance("test","test");
		builder.variable("v", "v", "v", DataTypes.INTEGER);

		NodeBuilder nodeA = builder.node("a", "A");
		// Unlike AndSplitTest, node a here is multiChoice with no andSplit node in front of it.
		nodeA.multiChoice();

		builder.node("b", "B").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am B.v=' + v);", "AndSplitTest1226_0", "ai-gai-flow", new Object[0])));
		builder.node("c", "C").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am C.v=' + v);","AndSplitTest1226_1", "ai-gai-flow", new Object[0])));
		builder.node("d", "D").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am D.v=' + v);","AndSplitTest1226_2", "ai-gai-flow", new Object[0])));

		// All three transitions leave a with no condition, so none of b, c or d is filtered out by
		// a transition condition.
		builder.transition("t1", "t", "a","b", Transition.Type.NORMAL); // a-->b
		builder.transition("t2", "t", "a","c", Transition.Type.NORMAL); // a-->c
		builder.transition("t3", "t", "a","d", Transition.Type.NORMAL); // a-->d


		Flow flow = builder.end();
		System.out.println(flow.dumpDiagram());
		FlowRuntime flowRuntime = flow.newInstance();
		flowRuntime.execute();
	}
}
