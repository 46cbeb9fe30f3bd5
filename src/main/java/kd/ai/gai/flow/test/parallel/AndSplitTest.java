/*
 * Builds a flow where andSplit node a leads only to multiChoice node a1. a1 has three outgoing
 * transitions to b, c and d, and the one to c carries Condition.FALSE; the scripts of b, c and d
 * each increment v and print it. The diagram is printed, then a runtime is created and executed
 * with no initial value set for v.
 */
package kd.ai.gai.flow.test.parallel;

import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.flow.core.FC;
import kd.ai.gai.flow.flow.core.Flow;
import kd.ai.gai.flow.flow.core.FlowBuilder;
import kd.ai.gai.flow.flow.core.FlowRuntime;
import kd.ai.gai.flow.flow.core.NodeBuilder;
import kd.ai.gai.flow.flow.core.Transition;
import kd.ai.gai.flow.flow.core.plugin.Condition;
import kd.ai.gai.flow.flow.core.plugin.ext.ScriptApplication;
import kd.bos.dataentity.resource.ResManager;

public class AndSplitTest {
	public static void main(String[] args) throws Exception {
		AndSplitTest t = new AndSplitTest();
		t.test0();
	}
	public void test0() throws Exception {
		FlowBuilder builder = FC.getFactory().newInstance("test","test");
		builder.variable("v", "v", "v", DataTypes.INTEGER);
		
		NodeBuilder nodeA = builder.node("a", "A");
		nodeA.andSplit();
		
		NodeBuilder nodeA1 = builder.node("a1", "A1");
		nodeA1.multiChoice();
		
		builder.node("b", "B").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am B.v=' + v);", "AndSplitTest_0", "ai-gai-flow", new Object[0])));
		builder.node("c", "C").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am C.v=' + v);","AndSplitTest_1", "ai-gai-flow", new Object[0])));
		builder.node("d", "D").biz(new ScriptApplication(ResManager.loadKDString("Sleep(1秒);v++;print('----> i am D.v=' + v);","AndSplitTest_2", "ai-gai-flow", new Object[0])));

		builder.transition("t1", "t", "a","a1", Transition.Type.NORMAL); // a-->a1
		builder.transition("t11", "t", "a1","b", Transition.Type.NORMAL); // a1-->b
		// Condition.FALSE on the a1 to c transition is what sets this branch apart from t11 and
		// t3, which have no condition set.
		builder.transition("t2", "t", "a1","c", Transition.Type.NORMAL).setCondition(Condition.FALSE);
		builder.transition("t3", "t", "a1","d", Transition.Type.NORMAL); // a1-->d


		Flow flow = builder.end();
		// dumpDiagram is called on the built Flow, so the printed diagram covers all transitions,
		// including the one with the FALSE condition.
		System.out.println(flow.dumpDiagram());
		FlowRuntime flowRuntime = flow.newInstance();
		flowRuntime.execute();
	}
}
